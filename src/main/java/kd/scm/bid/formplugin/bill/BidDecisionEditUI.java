package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.basedata.IBidThanksLetterService;
import kd.scm.bid.business.basedata.IBidWinNoticeService;
import kd.scm.bid.business.basedata.serviceImpl.BidThanksLetterServiceImpl;
import kd.scm.bid.business.basedata.serviceImpl.BidWinNoticeServiceImpl;
import kd.scm.bid.business.bill.IBidAnnocumentService;
import kd.scm.bid.business.bill.IBidDecisionService;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.bill.serviceImpl.BidAnnocumentServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidDecisionServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 * <pre>
 * 定标单编辑界面，增、查、改（单据体1.供应商行，单据体2.工程项目清单）
 * Edit the bid award document in the web
 * </pre>
 * 
 */

public class BidDecisionEditUI extends BidBillEdit implements UploadListener, CellClickListener {
	private IBidDecisionService service = new BidDecisionServiceImpl();
	private IBidAnnocumentService annocumentService = new BidAnnocumentServiceImpl();
	private IBidWinNoticeService winNoticeService = new BidWinNoticeServiceImpl();
	private IBidThanksLetterService thanksLetterService = new BidThanksLetterServiceImpl();
	private IBidProjectService projectService = new BidProjectServiceImpl();
	private static final String KEY_ATTACHMENT = "attachment";
	private static final String BILL_STATUS = "billstatus";
	private static final String BTN_VIEWBIDEVALUATION = "viewbidevaluationbtn";
	private static final String OPPARAM_AFTERCONFIRM = "afterconfirm";

	@Override
	public void registerListener(EventObject eventObject) {
		super.registerListener(eventObject);
		EntryGrid entryGrid4Supplier = this.getControl("supplierentry");
		if (entryGrid4Supplier == null) {
			return;
		}
		entryGrid4Supplier.addCellClickListener(this);
	}

	@Override
	public String getBillId() {
		return FormTypeConstants.getFormConstant("decision", this.getClass());
	}

	/**
	 * 重写供应商列表的新供应商行信息是否需要处理，本单据需要处理新供应商行
	 */
	@Override
	protected boolean needHandleSupplier() {
		return true;
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		FormShowParameter formShowParameter = e.getFormShowParameter();
		OperationStatus operationStatus = formShowParameter.getStatus();
		if (OperationStatus.EDIT.equals(operationStatus) || OperationStatus.ADDNEW.equals(operationStatus)) {
			Object id = ((BillShowParameter) formShowParameter).getPkId();
			if (id == null) {
				return;
			}

			QFilter qFilter = new QFilter("id", "=", Long.parseLong(id.toString()));
			DynamicObject object = QueryServiceHelper.queryOne("bid_decision", "billstatus", new QFilter[] { qFilter });

			if (object == null) {
				return;
			}

			boolean eFlag = BillStatusEnum.INVALID.getVal().equals(object.get("billstatus"));
			boolean xxFlag = BillStatusEnum.INVALIDXX.getVal().equals(object.get("billstatus"));

			if (eFlag || xxFlag) {
				formShowParameter.setStatus(OperationStatus.VIEW);
			}
		}

	}

	/**
	 * 重写供应商列表的新供应商行信息是否需要标记，由单据上的needflagnewsupplier字段决定
	 */
	@Override
	protected boolean needFlagNewSupplier() {
		Boolean needflagnewsupplier = (Boolean) this.getModel().getValue("needflagnewsupplier");
		if (needflagnewsupplier != null && needflagnewsupplier) {
			return true;
		}
		return false;
	}

	@Override
	protected boolean needContact() {
		return false;
	}

	@Override
	protected boolean needSupplierStatisticInfo() {
		return false;
	}

