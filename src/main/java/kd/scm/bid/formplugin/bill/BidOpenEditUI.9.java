package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scm.bid.business.bill.IBidOpenService;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.bill.serviceImpl.BidOpenServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.SystemParamHelper;

public class BidOpenEditUI extends BidBillEdit implements BeforeF7SelectListener, UploadListener, CellClickListener {
	private IBidOpenService bidOpenService = new BidOpenServiceImpl();

	private IBidProjectService bidProjectService = new BidProjectServiceImpl();


	/**
	 * 控制列表按钮
	 */
	private void controlListBtnStatus() {
		DynamicObject src = (DynamicObject) getModel().getDataEntity();
		String billStatus = src.getString("billstatus");
		IFormView view = getView();
		if (BillStatusEnum.SAVE.getVal().equals(billStatus)) {
			view.setVisible(Boolean.valueOf(true), new String[] { "bar_del" });
		} else {
			view.setVisible(Boolean.valueOf(false), new String[] { "bar_del" });
		}
		getView().setVisible(Boolean.valueOf(true), new String[] { "tblproficientadjust" });
	}

	/**
	 * 评标专家调整
	 */
	private void doProficientadjust() {
		if (!canProficientadjust(true).booleanValue())
			return;
		DynamicObject src = (DynamicObject) getModel().getDataEntity();
		Long id = (Long) src.getPkValue();
		Map<String, Object> editMap = new HashMap<>();
		editMap.put("formId", FormTypeConstants.getFormConstant("bidopen_proadjust", getClass()));
		OperationStatus editStatus = OperationStatus.ADDNEW;
		FormShowParameter editPara = FormShowParameter.createFormShowParameter(editMap);
		OpenStyle editOpenStyle = editPara.getOpenStyle();
		editOpenStyle.setShowType(ShowType.Modal);
		editPara.setCloseCallBack(new CloseCallBack(this, "proficientadjust"));
		editPara.setStatus(editStatus);
		editPara.setCustomParam("id", id.toString());
		getView().showForm(editPara);
	}

