package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.bill.IBidPayService;
import kd.scm.bid.business.bill.serviceImpl.BidPayServiceImpl;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.EvalItemType;
import kd.scm.bid.common.enums.ScoreMode;
import kd.scm.bid.common.enums.ScoreType;

/**
 * 开标编辑界面
 * 
 */
public class BidOpenEditUI extends BidBillEdit implements BeforeF7SelectListener, UploadListener, CellClickListener {

	private static BigDecimal techWeightValue = BigDecimal.valueOf(0.4);

	private static BigDecimal comWeightValue = BigDecimal.valueOf(0.6);
	
	private IBidPayService bidPayService = new BidPayServiceImpl();
	private void setTypeVisible(String type) {
		SplitContainer splitContainer = this.getControl("purdetailsplitcontainer");
		if (ScoreType.PART.getVal().equals(type)) {
			splitContainer.changeFlexStatus(SplitDirection.left, false);
			getView().setVisible(Boolean.FALSE, new String[] { "type" });
			getView().setEnable(Boolean.TRUE, new String[] { "techweight" });
			getView().setEnable(Boolean.TRUE, new String[] { "comweight" });
		} else {
			splitContainer.changeFlexStatus(SplitDirection.left, true);
			getView().setVisible(Boolean.TRUE, new String[] { "type" });
			if (ScoreType.SUM.getVal().equals(type)) {
				getView().setEnable(Boolean.FALSE, new String[] { "techweight" });
				getView().setEnable(Boolean.FALSE, new String[] { "comweight" });
			} else {
				getView().setEnable(Boolean.TRUE, new String[] { "techweight" });
				getView().setEnable(Boolean.TRUE, new String[] { "comweight" });
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void changeDetailData() {
		String scoreType = (getModel().getValue("scoretype") == null ? "" : getModel().getValue("scoretype").toString());
		if (ScoreType.SUM.getVal().equals(scoreType)) {
			BigDecimal techWeightValue = BigDecimal.ZERO;
			BigDecimal comWeightValue = BigDecimal.ZERO;
			DynamicObjectCollection evalitementry = (DynamicObjectCollection) getModel()
					.getEntryEntity("bidopen_evalitementry");
			String scoreMode = getModel().getValue("scoremode") == null ? ""
					: getModel().getValue("scoremode").toString();
			for (DynamicObject entry : evalitementry) {
				if (ScoreMode.STANDARD.getVal().equals(scoreMode)) {
					BigDecimal tempScore = entry.getBigDecimal("score");
					if (EvalItemType.TECHNICAL.getVal().equals(entry.getString("type"))) {
						techWeightValue = techWeightValue.add(tempScore);
					} else if (EvalItemType.COMMERCIAL.getVal().equals(entry.getString("type"))) {
						comWeightValue = comWeightValue.add(tempScore);
					}
				} else {
					BigDecimal tempWeight = entry.getBigDecimal("weight");
					if (EvalItemType.TECHNICAL.getVal().equals(entry.getString("type"))) {
						techWeightValue = techWeightValue.add(tempWeight);
					} else if (EvalItemType.COMMERCIAL.getVal().equals(entry.getString("type"))) {
						comWeightValue = comWeightValue.add(tempWeight);
					}
				}
			}
			if (ScoreMode.STANDARD.getVal().equals(scoreMode)) {
				techWeightValue = techWeightValue.divide(new BigDecimal(100));
				comWeightValue = comWeightValue.divide(new BigDecimal(100));
			}
			getModel().setValue("techweight", Double.valueOf(techWeightValue.doubleValue()));
			getModel().setValue("comweight", Double.valueOf(comWeightValue.doubleValue()));
		}
	}

	/**
	 * 评标办法为综合评分法时，技术权重、商务权重、在线评标、以及评标标准默认显示
	 */
	public void setWeightVisible() {
		DynamicObject decide = (DynamicObject) getModel().getValue("evaluatedecideway");
		if (decide != null) {
			Lang lang = RequestContext.get().getLang();
			if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
				String nameCh = decide.getLocaleString("name").getLocaleValue_zh_CN();
				if (StringUtils.equals(nameCh, ResManager.loadKDString("综合评分法", "BidOpenEditUI_41", "scm-bid-formplugin", new Object[0]))) {
					getView().setVisible(Boolean.TRUE, new String[] { "techweight", "comweight", "isonlineeval" });
					boolean isonlineeval = ((Boolean) getModel().getValue("isonlineeval")).booleanValue();
					setTemplateVisible(isonlineeval);
				} else {
					getView().setVisible(Boolean.FALSE, new String[] { "techweight", "comweight", "isonlineeval" });
					setTemplateVisible(false);
				}
			} else {
				String nameCh = decide.getLocaleString("name").getLocaleValue_en();
				if (StringUtils.equals(nameCh, "Comprehensive scoring method")) {
					getView().setVisible(Boolean.TRUE, new String[] { "techweight", "comweight", "isonlineeval" });
					boolean isonlineeval = ((Boolean) getModel().getValue("isonlineeval")).booleanValue();
					setTemplateVisible(isonlineeval);
				} else {
					getView().setVisible(Boolean.FALSE, new String[] { "techweight", "comweight", "isonlineeval" });
					setTemplateVisible(false);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void updateBackCroundColour() {
		DynamicObjectCollection supllierEntry = (DynamicObjectCollection) getModel().getEntryEntity(SUPPLIER_ENTRY_ENTITY);
		EntryGrid grid = (EntryGrid) getView().getControl(SUPPLIER_ENTRY_ENTITY);
		if (supllierEntry != null && supllierEntry.size() > 0) {
			List<Integer> isNewList = new ArrayList<>();
			List<Integer> isInvalidList = new ArrayList<>();
			for (int i = 0; i < supllierEntry.size(); i++) {
				DynamicObject supplier = (DynamicObject) supllierEntry.get(i);
				Boolean isNew = supplier.getBoolean("isnew");
				Boolean doValid = supplier.getBoolean("supplier_isinvalid");
				if (isNew && !doValid) {
					isNewList.add(i);
				} else if (doValid) {
					isInvalidList.add(i);
				}
			}
			int isNewRows[] = new int[isNewList.size()];
			int isInValidRows[] = new int[isInvalidList.size()];
			for (int i = 0; i < isNewList.size(); i++) {
				isNewRows[i] = isNewList.get(i);
			}
			for (int i = 0; i < isInvalidList.size(); i++) {
				isInValidRows[i] = isInvalidList.get(i);
			}
			if (needFlagNewSupplier()) {
				grid.setRowBackcolor("#ffffdd", isNewRows);
			}
			grid.setRowBackcolor("#EAEAEA", isInValidRows);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void entryRowClick(RowClickEvent rowclickevent) {
		super.entryRowClick(rowclickevent);
		EntryGrid entryGrid = (EntryGrid) rowclickevent.getSource();
		if ("supplierentry".equals(entryGrid.getKey())) {
			int rowIndex = rowclickevent.getRow();
			EntryGrid entryEntityGrid = this.getControl("bidsection");
			entryEntityGrid.selectRows(rowIndex, true);
		} else if ("bidsection".equals(entryGrid.getKey())) {
			int rowIndex = rowclickevent.getRow();
			EntryGrid entryEntityGrid = this.getControl("supplierentry");
			entryEntityGrid.selectRows(rowIndex, true);
		}
		EntryGrid entryEntityGrid = this.getControl("supplierentry");
		DynamicObjectCollection supllierEntry = (DynamicObjectCollection) getModel().getEntryEntity(SUPPLIER_ENTRY_ENTITY);
		if (supllierEntry != null && supllierEntry.size() > 0) {
			List<Integer> isNewList = new ArrayList<>();
			for (int i = 0; i < supllierEntry.size(); i++) {
				DynamicObject supplier = (DynamicObject) supllierEntry.get(i);
				if (supplier.getBoolean("supplier_isinvalid")) {
					isNewList.add(i);
				}
			}
			int isNewRows[] = new int[isNewList.size()];
			for (int i = 0; i < isNewList.size(); i++) {
				isNewRows[i] = isNewList.get(i);
			}
			entryEntityGrid.setRowBackcolor("#EAEAEA", isNewRows);	
		}
		setDisableSupplierInvalid();
	}
	private void setDisableSupplierInvalid() {
		// 设置供应商作废字段的可用性
		DynamicObject bidOpen = this.getModel().getDataEntity(true);
		boolean isfromreback = bidOpen.getBoolean("isfromreback");
		String appId = this.getOpenAppId();
		Object bidPublishId = bidOpen.get("bidpublishid");
		if (!"0".equals(bidPublishId.toString())) {
			DynamicObject bidPublishObj = BusinessDataServiceHelper.loadSingle(bidPublishId, appId + "_bidpublish");
			Map<String, Boolean> publishMap = new HashMap<>();
			Map<String, String> publishTenderStrategyMap = new HashMap<>();
			if (null != bidPublishObj) {
				DynamicObjectCollection bidSectionCol = bidPublishObj.getDynamicObjectCollection("bidsection");
				bidSectionCol.stream().forEach(bidSection -> {
					DynamicObjectCollection supplierEntrys = bidSection.getDynamicObjectCollection("supplierentry");
					supplierEntrys.stream().forEach(supplierEntry -> {
						String key = bidSection.getString("sectionname") + "_" + supplierEntry.getDynamicObject("supplier").getPkValue();
						publishMap.put(key, supplierEntry.getBoolean("invalidflag")); 
						publishTenderStrategyMap.put(key, supplierEntry.getString("tenderstrategy"));
					});
				});
			}
			EntryGrid entryEntityGrid = this.getControl("bidsection");
			int[] selectRows = entryEntityGrid.getSelectRows();
			DynamicObject[] dataEntityCol = entryEntityGrid.getEntryData().getDataEntitys();
			DynamicObject bidSection = dataEntityCol[selectRows[0]];
			DynamicObjectCollection supplierEntryCol = bidSection.getDynamicObjectCollection("supplierentry");
			for (int j = 0; j < supplierEntryCol.size(); j++) {
				String key = bidSection.getString("sectionname") + "_" + ((DynamicObject) supplierEntryCol.get(j)).getDynamicObject("supplier").getPkValue();
				if (null != publishMap.get(key) && publishMap.get(key).booleanValue() && !isfromreback) {
					String tenderStrategy = (String) publishTenderStrategyMap.get(key);
					if (StringUtils.isNotEmpty(tenderStrategy) && tenderStrategy.equals("NEEDBID")) {
						 getView().setEnable(Boolean.TRUE, j, new String[] { "supplier_isinvalid" });
					} else {
						getView().setEnable(Boolean.FALSE, j, new String[] { "supplier_isinvalid" });
					}
				} else {
					((DynamicObject) supplierEntryCol.get(j)).getBoolean("supplier_istender");
				}
			}
		}
		getView().updateView("supplierentry");	
		
	}

	public boolean checkPay(){
		boolean ischange = false;
		DynamicObject bidOpen = this.getModel().getDataEntity(true);
		DynamicObject bidProject = bidOpen.getDynamicObject("bidproject");
		DynamicObjectCollection sections = bidOpen.getDynamicObjectCollection("bidsection");
		
		QFilter qFilter1 = new QFilter("id", "=", bidProject.getPkValue());
		DynamicObject tempBidProject = QueryServiceHelper.queryOne("bid_project", "id, isdeposit,chargingstage,enablemultisection,issupplierget", new QFilter[] { qFilter1 });
		boolean isdeposit = tempBidProject.getBoolean("isdeposit");
		if(!isdeposit){
			boolean enablemultisection = tempBidProject.getBoolean("enablemultisection");//是否启用多标段
			boolean issupplierget = tempBidProject.getBoolean("issupplierget");
			isdeposit = enablemultisection && issupplierget;
		}
		Map<String,String> sMap = bidPayService.getPayListStatusByBidProjectId(tempBidProject.getLong("id"));	
		Map<String,BigDecimal> pMap = bidPayService.getPayListRealsumByBidProjectId(tempBidProject.getLong("id"));
		if(!sMap.isEmpty()){
			for(int i = 0; i < sections.size(); i++){
				DynamicObject section = (DynamicObject) sections.get(i);
				DynamicObjectCollection supplierEntry = section.getDynamicObjectCollection("supplierentry");
				for(int j = 0; j < supplierEntry.size(); j++){
					DynamicObject entry = (DynamicObject) supplierEntry.get(j);
					DynamicObject supplier = entry.getDynamicObject("supplier");
					String deposittype = entry.getString("supplier_deposittype");
					BigDecimal deposit = entry.getBigDecimal("supplier_deposit");
					String key= "-"+supplier.getPkValue();
					if(isdeposit){
						key=section.get("sectionname")+"-"+supplier.getPkValue();
					}
					String newDeposittype = "";
					BigDecimal newDeposit = new BigDecimal(0);
					String payStatus = sMap.get(key);
					if(payStatus != null){
						if(payStatus.equals("0") || payStatus.equals("1") || payStatus.equals("4")){
							newDeposittype = "UNPAY";
						}
						if(payStatus.equals("2")){
							newDeposittype = "PAID";
							newDeposit = pMap.get(key);
						}
						if("".equals(deposittype)){
							deposittype = "UNPAY";
						}
						if(!deposittype.equals(newDeposittype) || deposit.compareTo(newDeposit) != 0){
							ischange = true;
							return ischange;
						}
					}
				}
			}
		}
		return ischange;	
	}
	
	

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String fieldKey = event.getProperty().getName();
		if (StringUtils.equals(fieldKey, "bidevaltemplate")) {
			DynamicObject bidProject = (DynamicObject) getModel().getValue("bidproject");
			String docTypeStr = bidProject.getString("doctype");
			ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
			if (BidOpenTypeEnum.TECHNICAL.getValue().equals(docTypeStr)) {
				QFilter qFilter = new QFilter("evaltype", "=", docTypeStr);
				showParameter.getListFilterParameter().setFilter(qFilter);
			} else if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docTypeStr)) {
				QFilter qFilter = new QFilter("evaltype", "=", docTypeStr);
				showParameter.getListFilterParameter().setFilter(qFilter);
			} else if (BidOpenTypeEnum.MULTI.getValue().equals(docTypeStr)) {
				QFilter qFilter = new QFilter("evaltype", "=", docTypeStr);
				showParameter.getListFilterParameter().setFilter(qFilter);
			}
		}
		if (StringUtils.equals(fieldKey, "quotationscoresch")) {
			DynamicObject org = (DynamicObject) getModel().getValue("org");
			if (org == null) {
				getView().showTipNotification(ResManager.loadKDString("请先选择采购组织。", "BidOpenEditUI_20", "scm-bid-formplugin", new Object[0]));
				event.setCancel(true);
				return;
			}
			Object orgId= org.getPkValue();
			QFilter qFilter = new QFilter("org", "=", orgId);
			ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
			showParameter.getListFilterParameter().setFilter(qFilter);
			return;
		}
	}

	@Override
	public void cellDoubleClick(CellClickEvent arg0) {
	}
}