	/**
	 * 界面绑定数据
	 * 
	 * @param e
	 *            事件
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		String purDetailText = ResManager.loadKDString("编辑", "BidDecisionEditUI_0", "scm-bid-formplugin");
		DynamicObject project = ((DynamicObject) this.getView().getModel().getDataEntity(true)).getDynamicObject("bidproject");
		DynamicObject bidOpen = null;
		if (project != null) {
			QFilter qFilter = new QFilter("bidproject.id", "=", project.getPkValue());
			QFilter statusFilter = new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal());
			DynamicObject[] bidOpens = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("bidopen", this.getClass()), "id", new QFilter[] { qFilter, statusFilter });
			if (bidOpens != null && bidOpens.length > 0) {
				bidOpen = bidOpens[0];
			}
		}

		DynamicObject bidDecision = (DynamicObject) this.getModel().getDataEntity(true);
		String status = bidDecision.getString("billstatus");
		if (!StringUtils.equals("A", status) && !StringUtils.equals("D", status)) {
			EntryGrid aptitudeEntryGrid = this.getControl("supplierentry");
			aptitudeEntryGrid.setColumnProperty("score", "l", 55);
		}
		this.getView().setEnable(Boolean.FALSE, new String[] { "baseprice" });

		DynamicObjectCollection deSectionColl = bidDecision.getDynamicObjectCollection("bidsection");
		if (deSectionColl != null && deSectionColl.size() > 0) {
			for (DynamicObject section : deSectionColl) {
				DynamicObjectCollection suppliery = section.getDynamicObjectCollection("supplierentry");
				for (DynamicObject supplier : suppliery) {
					supplier.set("commentdetail", purDetailText);
					if (status.equals(OperationStatus.VIEW.getValue() + "") || !("A".equals(status) || "D".equals(status))) {
						purDetailText = ResManager.loadKDString("查看", "BidDecisionEditUI_1", "scm-bid-formplugin");
						supplier.set("commentdetail", purDetailText);
					} else {
						continue;
					}
				}
			}

		}
		if (bidOpen != null && !CollectionUtils.isEmpty(deSectionColl)) {
			bidOpen = BusinessDataServiceHelper.loadSingle(bidOpen.getString("id"), FormTypeConstants.getFormConstant("bidopen", this.getClass()));
			MainEntityType bidDecisionType = EntityMetadataCache.getDataEntityType(FormTypeConstants.getFormConstant("decision", this.getClass()));
			EntityType supbackdetailType = (EntityType) bidDecisionType.getAllEntities().get("supbackdetail");
			EntityType supfinaldetailType = (EntityType) bidDecisionType.getAllEntities().get("supfinaldetail");
			DynamicObjectCollection opSectionColl = bidOpen.getDynamicObjectCollection("bidsection");
			DynamicObjectCollection tempPurDetails = opSectionColl == null ? null : ((DynamicObject) deSectionColl.get(0)).getDynamicObjectCollection("supbackdetail");
			if (tempPurDetails == null || tempPurDetails.size() == 0) {
				for (DynamicObject deSection : deSectionColl) {
					String deSectionName = deSection.getString("sectionname");
					DynamicObjectCollection desupplierEntrys = deSection.getDynamicObjectCollection("supplierentry");
					for (DynamicObject desupplierEntry : desupplierEntrys) {
						desupplierEntry.set("commentdetail", purDetailText);
					}
					DynamicObjectCollection newBackDetails = new DynamicObjectCollection(supbackdetailType, deSection);
					DynamicObjectCollection newFinalDetails = new DynamicObjectCollection(supfinaldetailType, deSection);
					for (DynamicObject opSection : opSectionColl) {
						if (!StringUtils.equals(deSectionName, (String) opSection.getString("sectionname"))) {
							continue;
						}
						DynamicObjectCollection opPurDetails = opSection.getDynamicObjectCollection("supplierdetail");
						for (DynamicObject opPurDetail : opPurDetails) {
							DynamicObject newBackDetail = new DynamicObject(supbackdetailType);
							DynamicObject newFinalDetail = new DynamicObject(supfinaldetailType);

							newBackDetail.set("seq", opPurDetail.get("seq"));
							newBackDetail.set("lpursectionname", deSectionName);
							newBackDetail.set("pursupplier", opPurDetail.get("pursupplier"));
							newBackDetail.set("purentrycontent", opPurDetail.get("purentrycontent"));
							newBackDetail.set("purentryproject", opPurDetail.get("purentryproject"));
							newBackDetail.set("materialid", opPurDetail.get("materialid"));
							newBackDetail.set("materialdes", opPurDetail.get("materialdes"));
							newBackDetail.set("qty", opPurDetail.get("qty"));
							newBackDetail.set("inclutaxprice", opPurDetail.get("inclutaxprice"));
							newBackDetail.set("inclutaxamount", opPurDetail.get("inclutaxamount"));
							newBackDetail.set("taxrate", opPurDetail.get("taxrate"));
							newBackDetail.set("taxamount", opPurDetail.get("taxamount"));
							newBackDetail.set("excepttaxamount", opPurDetail.get("excepttaxamount"));
							newBackDetail.set("costrate", opPurDetail.get("costrate"));

							newBackDetails.add(newBackDetail);

							newFinalDetail.set("seq", opPurDetail.get("seq"));
							newFinalDetail.set("lpursupplier", opPurDetail.get("pursupplier"));
							newFinalDetail.set("lpurentrycontent", opPurDetail.get("purentrycontent"));
							newFinalDetail.set("lpurentryproject", opPurDetail.get("purentryproject"));
							newFinalDetail.set("lmaterialid", opPurDetail.get("materialid"));
							newFinalDetail.set("lmaterialdes", opPurDetail.get("materialdes"));
							newFinalDetail.set("lqty", opPurDetail.get("qty"));
							newFinalDetail.set("linclutaxprice", opPurDetail.get("inclutaxprice"));
							newFinalDetail.set("linclutaxamount", opPurDetail.get("inclutaxamount"));
							newFinalDetail.set("ltaxrate", opPurDetail.get("taxrate"));
							newFinalDetail.set("ltaxamount", opPurDetail.get("taxamount"));
							newFinalDetail.set("lexcepttaxamount", opPurDetail.get("excepttaxamount"));
							newFinalDetail.set("lcostrate", opPurDetail.get("costrate"));

							newFinalDetails.add(newFinalDetail);
						}
					}
					deSection.set("supbackdetail", newBackDetails);
					deSection.set("supfinaldetail", newFinalDetails);
				}
			}
			setTotalFinalAuditAmount();
		} else {
			Object bidProjectId = this.getModel().getDataEntity().getDynamicObject("bidproject").getPkValue();
			DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId, FormTypeConstants.getFormConstant("project", this.getClass()));
			MainEntityType bidDecisionType = EntityMetadataCache.getDataEntityType(FormTypeConstants.getFormConstant("decision", this.getClass()));
			// 子单据体
			EntityType supbackdetailType = (EntityType) bidDecisionType.getAllEntities().get("supbackdetail");
			EntityType supfinaldetailType = (EntityType) bidDecisionType.getAllEntities().get("supfinaldetail");
			DynamicObjectCollection bidProjectSection = bidProject.getDynamicObjectCollection("bidsection");
			DynamicObjectCollection tempPurDetails = ((DynamicObject) deSectionColl.get(0)).getDynamicObjectCollection("supbackdetail");
			if (tempPurDetails == null || tempPurDetails.size() == 0) {
				for (DynamicObject decisionSection : deSectionColl) {
					DynamicObjectCollection newBackDetails = new DynamicObjectCollection(supbackdetailType, decisionSection);
					DynamicObjectCollection newFinalDetails = new DynamicObjectCollection(supfinaldetailType, decisionSection);
					String deSectionName = decisionSection.getString("sectionname");
					for (int i = 0; i < bidProjectSection.size(); i++) {
						DynamicObject projectSection = (DynamicObject) bidProjectSection.get(i);
						if (StringUtils.equals(deSectionName, (String) projectSection.getString("sectionname"))) {
							DynamicObjectCollection supplierEntryColl = decisionSection.getDynamicObjectCollection("supplierentry");
							DynamicObjectCollection supbackdetailColl = decisionSection.getDynamicObjectCollection("supbackdetail");
							for (DynamicObject supplierEntry : supplierEntryColl) {
								// 每个供应商变一对多
								DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
								int result = 0;
								for (DynamicObject supbackdetail : supbackdetailColl) {
									Object supBackDetailPkValue = supbackdetail.getDynamicObject("pursupplier").getPkValue();
									if (supBackDetailPkValue.equals(supplier.getPkValue())) {
										result++;
									}
								}
								if (result == 0) {
									DynamicObjectCollection projectEntryColl = projectSection.getDynamicObjectCollection("projectentry");
									for (DynamicObject projectEntry : projectEntryColl) {
										DynamicObject newBackDetail = new DynamicObject(supbackdetailType);
										DynamicObject newFinalDetail = new DynamicObject(supfinaldetailType);

										newBackDetail.set("pursupplier", supplier);
										newBackDetail.set("purentrycontent", projectEntry.get("purentrycontent"));
										newBackDetail.set("purentryproject", projectEntry.get("purentryproject"));
										newBackDetail.set("materialid", projectEntry.get("materialid"));
										newBackDetail.set("materialdes", projectEntry.get("materialdes"));
										newBackDetail.set("qty", projectEntry.get("qty"));
										newBackDetails.add(newBackDetail);

										newFinalDetail.set("lpursupplier", supplier);
										newFinalDetail.set("lpurentrycontent", projectEntry.get("purentrycontent"));
										newFinalDetail.set("lpurentryproject", projectEntry.get("purentryproject"));
										newFinalDetail.set("lmaterialid", projectEntry.get("materialid"));
										newFinalDetail.set("lmaterialdes", projectEntry.get("materialdes"));
										newFinalDetail.set("lqty", projectEntry.get("qty"));
										newFinalDetails.add(newFinalDetail);
									}
								}
							}
						}
					}
					decisionSection.set("supbackdetail", newBackDetails);
					decisionSection.set("supfinaldetail", newFinalDetails);
				}
			}
			setTotalFinalAuditAmount();
		}
		String datasource = bidDecision.getString("datasource");
		if ("2".equals(datasource)) {
			setTwoOrgToSupFinalDetail(bidDecision);
		}
	}

	protected void setTwoOrgToSupFinalDetail(DynamicObject bidDecision) {
		DynamicObject bidproject = bidDecision.getDynamicObject("bidproject");
		if (null == bidproject) {
			return;
		}
		DynamicObject bidProject = BusinessDataServiceHelper.loadSingle("bid_project",
				"bidsection,projectentry,\n" + "purentrycontent,purentryproject,materialid,materialdes,qty,entryreqorg,entryrecorg",
				new QFilter[] { new QFilter("id", "=", bidproject.getPkValue()) });
		DynamicObjectCollection bidsection = bidProject.getDynamicObjectCollection("bidsection");
		if (bidsection.size() == 0) {
			return;
		}
		DynamicObject bidSection = (DynamicObject) bidsection.get(0);
		Map<String, DynamicObject> projectEntryMap = new HashMap<>(16);
		bidSection.getDynamicObjectCollection("projectentry").forEach(entry -> {
			String key = getKey(entry, true);
			if (key.isEmpty()) {
				return;
			}
			projectEntryMap.put(key, entry);
		});

		DynamicObjectCollection decisionSection = bidDecision.getDynamicObjectCollection("bidsection");
		if (decisionSection.size() == 0) {
			return;
		}
		DynamicObject section = (DynamicObject) decisionSection.get(0);
		section.getDynamicObjectCollection("supfinaldetail").forEach(entry -> {
			String key = getKey(entry, false);
			DynamicObject projectentry = projectEntryMap.get(key);
			if (null == projectentry) {
				return;
			}
			entry.set("entryreqorg", projectentry.getDynamicObject("entryreqorg"));
			entry.set("entryrecorg", projectentry.getDynamicObject("entryrecorg"));
		});
	}

	public String getKey(DynamicObject entry, boolean isFromProject) {
		StringBuilder sb = new StringBuilder();
		String purentrycontent = (entry.getString(isFromProject ? "purentrycontent" : "lpurentrycontent"));
		if (null != purentrycontent) {
			sb.append(purentrycontent);
		}
		DynamicObject purentryproject = entry.getDynamicObject(isFromProject ? "purentryproject" : "lpurentryproject");
		if (null != purentryproject) {
			sb.append(purentryproject.getPkValue());
		}
		DynamicObject materialid = entry.getDynamicObject(isFromProject ? "materialid" : "lmaterialid");
		if (null != materialid) {
			sb.append(materialid.getPkValue());
		}
		BigDecimal qty = entry.getBigDecimal(isFromProject ? "qty" : "lqty");
		if (null != qty) {
			sb.append(qty);
		}
		String materialdes = entry.getString(isFromProject ? "materialdes" : "lmaterialdes");
		if (null != materialdes) {
			sb.append(materialdes);
		}
		return sb.toString();
	}

	public void setTotalFinalAuditAmount() {
		DynamicObject decision = (DynamicObject) this.getModel().getDataEntity(true);
		DynamicObject bidProject = decision.getDynamicObject("bidproject");
		boolean bidBottomMake = bidProject.getBoolean("bidbottommake");
		String appId = this.getModel().getDataEntityType().getAppId();
		boolean bidOpen = bidProject.getBoolean("bidopen");
		if (bidOpen) {
			getPurEntryDataFromBidOpen((Long) bidProject.getPkValue(), appId, decision);
		} else if (bidBottomMake) {
			String selectFeild = "bidbottomamount,bidsection.sectionname,"
					+ "projectentry.purentrycontent,projectentry.purentryproject,projectentry.controlamount,projectentry.declareamount,projectentry.finalauditamount,projectentry.materialid,projectentry.materialdes,projectentry.qty,"
					+ "projectentry.controlvat,projectentry.ctrlamtexceptvat,projectentry.purentryworkload,projectentry.purentrycomment,projectentry.workload,projectentry.secdeposit,projectentry.qty,projectentry.nottaxplanamount,projectentry.planamount,"
					+ "projectentry.listnumber,projectentry.listname,projectentry.resourceitem";

			DynamicObject[] bidBottomMakes = BusinessDataServiceHelper.load(appId + "_bottom_make", selectFeild,
					new QFilter[] { new QFilter("bidproject", "=", bidProject.getPkValue()), new QFilter("billstatus", "=", "C") });
			if (bidBottomMakes.length > 0) {
				getPurEntryDataFromBottomMake(appId, decision, bidBottomMakes[0]);
			} else {
				getPurEntryDataFromBidProject((Long) bidProject.getPkValue(), appId, decision);
			}
		} else {
			getPurEntryDataFromBidProject((Long) bidProject.getPkValue(), appId, decision);
		}
	}

}