	/**
	 * 是否允许评标专家调整
	 */
	private Boolean canProficientadjust(boolean showTip) {
		DynamicObject src = (DynamicObject) getModel().getDataEntity();

		Long id = (Long) src.getPkValue();

		DynamicObject bidOpen = this.bidOpenService.getBidOpenById(id);

		Long projectId = Long.valueOf(bidOpen.getLong("bidproject.id"));

		DynamicObject project = this.bidProjectService.getBidProjectAllById(projectId);
		String status = bidOpen.getString("billstatus");

		Boolean nextUnStarted = this.bidOpenService.checkNextStepUnStarted(project, BidStepEnum.BidOpen);
		Object bidProjectPk = project.getPkValue();
		QFilter qFilter = new QFilter("bidproject.id", "=", bidProjectPk);
		qFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal()));
		qFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.DISBEGIN.getVal()));
		qFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.INVALID.getVal()));
		QFilter[] qFilters = { qFilter };
		boolean isExiOthStatOnlBidEval = QueryServiceHelper.exists("bid_onlinebideval", qFilters);

		String billno = bidOpen.getString("billno");
		String bidOpenType = bidOpen.getString("bidproject.bidopentype");
		String openType = bidOpen.getString("opentype");
		if (StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(), bidOpenType)
				&& StringUtils.equals(BidOpenTypeEnum.BUSSINESS.getValue(), openType)) {

			if (showTip)
				getView().showTipNotification(
						ResManager.loadKDString("请在技术标开标调整。", "BidOpenEditUI_12", "scm-bid-formplugin", new Object[0]));
			return Boolean.FALSE;
		}
		if (StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(), bidOpenType)
				&& StringUtils.equals(BidOpenTypeEnum.TECHNICAL.getValue(), openType)) {

			if (showTip)
				getView().showTipNotification(
						ResManager.loadKDString("请在商务标开标调整。", "BidOpenEditUI_13", "scm-bid-formplugin", new Object[0]));
			return Boolean.FALSE;
		}

		if (!StringUtils.equals(status, BillStatusEnum.AUDITED.getVal())
				&& !StringUtils.equals(status, BillStatusEnum.OPEN.getVal()) && !StringUtils.equals(status, "P")) {
			if (showTip) {
				getView().showTipNotification(String.format(ResManager.loadKDString(
						"%1$s：单据状态为%2$s，不允许评标专家调整。", "BidOpenEditUI_14", "scm-bid-formplugin", new Object[0]),
						new Object[] { billno, BillStatusEnum.getAliasByVal(status) }));
			}
			return Boolean.FALSE;
		}
		if (nextUnStarted.booleanValue() && !isExiOthStatOnlBidEval) {
			return Boolean.TRUE;
		}
		if (showTip) {
			getView().showTipNotification(String.format(ResManager.loadKDString(
					"%s：已发生后续业务，不允许评标专家调整。", "BidOpenEditUI_15", "scm-bid-formplugin", new Object[0]),
					new Object[] { billno }));
		}
		return Boolean.FALSE;
	}

	/**
	 * 动态创建F7控件
	 */
	private ListShowParameter createF7(String formName, String entryName, String entryEntityName) {
		ListShowParameter para = ShowFormHelper.createShowListForm(formName, true);
		EntryGrid proficientEntrys = (EntryGrid) getView().getControl(entryName);
		IEntryOperate operate = (IEntryOperate) proficientEntrys.getModel();
		IDataModel model = getView().getModel();
		int rowCount = operate.getEntryRowCount(entryName);
		Long[] ids = new Long[rowCount];
		for (int i = 0; i < rowCount; i++) {
			DynamicObject entity = (DynamicObject) model.getValue(entryEntityName, i);
			ids[i] = entity.getLong("id");
		}
		OpenStyle openStyle = para.getOpenStyle();
		openStyle.setShowType(ShowType.Modal);
		para.setShowQuickFilter(true);
		// 为弹出页面设置过滤条件
		para.setMultiSelect(true);
		List<QFilter> qFilters = new ArrayList<>();
		qFilters.add(new QFilter("status", "=", BillStatusEnum.AUDITED.getVal()));
		qFilters.add(new QFilter("id", "not in", ids));
		qFilters.add(new QFilter("userdstatus", "=", "Enable"));
		if (FormTypeConstants.getFormConstant("proficient_f7", getClass()).equals(formName)) {
			List<Long> orgIds = OrgUnitServiceHelper.getAllOrgByViewNumber("02", false);
			qFilters.add(new QFilter("org", "in", orgIds));
		}
		para.getListFilterParameter().setQFilters(qFilters);
		para.setShowUsed(false);
		CloseCallBack closeCallBack = new CloseCallBack(this, formName);
		para.setCloseCallBack(closeCallBack);
		return para;
	}

	@Override
	public String getBillId() {
		return FormTypeConstants.getFormConstant("bidopen", getClass());
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();

		if ("proficientadjust".equals(actionId)) {
			// 刷新
			getView().invokeOperation("refresh");
		}
		// 评标专家选择回调
		if (FormTypeConstants.getFormConstant("proficient_f7", getClass()).equals(actionId)
				&& closedCallBackEvent.getReturnData() != null) {
			ListSelectedRowCollection returnObj = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();

			int num = returnObj.size();
			EntryGrid proficientEntrys = (EntryGrid) getView().getControl("bidopen_proficient");

			int beforeNum = getModel().getEntryRowCount("bidopen_proficient");
			DynamicObjectType entryentityDT = getEntryType(getView().getEntityId(), "bidopen_proficient");
			if (num > 0) {
				for (int i = beforeNum; i < num + beforeNum; i++) {
					DynamicObject proficientEntry = new DynamicObject(entryentityDT);
					proficientEntry.setParent(getModel().getDataEntity());
					getModel().createNewEntryRow("bidopen_proficient", proficientEntry);
					getModel().setValue("proficient", returnObj.get(i - beforeNum).getPrimaryKeyValue(), i);
					getModel().setValue("selectionmethod", "add", i);
				}
			}
		}
		if (FormTypeConstants.getFormConstant("supplier_file", getClass()).equals(actionId)
				&& closedCallBackEvent.getReturnData() != null) {
			Map<String, Object> map = (Map<String, Object>) closedCallBackEvent.getReturnData();
			String clickFieldName = (String) map.get("clickFieldName");
			Integer clickRow = (Integer) map.get("clickRow");
			Integer size = (Integer) map.get("size");
			IDataModel model = getModel();
			Integer oldSize = (Integer) model.getValue(clickFieldName, clickRow.intValue());

			Boolean isNew = (Boolean) model.getValue("isnew", clickRow.intValue());
			if (isNew.booleanValue());

			model.setValue(clickFieldName, size, clickRow.intValue());

			if (size.equals(oldSize)) {
				Long sectionId = (Long) map.get("sectionId");
				Long supplierId = Long.valueOf(0L);
				if (map.get("supplierId") != null) {
					supplierId = Long.valueOf(Long.parseLong(map.get("supplierId").toString()));
				}
				Long id = (Long) map.get("billid");
				if (supplierId != null && supplierId.longValue() != 0L) {
					this.bidOpenService.updateFileNumber(id, sectionId, supplierId, clickFieldName, size);
				}
			}
		}

		// 抽取评标专家回调
		if ("extractproficient".equals(actionId) && closedCallBackEvent.getReturnData() != null) {
			Map<String, DynamicObject> proficientMap = new HashMap<>();
			int proficientCount = getModel().getEntryRowCount("bidopen_proficient");
			for (int i = 0; i < proficientCount; i++) {
				DynamicObject bidOpenProficient = getModel().getEntryRowEntity("bidopen_proficient", i);
				DynamicObject proficient = bidOpenProficient.getDynamicObject("proficient");
				if (proficient != null && proficient.getPkValue() != null) {
					proficientMap.put(String.valueOf(proficient.getPkValue()), proficient);
				}
			}
			getEntryType(getView().getEntityId(), "bidopen_proficient");
			List returnData = (List) closedCallBackEvent.getReturnData();
			DynamicObject dataEntity = (DynamicObject) getModel().getDataEntity(true);
			DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("bidopen_proficient");
			for (int j = 0; j < returnData.size(); j++) {
				Map map = (Map) returnData.get(j);
				DynamicObject proficient = (DynamicObject) map.get("proficient");
				if (!proficientMap.containsKey(String.valueOf(proficient.getPkValue()))) {
					DynamicObject addNew = dynamicObjectCollection.addNew();
					addNew.set("proficient", proficient);
					addNew.set("proficient_comment", map.get("extractcondition"));
					addNew.set("selectionmethod", "extract");
					String proficient_evaltype = (String) map.get("proficient_evaltype");
					if (proficient_evaltype.equals("TECHNICAL")) {
						addNew.set("proficient_technical", Boolean.TRUE);
						addNew.set("proficient_commercial", Boolean.FALSE);
					} else if (proficient_evaltype.equals("BUSSINESS")) {
						addNew.set("proficient_technical", Boolean.FALSE);
						addNew.set("proficient_commercial", Boolean.TRUE);
					} else if (proficient_evaltype.equals("MULTI")) {
						addNew.set("proficient_technical", Boolean.TRUE);
						addNew.set("proficient_commercial", Boolean.TRUE);
					}
				}
			}
			getModel().updateCache();
			getView().updateView("bidopen_proficient");
		}
		if (FormTypeConstants.getFormConstant("bidopen_purdetail", getClass()).equals(actionId)
				&& closedCallBackEvent.getReturnData() != null) {
			String appId = getModel().getDataEntityType().getAppId();
			Object[] resultObject = (Object[]) (Object[]) closedCallBackEvent.getReturnData();

			HashMap<String, Object> resultMap = (HashMap<String, Object>) resultObject[0];

			int entryCurrentRowIndex = ((Integer) resultMap.get("entryCurrentRowIndex")).intValue();
			String supplierid = (String) resultMap.get("supplierid");
			ArrayList resultList = (ArrayList) resultMap.get("resultList");

			IDataModel model = getModel();
			DynamicObject dataEntity = (DynamicObject) model.getDataEntity(true);
			dataEntity.getString("billstatus");
			ResManager.loadKDString("编辑", "BidOpenEditUI_0", "scm-bid-formplugin", new Object[0]);
			model.setEntryCurrentRowIndex("bidsection", entryCurrentRowIndex);
			DynamicObject currencySection = model.getEntryRowEntity("bidsection", entryCurrentRowIndex);
			DynamicObjectCollection parentPurDetails = (DynamicObjectCollection) currencySection
					.getDynamicObjectCollection("supplierdetail");
			DynamicObjectCollection parentPurEntrys = (DynamicObjectCollection) currencySection
					.getDynamicObjectCollection("supplierentry");
			BigDecimal tenderprice = new BigDecimal(0);
			BigDecimal taxrate = new BigDecimal(0);
			BigDecimal pricevat = new BigDecimal(0);
			BigDecimal exceptvat = new BigDecimal(0);
			BigDecimal supplierRateSum = new BigDecimal(0);
			BigDecimal supplierRateCount = new BigDecimal(0);

			BigDecimal taxrateSum = new BigDecimal(0);

			int l = parentPurDetails.size();
			for (int i = 0; i < l; i++) {
				DynamicObject parentPurDetail = parentPurDetails.get(i);

				String parentSupplierid = parentPurDetail.getDynamicObject("pursupplier").getString("id");

				String ppurentrycontent = (parentPurDetail.getString("purentrycontent") == null) ? ""
						: parentPurDetail.getString("purentrycontent");
				String ppurentryprojectid = (parentPurDetail.getDynamicObject("purentryproject") == null) ? ""
						: parentPurDetail.getDynamicObject("purentryproject").getString("id");
				String pmaterialid = (parentPurDetail.getDynamicObject("materialid") == null) ? ""
						: parentPurDetail.getDynamicObject("materialid").getString("id");
				String pmaterialdes = parentPurDetail.getString("materialdes") == null ? ""
						: parentPurDetail.getString("materialdes");
				if (StringUtils.equals(supplierid, parentSupplierid)) {
					int ll = resultList.size();
					for (int ii = 0; ii < ll; ii++) {
						Map<String, Object> resultDetailMap = (Map<String, Object>) resultList.get(ii);
						String purentrycontent = (String) resultDetailMap.get("purentrycontent");
						String purentryprojectid = (String) resultDetailMap.get("purentryprojectid");
						String materialid = (String) resultDetailMap.get("materialid");
						String materialdes = (String) resultDetailMap.get("materialdes");
						if (StringUtils.equals(ppurentrycontent, purentrycontent)
								&& StringUtils.equals(ppurentryprojectid, purentryprojectid)
								&& StringUtils.equals(pmaterialid, materialid)
								&& StringUtils.equals(pmaterialdes, materialdes)) {

							model.setValue("inclutaxprice", resultDetailMap.get("inclutaxprice"), i);
							model.setValue("inclutaxamount", resultDetailMap.get("inclutaxamount"), i);
							model.setValue("taxrate", resultDetailMap.get("taxrate"), i);
							model.setValue("taxamount", resultDetailMap.get("taxamount"), i);
							model.setValue("excepttaxamount", resultDetailMap.get("excepttaxamount"), i);
							model.setValue("costrate", resultDetailMap.get("costrate"), i);

							tenderprice = tenderprice.add(new BigDecimal(resultDetailMap.get("inclutaxamount") + ""));
							pricevat = pricevat.add(new BigDecimal(resultDetailMap.get("taxamount") + ""));
							exceptvat = exceptvat.add(new BigDecimal(resultDetailMap.get("excepttaxamount") + ""));
							supplierRateSum = supplierRateSum.add(new BigDecimal(resultDetailMap.get("costrate") + ""));
							supplierRateCount = supplierRateCount.add(new BigDecimal(1));
							taxrateSum = taxrateSum.add(new BigDecimal(resultDetailMap.get("taxrate") + ""));
						}
					}
				}
			}
			int l1 = parentPurEntrys.size();
			for (int i = 0; i < l1; i++) {
				DynamicObject parentPurEntry = parentPurEntrys.get(i);

				if (StringUtils.equals(supplierid, parentPurEntry.getDynamicObject("supplier").getString("id"))) {
					model.setValue("supplier_pricevat", pricevat, i);
					model.setValue("supplier_exceptvat", exceptvat, i);
					if (resultList.size() == 1) {
						Map<String, Object> resultDetailMap = (Map<String, Object>) resultList.get(0);
						model.setValue("supplier_taxrate", resultDetailMap.get("taxrate"), i);
					} else if (pricevat.compareTo(new BigDecimal(0)) != 0) {
						taxrate = pricevat.divide(exceptvat, 4, 4);
						model.setValue("supplier_taxrate", taxrate.multiply(new BigDecimal("100")), i);
					}
					if (StringUtils.equals("rebm", getOpenAppId())) {
						if (taxrateSum.compareTo(new BigDecimal(0)) == 0)
							model.setValue("supplier_taxrate", new BigDecimal(0), i);
						if (tenderprice.compareTo(new BigDecimal(0)) == 0)
							model.setValue("supplier_tenderprice", new BigDecimal(0), i);
					}
					if (supplierRateSum.compareTo(new BigDecimal(0)) != 0
							&& SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable")) {
						model.setValue("supplier_rate", supplierRateSum.divide(supplierRateCount, 4, 4), i);
					}

					model.setValue("supplier_tenderprice", tenderprice, i);
				}
			}
		}
		setDeposittype(Boolean.valueOf(false));
	}

}
