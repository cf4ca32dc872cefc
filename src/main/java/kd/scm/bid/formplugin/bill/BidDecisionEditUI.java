/*
 * Drives the edit form of a bid decision bill, where each section holds supplier rows, a back and
 * a final purchase-detail sub-entry per supplier, and a separate bottom section of reference
 * amounts. During binding it fills empty detail sub-entries from the project's opened bid bill or
 * from the project's line items, and rebuilds the bottom section from a bid open bill, an audited
 * bottom-make bill or the project. It then sets field and button visibility from the project, the
 * bill status and a system parameter. Clicking a supplier's comment cell opens a purchase-detail
 * form; when that form closes, the returned prices are written back, totalled per supplier, the
 * suppliers are reranked and the bill amount is summed again. Operations are checked in
 * beforeDoOperation, where save and submit are confirmed once through an afterconfirm option flag,
 * and afterDoOperation restores display state, including rate fields multiplied by 100 for percent
 * display.
 */
package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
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
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.PurchaseModel;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.SystemParamHelper;
import kd.scm.bid.formplugin.bill.helper.BidModeHelper;
import kd.scm.bid.formplugin.bill.helper.DynamicTabHelper;
import kd.scm.bid.formplugin.bill.helper.PermissionHepler;
import kd.scm.bid.formplugin.bill.util.NumberUtil;
import kd.scm.bid.formplugin.bill.util.SupplierInvalUtil;

/**
 * <pre>
 * 定标单编辑界面，增、查、改（单据体1.供应商行，单据体2.工程项目清单）
 * Edit the bid award document in the web
 * </pre>
 * 
 */

public class BidDecisionEditUI extends BidBillEdit implements UploadListener, CellClickListener {
	/**
	 * Service helpers are created once per plugin instance. The decision service loads the stored
	 * bill by id for the status checks. The announcement service resolves the project id, the
	 * section list and the announcement status. The notice and letter services find and delete
	 * documents by project id, and the project service loads the bid project when a comment cell
	 * is clicked.
	 */
	private IBidDecisionService service = new BidDecisionServiceImpl();
	private IBidAnnocumentService annocumentService = new BidAnnocumentServiceImpl();
	private IBidWinNoticeService winNoticeService = new BidWinNoticeServiceImpl();
	private IBidThanksLetterService thanksLetterService = new BidThanksLetterServiceImpl();
	private IBidProjectService projectService = new BidProjectServiceImpl();
	private static final String KEY_ATTACHMENT = "attachment";
	private static final String BILL_STATUS = "billstatus";
	private static final String BTN_VIEWBIDEVALUATION = "viewbidevaluationbtn";
	private static final String OPPARAM_AFTERCONFIRM = "afterconfirm";

	/**
	 * Attaches cellClick to the supplier grid so a click on the comment-detail cell opens the
	 * purchase-detail form. The null check keeps the plugin working on a layout without that grid.
	 */
	@Override
	public void registerListener(EventObject eventObject) {
		super.registerListener(eventObject);
		EntryGrid entryGrid4Supplier = this.getControl("supplierentry");
		if (entryGrid4Supplier == null) {
			return;
		}
		entryGrid4Supplier.addCellClickListener(this);
	}

	/**
	 * Returns the decision bill's form id as resolved for this plugin class. beforeDoOperation
	 * takes the part before its first underscore as the application prefix for the supplier
	 * elimination check.
	 */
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

	/**
	 * Forces cancelled bills to open read-only. For edit or add-new with a primary key, only
	 * billstatus is queried. An INVALID or INVALIDXX value switches the show parameter to VIEW
	 * before the form is built. A missing key or a record not found leaves the requested status in
	 * place.
	 */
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

			// The key is parsed as a long, so the pk passed in must be numeric text.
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
		// A null field value counts as false, so unboxing cannot fail. setIsRecommendedStatus uses
		// this answer to decide whether new-supplier rows are repainted after the recommended
		// flags change.
		Boolean needflagnewsupplier = (Boolean) this.getModel().getValue("needflagnewsupplier");
		if (needflagnewsupplier != null && needflagnewsupplier) {
			return true;
		}
		return false;
	}

	/**
	 * Answers false to the base-class question of whether contact data is needed.
	 * needSupplierStatisticInfo below answers false in the same way.
	 */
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
		// Prepares the data entity before it reaches the grids. It sets the comment-link labels,
		// builds the back and final purchase-detail sub-entries when the first section has none
		// yet, and then fills the bottom section through setTotalFinalAuditAmount. Whether a bid
		// open bill exists for the project decides where the detail rows come from.
		super.beforeBindData(e);
		// This is the default label for each supplier's comment link. It is replaced by the view
		// label below when the bill is no longer in status A or D.
		String purDetailText = ResManager.loadKDString("编辑", "BidDecisionEditUI_0", "scm-bid-formplugin");
		DynamicObject project = this.getView().getModel().getDataEntity(true).getDynamicObject("bidproject");
		DynamicObject bidOpen = null;
		if (project != null) {
			// Only bid open bills of this project whose status is not INVALIDXX count. Only their
			// id is loaded here and the first match is kept, so bidOpen stays null when there is
			// none and the project branch further down is taken.
			QFilter qFilter = new QFilter("bidproject.id", "=", project.getPkValue());
			QFilter statusFilter = new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal());
			DynamicObject[] bidOpens = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("bidopen", this.getClass()), "id", new QFilter[] { qFilter, statusFilter });
			if (bidOpens != null && bidOpens.length > 0) {
				bidOpen = bidOpens[0];
			}
		}

		DynamicObject bidDecision = this.getModel().getDataEntity(true);
		String status = bidDecision.getString("billstatus");
		// Outside status A and D the score column gets width property 55. afterDoOperation sets
		// the same property again after each operation, back to 0 for A and D.
		if (!StringUtils.equals("A", status) && !StringUtils.equals("D", status)) {
			EntryGrid aptitudeEntryGrid = this.getControl("supplierentry");
			aptitudeEntryGrid.setColumnProperty("score", "l", 55);
		}
		// baseprice is always read-only because the bottom-section fill methods and the
		// declareamount handler compute it.
		this.getView().setEnable(Boolean.FALSE, new String[] { "baseprice" });

		// Every supplier row's comment link first gets the edit label. For any status other than A
		// or D the label is replaced by the view label, and purDetailText keeps that view label
		// for the copy loop in the bid open branch below.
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
		// With a bid open bill and at least one section, detail rows are copied from the bid
		// open's supplier details. Otherwise they are generated from the project's own line items,
		// one set per supplier.
		if (bidOpen != null && !CollectionUtils.isEmpty(deSectionColl)) {
			// The bid open bill is reloaded in full because the query above fetched only its id.
			bidOpen = BusinessDataServiceHelper.loadSingle(bidOpen.getString("id"), FormTypeConstants.getFormConstant("bidopen", this.getClass()));
			// These sub-entry types are needed to create rows that belong to the decision's
			// supbackdetail and supfinaldetail collections.
			MainEntityType bidDecisionType = EntityMetadataCache.getDataEntityType(FormTypeConstants.getFormConstant("decision", this.getClass()));
			EntityType supbackdetailType = bidDecisionType.getAllEntities().get("supbackdetail");
			EntityType supfinaldetailType = bidDecisionType.getAllEntities().get("supfinaldetail");
			DynamicObjectCollection opSectionColl = bidOpen.getDynamicObjectCollection("bidsection");
			DynamicObjectCollection tempPurDetails = opSectionColl == null ? null : deSectionColl.get(0).getDynamicObjectCollection("supbackdetail");
			// Rows are generated only when the first section has no back detail yet. Reopening a
			// bill whose details were already saved keeps those rows and goes straight to the
			// bottom-section fill.
			if (tempPurDetails == null || tempPurDetails.size() == 0) {
				for (DynamicObject deSection : deSectionColl) {
					String deSectionName = deSection.getString("sectionname");
					DynamicObjectCollection desupplierEntrys = deSection.getDynamicObjectCollection("supplierentry");
					for (DynamicObject desupplierEntry : desupplierEntrys) {
						desupplierEntry.set("commentdetail", purDetailText);
					}
					// Fresh collections parented to this section replace the old ones as a whole
					// at the end of the loop.
					DynamicObjectCollection newBackDetails = new DynamicObjectCollection(supbackdetailType, deSection);
					DynamicObjectCollection newFinalDetails = new DynamicObjectCollection(supfinaldetailType, deSection);
					for (DynamicObject opSection : opSectionColl) {
						// Sections are paired by sectionname only. A decision section whose name
						// matches no bid open section ends with empty detail collections.
						if (!StringUtils.equals(deSectionName, opSection.getString("sectionname"))) {
							continue;
						}
						DynamicObjectCollection opPurDetails = opSection.getDynamicObjectCollection("supplierdetail");
						for (DynamicObject opPurDetail : opPurDetails) {
							// Each bid open supplier detail yields one back row and one final row
							// with the same values. The final row stores them under the l-prefixed
							// field names, and closedCallBack later overwrites the two rows
							// separately.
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
			// This runs after the detail rows on both branches. It rebuilds the bottom section
			// and, where the source provides them, sums the final audit amounts into baseprice.
			setTotalFinalAuditAmount();
		} else {
			// This branch reads bidproject without a null check, so it expects the bill to
			// reference a project.
			Object bidProjectId = this.getModel().getDataEntity().getDynamicObject("bidproject").getPkValue();
			DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId, FormTypeConstants.getFormConstant("project", this.getClass()));
			MainEntityType bidDecisionType = EntityMetadataCache.getDataEntityType(FormTypeConstants.getFormConstant("decision", this.getClass()));
			// 子单据体
			EntityType supbackdetailType = bidDecisionType.getAllEntities().get("supbackdetail");
			EntityType supfinaldetailType = bidDecisionType.getAllEntities().get("supfinaldetail");
			DynamicObjectCollection bidProjectSection = bidProject.getDynamicObjectCollection("bidsection");
			DynamicObjectCollection tempPurDetails = deSectionColl.get(0).getDynamicObjectCollection("supbackdetail");
			if (tempPurDetails == null || tempPurDetails.size() == 0) {
				for (DynamicObject decisionSection : deSectionColl) {
					DynamicObjectCollection newBackDetails = new DynamicObjectCollection(supbackdetailType, decisionSection);
					DynamicObjectCollection newFinalDetails = new DynamicObjectCollection(supfinaldetailType, decisionSection);
					String deSectionName = decisionSection.getString("sectionname");
					for (int i = 0; i < bidProjectSection.size(); i++) {
						DynamicObject projectSection = bidProjectSection.get(i);
						if (StringUtils.equals(deSectionName, projectSection.getString("sectionname"))) {
							// For each supplier in the section, result counts that supplier's
							// existing back-detail rows, and only a supplier with none receives
							// generated rows. It gets one back row and one final row per project
							// line item. For example, 3 suppliers and 4 line items give 12 rows in
							// each collection.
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

										// Only the supplier, the identifying fields and the
										// quantity are set. Prices and tax fields stay empty until
										// the purchase-detail form returns them.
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
		// Only for data source value 2 are the request and receiving orgs of each final-detail row
		// copied from the matching project line item.
		String datasource = bidDecision.getString("datasource");
		if ("2".equals(datasource)) {
			setTwoOrgToSupFinalDetail(bidDecision);
		}
	}

	/**
	 * Copies entryreqorg and entryrecorg from project line items onto the decision's final-detail
	 * rows, reading only the first section on each side. Project entries are indexed by getKey
	 * with the plain field names, and final rows are looked up with the l-prefixed names. A row
	 * receives orgs only when content, project, material, quantity and description produce the
	 * same text. When two project entries give the same key, the later one is kept.
	 */
	protected void setTwoOrgToSupFinalDetail(DynamicObject bidDecision) {
		DynamicObject bidproject = bidDecision.getDynamicObject("bidproject");
		if (null == bidproject) {
			return;
		}
		// Only the fields needed for the key and the two orgs are selected from the project.
		DynamicObject bidProject = BusinessDataServiceHelper.loadSingle("bid_project",
				"bidsection,projectentry,\n" + "purentrycontent,purentryproject,materialid,materialdes,qty,entryreqorg,entryrecorg",
				new QFilter[] { new QFilter("id", "=", bidproject.getPkValue()) });
		DynamicObjectCollection bidsection = bidProject.getDynamicObjectCollection("bidsection");
		if (bidsection.size() == 0) {
			return;
		}
		DynamicObject bidSection = bidsection.get(0);
		Map<String, DynamicObject> projectEntryMap = new HashMap<>(16);
		bidSection.getDynamicObjectCollection("projectentry").forEach(entry -> {
			String key = getKey(entry, true);
			// An entry with every key field empty gives an empty key and is not indexed. A final
			// row with an empty key therefore finds nothing and keeps its orgs.
			if (key.isEmpty()) {
				return;
			}
			projectEntryMap.put(key, entry);
		});

		DynamicObjectCollection decisionSection = bidDecision.getDynamicObjectCollection("bidsection");
		if (decisionSection.size() == 0) {
			return;
		}
		DynamicObject section = decisionSection.get(0);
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

	/**
	 * Builds a match key by joining, without separators, the purchase content, the purchase
	 * project's pk, the material's pk, the quantity and the description, skipping nulls.
	 * isFromProject selects the plain names used on project entries or the l-prefixed names used
	 * on final-detail rows. For example, content Pipe, project pk 101, material pk 55, quantity
	 * 2.00 and no description give Pipe101552.00.
	 */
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
		// The text of a BigDecimal keeps its scale, so quantities 2.00 and 2.0000 produce
		// different keys.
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

	/**
	 * Chooses where the bottom section comes from. A project marked bidopen copies from its opened
	 * bid open bill. Otherwise, a project marked bidbottommake copies from the first of its
	 * status-C bottom-make bills and falls back to the project's line items when there is none.
	 * Any other project uses its line items. The entity's app id prefixes each form name used
	 * here.
	 */
	public void setTotalFinalAuditAmount() {
		DynamicObject decision = this.getModel().getDataEntity(true);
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

			// Only this project's bottom-make bills in status C are loaded, with the section and
			// line-item fields the copy needs.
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

	/**
	 * 从标包明细把数据带入定标单
	 * @param projectId
	 * @param appId
	 * @param decision
	 */
	protected void getPurEntryDataFromBidProject(long projectId, String appId, DynamicObject decision) {
		// Rebuilds the bottom section from the project's sections and line items, but only in
		// status D or X; other statuses keep the stored bottom section. Declare and final audit
		// amounts start at zero, and baseprice is left as it was.
		String billStatus = decision.getString("billstatus");
		if (!"D".equals(billStatus) && !"X".equals(billStatus)) {
			return ;
		}
		// This first load serves as an existence check; the project is then reloaded in full by
		// its pk.
		DynamicObject queryBidProject = BusinessDataServiceHelper.loadSingle(appId + "_project", "bidsection,sectionname,projectentry,purentrycontent,purentryproject,materialid,materialdes,qty,controlamount,planamount,nottaxplanamount,controlvat,ctrlamtexceptvat,purentryworkload,purentrycomment", new QFilter[] {new QFilter("id", "=", projectId)});
		if(queryBidProject == null) {
			return ;
		}
		Object pkValue = queryBidProject.getPkValue();
		queryBidProject = BusinessDataServiceHelper.loadSingle(pkValue, appId + "_project");
		DynamicObjectCollection bidSection = queryBidProject.getDynamicObjectCollection("bidsection");

		DynamicObjectCollection bottomSection = decision.getDynamicObjectCollection("bottomsection");
		// The bottom section is cleared and rebuilt with one row per project section and one
		// bottom entry per line item, so any earlier content of it is replaced.
		bottomSection.clear();
		for(int i = 0; i < bidSection.size(); i++) {
			DynamicObject section = bidSection.get(i);
			DynamicObject bottomSectionRow = bottomSection.addNew();
			bottomSectionRow.set("botsectionname", section.get("sectionname"));
			DynamicObjectCollection bottomentry = bottomSectionRow.getDynamicObjectCollection("bottomentry");
			bottomentry.clear();
			DynamicObjectCollection projectEntry = section.getDynamicObjectCollection("projectentry");
			for(int j = 0; j < projectEntry.size(); j++) {
				DynamicObject entry = projectEntry.get(j);
				DynamicObject botentry = bottomentry.addNew();
				botentry.set("botpurentrycontent", entry.get("purentrycontent"));
				botentry.set("botpurentryproject", entry.get("purentryproject"));
				DynamicObject material = entry.getDynamicObject("materialid");
				if(material != null) {
				    // The material is reloaded from bd_material with its name, model number and
				    // base unit name, the fields the bottom grid can show.
				    material = BusinessDataServiceHelper.loadSingle("bd_material", "name,modelnum,baseunit.name", new QFilter[] {new QFilter("id", "=", (Long)material.getPkValue())});
				}
				botentry.set("botmaterialid", material);
				botentry.set("botmaterialdes", entry.get("materialdes"));
				botentry.set("botqty", entry.get("qty"));
				botentry.set("botcontrolamount", entry.get("controlamount"));
				botentry.set("botcontrolvat", entry.get("controlvat"));
				botentry.set("declareamount", BigDecimal.ZERO);
				botentry.set("finalauditamount", BigDecimal.ZERO);
				botentry.set("planamount", entry.get("planamount"));
				botentry.set("nottaxplanamount", entry.get("nottaxplanamount"));
				// List number, list name and resource item are carried over only when the app id
				// is rebm.
				if(StringUtils.equals("rebm", appId)) {
					botentry.set("botlistnumber", entry.get("listnumber"));
					botentry.set("botlistname", entry.get("listname"));
					botentry.set("botresourceitem", entry.get("resourceitem"));
				}
			}
		}
	}

	/**
	 * 从唱标单把采购明细带入定标单，并汇总基准价
	 * @param projectId
	 * @param appId
	 * @param decision
	 */
	@SuppressWarnings("unchecked")
	public void getPurEntryDataFromBidOpen(long projectId, String appId, DynamicObject decision) {
		// Copies the bottom section from a bid open bill in status OPEN and sums its final audit
		// amounts into baseprice. It acts only in status A or D; other statuses leave both
		// untouched.
		String billStatus = decision.getString("billstatus");
		BigDecimal basePrice = BigDecimal.ZERO;
		if ("A".equals(billStatus) || "D".equals(billStatus)) {

			DynamicObject queryBidProject = BusinessDataServiceHelper.loadSingle(appId + "_project", "id, bidopentype", new QFilter[] {new QFilter("id", "=", projectId)});
			// bidopentype selects the bid open bill. A blank value or UNIONOPEN takes any opened
			// bill of the project. TECHBUSINESS tries the business bill first and then the
			// technical one, and BUSSINESSTECH does the reverse. Any other non-blank value leaves
			// bidOpen null, so the method returns below without changes.
			String bidOpenType = queryBidProject.getString("bidopentype");
			DynamicObject bidOpen = null;
			String selectProperties = "bottomsection,botsectionname,bottomentry,botpurentrycontent,botpurentryproject,botmaterialid,botmaterialdes,botqty,planamount,nottaxplanamount,botcontrolvat,botctrlamtexceptvat,botcontrolamount,botpurentryworkload,declareamount,finalauditamount,botlistnumber,botlistname,botresourceitem";
			if(StringUtils.isNotBlank(bidOpenType)
					&& !StringUtils.equals(BidOpenSelectTypeEnum.UNIONOPEN.getValue(), bidOpenType)) {
				if(StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(), bidOpenType)) {
					// 先取商务唱标的值
					bidOpen = BusinessDataServiceHelper.loadSingle(appId + "_bidopen", selectProperties,
							new QFilter[] {new QFilter("bidproject", "=", projectId),
									new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS.getValue()),
									new QFilter("billstatus", "=", BillStatusEnum.OPEN.getVal())});
					if(bidOpen == null) {
						// 如果商务没唱标就取技术唱标的值
						bidOpen = BusinessDataServiceHelper.loadSingle(appId + "_bidopen", selectProperties,
								new QFilter[] {new QFilter("bidproject", "=", projectId),
										new QFilter("opentype", "=", BidOpenTypeEnum.TECHNICAL.getValue()),
										new QFilter("billstatus", "=", BillStatusEnum.OPEN.getVal())});
					}
				} else if(StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(), bidOpenType)) {
					// 先取技术唱标的值
					bidOpen = BusinessDataServiceHelper.loadSingle(appId + "_bidopen", selectProperties,
							new QFilter[] {new QFilter("bidproject", "=", projectId),
									new QFilter("opentype", "=", BidOpenTypeEnum.TECHNICAL.getValue()),
									new QFilter("billstatus", "=", BillStatusEnum.OPEN.getVal())});
					if(bidOpen == null) {
						// 如果技术没唱标就取商务唱标的值
						bidOpen = BusinessDataServiceHelper.loadSingle(appId + "_bidopen", selectProperties,
								new QFilter[] {new QFilter("bidproject", "=", projectId),
										new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS.getValue()),
										new QFilter("billstatus", "=", BillStatusEnum.OPEN.getVal())});
					}
				}
			} else {
				// 默认唱标 或者 联合唱标 都取值
				bidOpen = BusinessDataServiceHelper.loadSingle(appId + "_bidopen", selectProperties,
						new QFilter[] {new QFilter("bidproject", "=", projectId),
								new QFilter("billstatus", "=", BillStatusEnum.OPEN.getVal())});
			}

			// When no opened bill matches, both the bottom section and baseprice stay unchanged.
			if(bidOpen == null) {
				return ;
			}
			DynamicObjectCollection openBottomSection = bidOpen.getDynamicObjectCollection("bottomsection");
			DynamicObjectCollection bottomSection = decision.getDynamicObjectCollection("bottomsection");
			// The decision's bottom section is cleared and rebuilt row for row from the bid open's
			// bottom section, including its declare and final audit amounts.
			bottomSection.clear();
			for(int i = 0; i < openBottomSection.size(); i++) {
				DynamicObject section = openBottomSection.get(i);
				DynamicObject bottomSectionRow = bottomSection.addNew();
				bottomSectionRow.set("botsectionname", section.get("botsectionname"));
				DynamicObjectCollection bottomEntryCol = bottomSectionRow.getDynamicObjectCollection("bottomentry");
				bottomEntryCol.clear();
				DynamicObjectCollection openBottomEntryCol = section.getDynamicObjectCollection("bottomentry");
				for(int j = 0; j < openBottomEntryCol.size(); j++) {
					DynamicObject entry = openBottomEntryCol.get(j);
					DynamicObject bottomEntry = bottomEntryCol.addNew();
					bottomEntry.set("botpurentrycontent", entry.get("botpurentrycontent"));
					bottomEntry.set("botpurentryproject", entry.get("botpurentryproject"));
					DynamicObject material = entry.getDynamicObject("botmaterialid");
					if(material != null) {
					    material = BusinessDataServiceHelper.loadSingle("bd_material", "name,modelnum,baseunit.name", new QFilter[] {new QFilter("id", "=", (Long)material.getPkValue())});
					}
					bottomEntry.set("botmaterialid", material);
					bottomEntry.set("botmaterialdes", entry.get("botmaterialdes"));
					bottomEntry.set("botqty", entry.get("botqty"));
					bottomEntry.set("botcontrolamount", entry.get("botcontrolamount"));
					bottomEntry.set("declareamount", entry.get("declareamount"));
					bottomEntry.set("botcontrolvat", entry.get("botcontrolvat"));
					bottomEntry.set("botctrlamtexceptvat", entry.get("botctrlamtexceptvat"));
					bottomEntry.set("finalauditamount", entry.get("finalauditamount"));
					bottomEntry.set("planamount", entry.get("planamount"));
					bottomEntry.set("nottaxplanamount", entry.get("nottaxplanamount"));
					// baseprice is the sum of finalauditamount over every bottom entry of every
					// section. For example, entries of 1000.00 and 250.50 give 1250.50.
					basePrice = basePrice.add(entry.getBigDecimal("finalauditamount"));
					if(StringUtils.equals("rebm", appId)) {
						bottomEntry.set("botlistnumber", entry.get("botlistnumber"));
						bottomEntry.set("botlistname", entry.get("botlistname"));
						bottomEntry.set("botresourceitem", entry.get("botresourceitem"));
					}
				}
			}
			// The value is written on the entity directly, so updateView is needed before the
			// field shows it.
			decision.set("baseprice", basePrice);
			this.getView().updateView("baseprice");
		}
	}

	/**
	 * Fills the bottom section from a bottom-make bill's sections and line items, only in status A
	 * or D. Final audit amounts are summed into baseprice the same way as in the bid open copy.
	 * The material is copied as loaded from the bottom-make bill, without the bd_material reload
	 * the other two sources use.
	 */
	protected void getPurEntryDataFromBottomMake(String appId, DynamicObject decision, DynamicObject bidBottomMake) {
		String billStatus = decision.getString("billstatus");
		BigDecimal basePrice = BigDecimal.ZERO;
		if ("A".equals(billStatus) || "D".equals(billStatus)) {
			DynamicObjectCollection bottomSectionColl = decision.getDynamicObjectCollection("bottomsection");
			bottomSectionColl.clear();
			DynamicObjectCollection bidBottomMakeSectionColl =
							bidBottomMake.getDynamicObjectCollection("bidsection");
			for (int i = 0; i < bidBottomMakeSectionColl.size(); i++) {
				DynamicObject bidBottomMakeSection = bidBottomMakeSectionColl.get(i);
				DynamicObject decisionBottomSection = bottomSectionColl.addNew();
				decisionBottomSection.set("botsectionname", bidBottomMakeSection.get("sectionname"));
				DynamicObjectCollection decisionBottomEntryColl = decisionBottomSection.getDynamicObjectCollection("bottomentry");
				DynamicObjectCollection projectEntryColl =
								bidBottomMakeSection.getDynamicObjectCollection("projectentry");
				for (int j = 0; j < projectEntryColl.size(); j++) {
					DynamicObject decisionBottomEntry = decisionBottomEntryColl.addNew();
					DynamicObject projectEntry = projectEntryColl.get(j);
					decisionBottomEntry.set("botpurentrycontent", projectEntry.get("purentrycontent"));
					decisionBottomEntry.set("botpurentryproject", projectEntry.get("purentryproject"));
					decisionBottomEntry.set("botmaterialid", projectEntry.get("materialid"));
					decisionBottomEntry.set("botmaterialdes", projectEntry.get("materialdes"));
					decisionBottomEntry.set("botcontrolamount", projectEntry.get("controlamount"));
					decisionBottomEntry.set("declareamount", projectEntry.get("declareamount"));
					decisionBottomEntry.set("botcontrolvat", projectEntry.get("controlvat"));
					decisionBottomEntry.set("botctrlamtexceptvat", projectEntry.get("ctrlamtexceptvat"));
					decisionBottomEntry.set("finalauditamount", projectEntry.get("finalauditamount"));
					decisionBottomEntry.set("botqty", projectEntry.get("qty"));
					decisionBottomEntry.set("planamount", projectEntry.get("planamount"));
					decisionBottomEntry.set("nottaxplanamount", projectEntry.get("nottaxplanamount"));
					basePrice = basePrice.add(projectEntry.getBigDecimal("finalauditamount"));
					if (StringUtils.equals("rebm", appId)) {
						decisionBottomEntry.set("botlistnumber", projectEntry.get("listnumber"));
						decisionBottomEntry.set("botlistname", projectEntry.get("listname"));
						decisionBottomEntry.set("botresourceitem", projectEntry.get("resourceitem"));
					}
				}
			}
			decision.set("baseprice", basePrice);
			this.getView().updateView("baseprice");
		}
	}

	/**
	 * 绑定数据之后的事件
	 */
	@Override
	public void afterBindData(EventObject eventobject) {
		// Sets button and field visibility and display formats once the data is bound. It reads
		// the project, the bill status and a system parameter, and ends with button status, the
		// bottom-section panel, column visibility and round visibility.
		super.afterBindData(eventobject);
		setBillStatus();
		DynamicObject project = (DynamicObject) this.getModel().getValue("bidproject");
		String billstatus = (String) this.getModel().getValue("billstatus");
		// The evaluation button starts hidden and is shown below only for a project flagged
		// bidevaluation.
		this.getView().setVisible(false, new String[]{"viewbidevaluationbtn"});
		if (project != null) {
			//非成交,  不显示成交通知书按钮
			if (!StringUtils.equals(billstatus, "C")) {
				this.getView().setVisible(false, new String[]{"winnotice", "thanksletter"});
			} else {
				this.getView().setVisible(true, new String[]{"winnotice", "thanksletter"});
			}

			boolean isBidOpen = project.getBoolean("bidopen");
			boolean isBidEvaluation = project.getBoolean("bidevaluation");
			if(isBidEvaluation) {
				this.getView().setVisible(true, new String[]{"viewbidevaluationbtn"});
			} else {
				this.getView().setVisible(false, new String[]{"viewbidevaluationbtn"});
			}
			// 未唱标的 可以设置评标方法
			if (!isBidOpen) {
				// For a project without bid opening the decide way is disabled. The exception is
				// an empty decide way on a status D bill: it is enabled and set to the id returned
				// by getDecideWayToWhetherHideScore. For a project with bid opening the field is
				// always disabled.
				this.getView().setEnable(false, new String[]{"evaluatedecideway"});
				Object decide = this.getModel().getValue("evaluatedecideway");
				if (decide == null && StringUtils.equals(billstatus, "D")) {
					this.getView().setEnable(true, new String[]{"evaluatedecideway"});
					// 设置默认评标方法
					this.getModel().setValue("evaluatedecideway",getDecideWayToWhetherHideScore());
				}
			} else {
				this.getView().setEnable(false, new String[]{"evaluatedecideway"});
			}
		}
		// This runs after the default may have been set, so the score column follows the final
		// decide way.
		setScoreByDecideWay();
		String appId = this.getModel().getDataEntityType().getAppId();
		// The enable parameter is read at the root org for this app. Off hides the two send flags
		// and both document buttons; on shows all four.
		boolean enable = SystemParamHelper.getSystemParameter(appId,
				OrgUnitHelper.ROOT_ORG_ID, "enable");
		if (!enable) {
			this.getView().setVisible(false, new String[]{ "issendwinnotice", "issendthanksletter", "winnotice", "thanksletter" });
		}   else {
			this.getView().setVisible(true, new String[]{ "issendwinnotice", "issendthanksletter", "winnotice", "thanksletter" });
		}

		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection bidSectionColl = dataEntity.getDynamicObjectCollection("bidsection");
		// Collects issendwinnotice over all sections. When no section has sent a notice, the
		// confirmation description and its file are hidden.
		Set<Boolean> flags = new HashSet<>();
		if (bidSectionColl != null && bidSectionColl.size() > 0) {
			for (int i = 0; i < bidSectionColl.size(); i++) {
				boolean isSendWinNotice = bidSectionColl.get(i).getBoolean("issendwinnotice");
				flags.add(isSendWinNotice);
				// 比率按百分数显示
				DynamicObjectCollection supplierColl = bidSectionColl.get(i).getDynamicObjectCollection("supplierentry");
				DynamicObjectCollection supplierFinalColl = bidSectionColl.get(i).getDynamicObjectCollection("supfinaldetail");
				DynamicObjectCollection supplierBackColl = bidSectionColl.get(i).getDynamicObjectCollection("supbackdetail");
				if (supplierColl != null && supplierColl.size() > 0) {
					// Rates are multiplied by 100 for percent display, so 0.13 becomes 13.00. The
					// same scaling is applied to the final and back detail rate fields below, and
					// afterDoOperation repeats it after a successful save, submit or audit.
					for (int j = 0; j < supplierColl.size(); j++) {
						supplierColl.get(j).set("finaltaxrate", supplierColl.get(j).getBigDecimal("finaltaxrate").multiply(new BigDecimal("100")));
						supplierColl.get(j).set("tendertaxrate", supplierColl.get(j).getBigDecimal("tendertaxrate").multiply(new BigDecimal("100")));
						supplierColl.get(j).set("finalrate", supplierColl.get(j).getBigDecimal("finalrate").multiply(new BigDecimal("100")));
						supplierColl.get(j).set("rate", supplierColl.get(j).getBigDecimal("rate").multiply(new BigDecimal("100")));
					}
				}
				if (supplierFinalColl != null && supplierFinalColl.size() > 0) {
					for (int j = 0; j < supplierFinalColl.size(); j++) {
						supplierFinalColl.get(j).set("ltaxrate", supplierFinalColl.get(j).getBigDecimal("ltaxrate").multiply(new BigDecimal("100")));
						supplierFinalColl.get(j).set("lcostrate", supplierFinalColl.get(j).getBigDecimal("lcostrate").multiply(new BigDecimal("100")));
					}
				}
				if (supplierBackColl != null && supplierBackColl.size() > 0) {
					for (int j = 0; j < supplierBackColl.size(); j++) {
						supplierBackColl.get(j).set("taxrate", supplierBackColl.get(j).getBigDecimal("taxrate").multiply(new BigDecimal("100")));
						supplierBackColl.get(j).set("costrate", supplierBackColl.get(j).getBigDecimal("costrate").multiply(new BigDecimal("100")));
					}
				}
			}
			if (!flags.contains(true)) {
				this.getView().setVisible(false, new String[]{"bidconfirmdes", "bidconfirmfile_new"});
			}
		}
		// The rate fields were changed on the entity directly, so all three grids must be
		// refreshed to show them.
		this.getView().updateView("supplierentry");
		this.getView().updateView("supfinaldetail");
		this.getView().updateView("supbackdetail");

		controlListBtnStatus();
		DynamicObjectCollection bottomsection = dataEntity.getDynamicObjectCollection("bottomsection");
		// With at most one bottom section, setSectionVisible selects row 0 and collapses the left
		// panel of the split container.
		if(bottomsection.size() <= 1) {
			setSectionVisible();
		}
		// 控制采购明细 分录中采购目录是否显示
		DynamicObject purtype = null;
		if(project != null) {
			// The two tests together hold only when doctype equals the business value. Only then
			// are the technical file columns and technical rounds hidden.
			String docType = project.getString("doctype");
			if(!StringUtils.equals(BidOpenTypeEnum.TECHNICAL.getValue(), docType)
					&& StringUtils.equals(BidOpenTypeEnum.BUSSINESS.getValue(), docType)) {
				// 仅商务采购文件时隐藏技术文件和技术轮次
				this.getView().setVisible(false, new String[]{"techfile", "techfile_new", "techrounds"});
			}
			purtype = project.getDynamicObject("purtype");
		}
		// With a purchase type set, the project's bidtype picks which columns to hide. A non-zero
		// bidtype hides the purchase-content column. Zero hides the material, name, description,
		// model, unit, quantity and unit-price columns.
		if(purtype != null) {
			DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(project.getPkValue(), "bid_project");
			int bidtype =  bidProject.getInt("bidtype");
			// 采购目录不为空,根据采购类型控制采购目录显示或隐藏
			if (bidtype != 0) {
				this.getView().setVisible(false, new String[]{"botpurentrycontent"});
			} else {
				this.getView().setVisible(false, new String[]{"botmaterialid"});
				this.getView().setVisible(false, new String[]{"botmaterialname"});
				this.getView().setVisible(false, new String[]{"botmaterialdes"});
				this.getView().setVisible(false, new String[]{"botmodel"});
				this.getView().setVisible(false, new String[]{"botunit"});
				this.getView().setVisible(false, new String[]{"botqty"});
				this.getView().setVisible(false, new String[]{"botinclutaxprice"});
			}
		}

		if ("D".equals(billstatus) || "A".equals(billstatus) || "B".equals(billstatus) || "I".equals(billstatus)) {
			this.getView().setVisible(false, new String[]{"sendnoticeflag", "sendthanksletterflag"});
		} else {
			this.getView().setVisible(true, new String[]{"sendnoticeflag", "sendthanksletterflag"});
		}

		setRoundsVisible();
	}

	/**
	 * 设置商务和技术轮次的显示和隐藏
	 */
	protected void setRoundsVisible() {
		// Hides the business and technical rounds columns when the project has no online bid
		// detail. The detail form name is prefixed with ten when this entity belongs to app bid
		// and with resp otherwise.
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObject bidproject = dataEntity.getDynamicObject("bidproject");
		if (bidproject == null) {
			return;
		}
		long id = bidproject.getLong("id");
		String tenappid;
		if (this.getModel().getDataEntityType().getAppId().equals("bid")) {
			tenappid = "ten";
		} else {
			tenappid = "resp";
		}
		boolean flag = QueryServiceHelper.exists(tenappid + "_online_bid_detail", new QFilter[]{new QFilter("bidproject", "=", id)});
		if (!flag) {
			this.getView().setVisible(false, new String[]{"bussrounds", "techrounds"});
		}
	}

	/**
	 * Selects row 0 of the bottom section so its entries show, then collapses the left panel. A
	 * layout without the split container is left unchanged.
	 */
	protected void setSectionVisible() {

		SplitContainer splitContainer =
						this.getControl("splitcontainerap");
		if (splitContainer == null) {
			return;
		}

		EntryGrid enGrid =
						this.getControl("bottomsection");
		enGrid.selectRows(0, true);
		splitContainer.hidePanel(SplitDirection.left, true);
	}

	/**
	 * The score column is hidden when no decide way is set or when its name equals the localized
	 * text 合理低价法. It is shown for any other decide way. The match is on the name in the current
	 * language, not on an id.
	 */
	private void setScoreByDecideWay() {

		 DynamicObject decide =(DynamicObject) this.getModel().getValue("evaluatedecideway");
		 if(decide!=null){
		 String evaname= decide.getString("name");
		 if(evaname.equals(ResManager.loadKDString("合理低价法", "BidDecisionEditUI_38", "scm-bid-formplugin", new Object[0]))){
			 this.getView().setVisible(false, new String[]{"score"});
		 }else {
			 this.getView().setVisible(true, new String[]{"score"});
		 }
		  }else {
			 this.getView().setVisible(false, new String[]{"score"});
		 }
	}

    /**
     * Opens the purchase-detail form for the clicked supplier when the comment-detail cell is
     * clicked; header clicks (row -1) and other columns are ignored. It passes the bill and
     * section ids, the supplier id, project flags and the bottom-section amounts for that section.
     * The close callback is keyed by the purchase-detail form id and handled at the end of
     * closedCallBack.
     */
    @Override
    public void cellClick(CellClickEvent event) {
        String field = event.getFieldKey();
        int index = event.getRow();
        if (index == -1) {
            return;
        }
        if ("commentdetail".equals(field)) {
            Long id = (Long) this.getModel().getValue("id");
            //招标项目
            DynamicObject bidProjectf7 = (DynamicObject) this.getModel().getValue("bidproject");
            // The project is loaded through the project service by id to read ismaterialpur,
            // isratebidding and bidtype for the child form.
            DynamicObject bidProject = projectService.getBidProjectAllById(bidProjectf7.getLong("id"));
            boolean isMaterialpur = bidProject.getBoolean("ismaterialpur");

            boolean isratebidding = bidProject.getBoolean("isratebidding");//是否税率报价拆分
            int bidType = bidProject.getInt("bidtype");
            Long bidprojectid = bidProject.getLong("id");//招标项目id

            EntryGrid grid = (EntryGrid) event.getSource();
            IEntryOperate operate = grid.getModel();
            int row = event.getRow();
            // The clicked row is read through the grid's own model, using the grid key and the row
            // from the event.
            DynamicObject supplierEntry = operate.getEntryRowEntity(grid.getKey(), row);
            String supplierId = "";
            DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
            supplierId = supplier.getString("id");

            // 分标
            EntryGrid sectionGrid = this.getView().getControl("bidsection");
            IEntryOperate sectionOperate = sectionGrid.getModel();
            String sectionId = "";
            // The section passed on is the current row of the bidsection entry; its id and name go
            // to the child form and to the amount lookup.
            int sectionRow = sectionOperate.getEntryCurrentRowIndex("bidsection");
            DynamicObject sectionEntry = sectionOperate.getEntryRowEntity("bidsection",sectionRow);
            sectionId = sectionEntry.getString("id");//标段id
            String sectionName = sectionEntry.getString("sectionname");//分标名称

            FormShowParameter para = new FormShowParameter();
            para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            para.setCustomParam("id", this.getModel().getDataEntity().getPkValue());
            String billStatus = (String) this.getModel().getValue("billstatus");
            // The child form opens for editing only in status A or D and read-only otherwise.
            if ("A".equals(billStatus) || "D".equals(billStatus)) {
                OperationStatus status = OperationStatus.EDIT;
                para.setStatus(status);
            } else {
                OperationStatus status = OperationStatus.VIEW;
                para.setStatus(status);
            }

            para.setFormId(FormTypeConstants.getFormConstant("decision_purdetail", this.getClass()));

            // The current section row index goes to the child form and comes back in its result.
            // closedCallBack uses it to restore the section focus before writing values.
            para.setCustomParam("entryCurrentRowIndex", this.getModel().getEntryCurrentRowIndex("bidsection"));

            para.setCustomParam("supplierid", supplierId);
            para.setCustomParam("sectionId", sectionId);    //标段id
            para.setCustomParam("isMaterialpur", isMaterialpur);
            para.setCustomParam("isratebidding", isratebidding);
            para.setCustomParam("bidType", bidType);
            para.setCustomParam("bidDecisionModelPK", this.getModel().getDataEntity().getPkValue());

            // This second id parameter replaces the pk set above with the value of the model's id
            // field.
            para.setCustomParam("id", id);
            // The amounts come from the bottom section whose name equals the clicked section's
            // name, keyed as getBotControlAmountMap builds them.
            para.setCustomParam("amountMap", getBotControlAmountMap(sectionEntry, supplierId));//获取下面分录对应的采购项目明细内容的各个金额map (key为行id + 供应商id + 采购内容 + 采购项目 物料， value 为 金额)

            para.setCustomParam("sectionName", sectionName);//标段名称
            para.setCustomParam("bidprojectid", bidprojectid);//招标项目id
            CloseCallBack callBack = new CloseCallBack(this, FormTypeConstants.getFormConstant("decision_purdetail", this.getClass()));
            para.setCloseCallBack(callBack);
            this.getView().showForm(para);

        }
    }

    /**
     * 获取下面分录所有数据的各个金额map (key为分标名称 + 采购内容 + 采购项目 + 物料， value 为 金额)
     */
    protected Map<String, Map<String, BigDecimal>> getAllBotAmountMap() {
        // Builds two inner maps for each bottom section, under control plus the section name and
        // final plus the section name. Each inner key joins the section name, purchase content,
        // purchase project pk (0 when absent) and material pk (empty when absent). For example,
        // content Pipe with neither project nor material in section S1 gives S1Pipe0. Only amounts
        // above zero are recorded, and a repeated key keeps the later row's amount.
        // checkPurEntryData builds matching keys.
        Map<String, Map<String, BigDecimal>> map = new HashMap<>(16);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection bottomsection = dataEntity.getDynamicObjectCollection("bottomsection");
        if (bottomsection.size() > 0) {
            for (DynamicObject section : bottomsection) {
                String sectionName = section.getString("botsectionname");

                DynamicObjectCollection bottomentry = section.getDynamicObjectCollection("bottomentry");
                for (DynamicObject entry : bottomentry) {
                    BigDecimal botcontrolamount = entry.getBigDecimal("botcontrolamount");
                    BigDecimal finalauditamount = entry.getBigDecimal("finalauditamount");

                    String botpurentrycontent = entry.getString("botpurentrycontent");
                    long purProject = 0;
                    DynamicObject botpurentryproject = entry.getDynamicObject("botpurentryproject");
                    if (botpurentryproject != null) {
                        purProject = (Long) botpurentryproject.getPkValue();
                    }

                    DynamicObject material = entry.getDynamicObject("botmaterialid");
                    Object botmaterialid = "";
                    if (material != null) {
                        botmaterialid = material.getPkValue();
                    }

                    String key = sectionName + botpurentrycontent + purProject + botmaterialid;
                    //处理控制金额map数据
                    if (botcontrolamount.compareTo(BigDecimal.ZERO) > 0) {
                        if (map.get("control" + sectionName) == null) {
                            Map<String, BigDecimal> inMap = new HashMap<>(16);
                            inMap.put(key, botcontrolamount);
                            map.put("control" + sectionName, inMap);
                        } else {
                            Map<String, BigDecimal> inMap = map.get("control" + sectionName);
                            inMap.put(key, botcontrolamount);
                            map.put("control" + sectionName, inMap);
                        }
                    }
                    //处理最终审核金额map数据
                    if (finalauditamount.compareTo(BigDecimal.ZERO) > 0) {
                        if (map.get("final" + sectionName) == null) {
                            Map<String, BigDecimal> inMap = new HashMap<>(16);
                            inMap.put(key, finalauditamount);
                            map.put("final" + sectionName, inMap);
                        } else {
                            Map<String, BigDecimal> inMap = map.get("final" + sectionName);
                            inMap.put(key, finalauditamount);
                            map.put("final" + sectionName, inMap);
                        }
                    }
                }

            }
        }
        return map;
    }

    /**
     * 获取采购信息分录里对应行的采购项目明细内容的各个金额map (key为行id + 供应商id + 采购内容 + 采购项目 物料， value 为 金额)
     *
     * @param sectionEntry 采购信息分录行
     * @param supplierid   供应商id
     * @return 获取采购信息分录里对应行的采购项目明细内容的各个金额map (key为 行id+供应商id+采购内容+采购项目+物料， value 为 金额)
     */
    protected Map<String, Map<String, BigDecimal>> getBotControlAmountMap(DynamicObject sectionEntry, String supplierid) {
        // Collects amounts from the bottom section whose name equals the clicked section's name,
        // in two inner maps under controlamount and finalauditamount. Each key joins the section
        // entry id, the supplier id, purchase content, purchase project pk and material pk (empty
        // when absent). For example, section id 11, supplier 7, content Pipe, project 101 and no
        // material give 117Pipe101. When no bottom section matches, the map is empty.
        Map<String, Map<String, BigDecimal>> map = new HashMap<>(16);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String sectionId = sectionEntry.getString("id");
        String sectionName = sectionEntry.getString("sectionname");

        DynamicObjectCollection bottomsection = dataEntity.getDynamicObjectCollection("bottomsection");
        if (bottomsection.size() > 0) {
            for (DynamicObject section : bottomsection) {
                String sectionname = section.getString("botsectionname");
                if (!sectionName.equals(sectionname)) {
                    continue;
                }
                DynamicObjectCollection bottomentry = section.getDynamicObjectCollection("bottomentry");
                for (DynamicObject entry : bottomentry) {
                    String botpurentrycontent = entry.getString("botpurentrycontent");

                    BigDecimal botcontrolamount = entry.getBigDecimal("botcontrolamount");
                    BigDecimal finalauditamount = entry.getBigDecimal("finalauditamount");

                    DynamicObject purproject = entry.getDynamicObject("botpurentryproject");
                    Object projectId = "123";
                    if (purproject != null) {
                        projectId = purproject.getPkValue();
                    }

                    Object materialId = "";
                    if (entry.getDynamicObject("botmaterialid") != null) {
                        materialId = entry.getDynamicObject("botmaterialid").getPkValue();
                    }

                    // A zero amount is stored as null, so the purchase-detail form receives the
                    // key with no amount.
                    if (botcontrolamount.compareTo(BigDecimal.ZERO) == 0) {
                        botcontrolamount = null;
                    }
                    if (finalauditamount.compareTo(BigDecimal.ZERO) == 0) {
                        finalauditamount = null;
                    }

                    // 处理控制金额map数据
                    if (map.get("controlamount") == null) {
                        Map<String, BigDecimal> controlMap = new HashMap<>(16);
                        controlMap.put(sectionId + supplierid + botpurentrycontent + projectId + materialId, botcontrolamount);
                        map.put("controlamount", controlMap);
                    } else {
                        Map<String, BigDecimal> controlMap = map.get("controlamount");
                        controlMap.put(sectionId + supplierid + botpurentrycontent + projectId + materialId, botcontrolamount);
                    }

                    // 处理最终审核金额map数据
                    if (map.get("finalauditamount") == null) {
                        Map<String, BigDecimal> finalMap = new HashMap<>(16);
                        finalMap.put(sectionId + supplierid + botpurentrycontent + projectId + materialId, finalauditamount);
                        map.put("finalauditamount", finalMap);
                    } else {
                        Map<String, BigDecimal> finalMap = map.get("finalauditamount");
                        finalMap.put(sectionId + supplierid + botpurentrycontent + projectId + materialId, finalauditamount);
                    }
                }
            }
        }
        return map;
    }

    /**
     * Double clicks need no handling; the method exists because CellClickListener declares it.
     */
    @Override
    public void cellDoubleClick(CellClickEvent event) {

    }

	//关闭回调
	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// Dispatches on the close callback's action id. It handles the announcement section
		// picker, attachment counts, signing, the section picker for notices and letters, and the
		// purchase-detail form. The last branch writes the returned prices into the current
		// section's sub-entries, totals them per supplier, reranks the supplier rows and sums the
		// bill amount again.
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		//发布、查看或撤销中标公告回调事件
		if (StringUtils.equals(closedCallBackEvent.getActionId(), FormTypeConstants.getFormConstant("annosection", this.getClass()))) {
			// The picker returns its own show parameter, the index of the chosen section
			// (nowChose), the count stored as realChonse and the chosen section id. operType, set
			// when the picker was opened, decides which action runs.
			Map<String, Object> returnmap = (Map<String, Object>) closedCallBackEvent.getReturnData();
			if(returnmap != null){
				FormShowParameter parameter = (FormShowParameter) returnmap.get("parameter");
				int nowChose = (int) returnmap.get("nowChose");
				int realChonse = (int) returnmap.get("realChonse");
				Object sectionid = returnmap.get("sectionid");
				Object operType = parameter.getCustomParam("operType");
				Object pkid = parameter.getCustomParam("pkid");
				// mainOrgId must be present in the picker's parameters; both methods that open
				// this picker set it.
				Long mainOrgId = Long.valueOf(parameter.getCustomParam("mainOrgId").toString());
				if(operType != null && operType.equals("opendecianno")){
					Object id = parameter.getCustomParam("id");
					List<Map<String, Object>> sectionList = (List<Map<String, Object>>) parameter.getCustomParam("sectionList");
					List<Map<String, Object>> choseSection = new ArrayList<Map<String, Object>>();
					// Only the chosen entry of the picker's section list is passed to the new
					// announcement.
					choseSection.add(sectionList.get(nowChose));
            		BillShowParameter showParameter = new BillShowParameter();
					showParameter.setFormId(FormTypeConstants.getFormConstant("decisionannouncement", this.getClass()));
					showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					showParameter.setCustomParam("sectionCount", realChonse);
					showParameter.setStatus(OperationStatus.ADDNEW);
					showParameter.setCustomParam("dbid", id);
					showParameter.setCustomParam("pkid", pkid);
					showParameter.setCustomParam("mainOrgId", mainOrgId);
					showParameter.setCustomParam("parentType", "decision");
					showParameter.setCustomParam("sectionList", choseSection);
					showParameter.setCaption(ResManager.loadKDString("中标公告","BidDecisionEditUI_3","scm-bid-formplugin"));
					getView().showForm(showParameter);
				}else if(operType != null && operType.equals("checkdecianno")){
					// A null map means no announcement is found for that section, so a tip is
					// shown instead of a preview.
					Map<String, Object> map = annocumentService.getAnnouncementPKIdMap(pkid,"decision", sectionid);
					if(map != null){
						FormShowParameter showParameter = new FormShowParameter();
						showParameter.setFormId(FormTypeConstants.getFormConstant("announcement_preview", this.getClass()));
						showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
						showParameter.setStatus(OperationStatus.VIEW);
						showParameter.setCustomParam("annomap", map);
						showParameter.setCustomParam("attachformid", FormTypeConstants.getFormConstant("announcement", this.getClass()));
						if(parameter.getCustomParam("purtype") != null){
							showParameter.setCustomParam("purtype", parameter.getCustomParam("purtype"));
						}
						getView().showForm(showParameter);
					}else {
						getView().showTipNotification(ResManager.loadKDString("未编制中标公告，不允许查看。","BidDecisionEditUI_4","scm-bid-formplugin"));
					}
				}else if(operType != null && operType.equals("revokedescanno")){
					// Only a RELEASED announcement is reverted. A SAVE status or no announcement
					// gives the not-released tip, and any other status does nothing.
					String billStatus = annocumentService.getBillStatus(pkid, "decision", sectionid);
					if(billStatus != null){
						if(billStatus.equals(BillStatusEnum.SAVE.getVal())){
							getView().showTipNotification(ResManager.loadKDString("未发布中标公告，无需撤销。","BidDecisionEditUI_5","scm-bid-formplugin"));
						}
						if(billStatus.equals(BillStatusEnum.RELEASED.getVal())){
							annocumentService.changeAnnoStatusToA(pkid, "decision", sectionid);
							getView().showSuccessNotification(ResManager.loadKDString("撤销中标公告成功。","BidDecisionEditUI_6","scm-bid-formplugin"));
						}
					}else{
						getView().showTipNotification(ResManager.loadKDString("未发布中标公告，无需撤销。","BidDecisionEditUI_5","scm-bid-formplugin"));
					}	
				}
			}
		}
		//附件回调
		if (null != returnData && "attachment".equals(actionId)) {
			Map<String, Object> map = (Map<String, Object>) returnData;
			String clickFieldName = (String) map.get("type");
			Integer size = (Integer) map.get("size");
			Integer rowIndex = (Integer) map.get("rowIndex");
			this.getModel().setValue(clickFieldName, size, (int)rowIndex);
		}
		// 签约回调
		else if("sign".equals(actionId)){
			// On signSuccess the bill is reloaded from the database, and each section's signstatus
			// is copied into the model by matching section pk. Rows with no pk or no stored match
			// keep their value.
			Object rd = closedCallBackEvent.getReturnData();
			if (rd != null && "signSuccess".equals(rd)) {
				//签约成功
				this.getView().showSuccessNotification(ResManager.loadKDString("签约成功。","BidDecisionEditUI_7","scm-bid-formplugin"));
				// 更新页面子单据标段的签约状态
				Object id = this.getModel().getDataEntity().getPkValue();
				DynamicObject decision = BusinessDataServiceHelper.loadSingle(id, FormTypeConstants.getFormConstant("decision", this.getClass()));
				DynamicObjectCollection decisionSectionCol = decision.getDynamicObjectCollection("bidsection");
				Map<Object, String> signDetail4Section = new HashMap<Object, String>(16);
				for (DynamicObject decisionSection : decisionSectionCol) {
					signDetail4Section.put(decisionSection.getPkValue(), decisionSection.getString("signstatus"));
				}
				// 更新数据
				DynamicObjectCollection doc = this.getModel().getEntryEntity("bidsection");
				for (int i = 0; i < doc.size(); i++) {
					DynamicObject section = doc.get(i);
					Object id4Section = section.getPkValue();
					if (id4Section != null) {
						String signStatus = signDetail4Section.get(id4Section);
						if (signStatus != null) {
							this.getModel().setValue("signstatus", signStatus, i);
						}
					}
				}
			}
		}else if(FormTypeConstants.getFormConstant("selectsection", this.getClass()).equals(actionId)){
			// This handles the result of the multi-section picker opened for notices and letters
			// in beforeDoOperation. noticeOrLetter tells which document to open for the returned
			// sectionId. A picker closed without data returns here.
			Object bidDecisionId = this.getModel().getDataEntity().getPkValue();
			Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
			if (returnDataMap == null) {
				return;
			}
			Object noticeOrLetter = returnDataMap.get("noticeOrLetter");
			Object sectionId = returnDataMap.get("sectionId");
			DynamicObject bidDecision = service.getBidDecisionSingle((Long) bidDecisionId);
			BillShowParameter showParameter = new BillShowParameter();
			String sectionName = "";
			if ("notice".equals(noticeOrLetter.toString())) {
				showParameter.setFormId(FormTypeConstants.getFormConstant("winnotice", this.getClass()));
				DynamicObject bidProject = (DynamicObject) bidDecision.get("bidproject");
				Object noticeId = null;
				boolean issendwinnotice = false;
				DynamicObjectCollection bidSectionDynamicObjectCollection = (DynamicObjectCollection) bidDecision.get("bidsection");
				// Section ids are compared as strings. The matching section supplies its sent flag
				// and its name.
				for (DynamicObject sectionItem : bidSectionDynamicObjectCollection) {
					if (sectionId.toString().equals(sectionItem.get("id").toString())) {
						issendwinnotice = (boolean) sectionItem.get("issendwinnotice");
						sectionName = sectionItem.getString("sectionname");
					}
				}
				// An already sent notice opens read-only; an unsent one opens for editing.
				if (issendwinnotice) {
					showParameter.setStatus(OperationStatus.VIEW);
					showParameter.setCaption(ResManager.loadKDString("查看中标通知书","BidDecisionEditUI_8","scm-bid-formplugin"));
				} else {
					showParameter.setStatus(OperationStatus.EDIT);
					showParameter.setCaption(ResManager.loadKDString("发送中标通知书","BidDecisionEditUI_9","scm-bid-formplugin"));
				}
				if (bidProject != null) {
					QFilter projectFilter = new QFilter("bidproject.id", "=", bidProject.getLong("id"));
					// An existing notice is looked up by both project and decision section id.
					// When none is found the pk stays null, so the form opens without an existing
					// record.
					QFilter decisitionSectionFilter = new QFilter("decisionsectionid", "=" ,Long.parseLong(sectionId.toString()));
					DynamicObject winnotice = QueryServiceHelper.queryOne(FormTypeConstants.getFormConstant("winnotice", this.getClass()), "id", new QFilter[] {projectFilter,decisitionSectionFilter});
					if (winnotice != null) {
						noticeId = winnotice.get("id");
					}
				}
				showParameter.setPkId(noticeId);
			} else if ("letter".equals(noticeOrLetter.toString())) {
				// A letter is only for suppliers not recommended in that section. When there are
				// none, a tip is shown and nothing opens.
				List<DynamicObject> listSuppliers = DynamicTabHelper.listUnRecommendedSuppliers(sectionId, bidDecision);
				if (listSuppliers == null || listSuppliers.size() <= 0) {
					getView().showTipNotification(ResManager.loadKDString("当前标段下的供应商均已中标，不需要发送感谢信。","BidDecisionEditUI_10","scm-bid-formplugin"));
					return;
				}
				showParameter.setFormId(FormTypeConstants.getFormConstant("thanksletter", this.getClass()));
				DynamicObject bidProject = (DynamicObject) bidDecision.get("bidproject");
				Object letterId = null;
				boolean issendthanksletter = false;
				DynamicObjectCollection bidSectionDynamicObjectCollection = (DynamicObjectCollection) bidDecision.get("bidsection");
				for (DynamicObject sectionItem : bidSectionDynamicObjectCollection) {
					if (sectionId.toString().equals(sectionItem.get("id").toString())) {
						issendthanksletter = (boolean) sectionItem.get("issendthanksletter");
						sectionName = sectionItem.getString("sectionname");
					}
				}
				if (issendthanksletter) {
					showParameter.setStatus(OperationStatus.VIEW);
					showParameter.setCaption(ResManager.loadKDString("查看感谢信","BidDecisionEditUI_11","scm-bid-formplugin"));
				} else {
					showParameter.setStatus(OperationStatus.EDIT);
					showParameter.setCaption(ResManager.loadKDString("发送感谢信","BidDecisionEditUI_12","scm-bid-formplugin"));
				}
				if (bidProject != null) {
					QFilter projectFilter = new QFilter("bidproject.id", "=", bidProject.getLong("id"));
					QFilter decisitionSectionFilter = new QFilter("decisionsectionid", "=", Long.parseLong(sectionId.toString()));
					DynamicObject thanksletter = QueryServiceHelper.queryOne(FormTypeConstants.getFormConstant("thanksletter", this.getClass()), "id", new QFilter[] { projectFilter,decisitionSectionFilter });
					if (thanksletter != null) {
						letterId = thanksletter.get("id");
					}
				}
				showParameter.setPkId(letterId);
			}
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			showParameter.setCustomParam("sectionId", sectionId);
			showParameter.setCustomParam("bidDecisionId",bidDecisionId);
			showParameter.setCustomParam("sectionName", sectionName);
			// Opening rights are granted directly, as in the single-section paths of
			// beforeDoOperation.
			showParameter.setHasRight(true);
			getView().showForm(showParameter);
		}
		// The purchase-detail form returns an array whose first element is a map. It holds the
		// section row index, the supplier id, resultList for the back-detail rows and
		// finalResultList keyed for the final-detail rows.
		if(FormTypeConstants.getFormConstant("decision_purdetail", this.getClass()).equals(actionId)
				&& closedCallBackEvent.getReturnData() != null){
			Object[] resultObject = (Object[]) closedCallBackEvent.getReturnData();
			HashMap<String,Object> resultMap = (HashMap<String, Object>) resultObject[0];
			int entryCurrentRowIndex = (int) resultMap.get("entryCurrentRowIndex");
			String supplierid = (String) resultMap.get("supplierid");
			
			ArrayList<Map<String,Object>> resultList = (ArrayList<Map<String, Object>>) resultMap.get("resultList");
			Map<String, Map<String,Object>> finalResultMap = (Map<String, Map<String, Object>>) resultMap.get("finalResultList");
			
			IDataModel model = this.getModel();
			// The section focus is restored first, so the row-indexed setValue calls below act on
			// this section's sub-entry rows.
			model.setEntryCurrentRowIndex("bidsection",entryCurrentRowIndex);

			DynamicObject currencySection = model.getEntryRowEntity("bidsection", entryCurrentRowIndex);
			DynamicObjectCollection parentFinalPurDetails = currencySection.getDynamicObjectCollection("supfinaldetail");
			DynamicObjectCollection parentBackPurDetails = currencySection.getDynamicObjectCollection("supbackdetail");
			DynamicObjectCollection parentPurEntrys = currencySection.getDynamicObjectCollection("supplierentry");
			//声明总额
			BigDecimal tenderprice = new BigDecimal(0);//中标价款
			// The plain-named totals collect the bid values from back-detail rows. The l-prefixed
			// totals collect the final values from final-detail rows. Both take only rows of the
			// returned supplier.
			BigDecimal taxrate = new BigDecimal(0);//税率
			BigDecimal pricevat = new BigDecimal(0);//增值税
			BigDecimal exceptvat = new BigDecimal(0);//去税金额
			BigDecimal supplierRateSum = new BigDecimal(0);
			BigDecimal supplierRateCount = new BigDecimal(0);
			BigDecimal ltenderprice = new BigDecimal(0);//中标价款
			BigDecimal ltaxrate = new BigDecimal(0);//税率
			BigDecimal lpricevat = new BigDecimal(0);//增值税
			BigDecimal lexceptvat = new BigDecimal(0);//去税金额
			BigDecimal lsupplierRateSum = new BigDecimal(0);
			BigDecimal lsupplierRateCount = new BigDecimal(0);
			
			String appId = this.getModel().getDataEntityType().getAppId();
			
			int l = parentBackPurDetails.size();
			for (int i = 0; i < l; i++) {
			DynamicObject parentBackPurDetail = parentBackPurDetails.get(i);
			// Missing parent values are compared as empty strings. The resource item takes part in
			// the match only for app rebm.
			final String parentSupplierid = parentBackPurDetail.getDynamicObject("pursupplier").getString("id");
				String ppurentrycontent = parentBackPurDetail.getString("purentrycontent") == null ? "" : parentBackPurDetail.getString("purentrycontent");
				String ppurentryprojectid = parentBackPurDetail.getDynamicObject("purentryproject") == null ? "" : parentBackPurDetail.getDynamicObject("purentryproject").getString("id");
				String pmaterialid = parentBackPurDetail.getDynamicObject("materialid") == null ? "" : parentBackPurDetail.getDynamicObject("materialid").getString("id");
				String pmaterialdes = parentBackPurDetail.getString("materialdes") == null ? "" : parentBackPurDetail.getString("materialdes");//描述都有可能为空
				String presourceitem = "";
				if("rebm".equals(appId))
					presourceitem = parentBackPurDetail.getDynamicObject("resourceitem") == null ? "" : parentBackPurDetail.getDynamicObject("resourceitem").getString("id");
			
	            // The returned supplier's back-detail rows are matched to result rows on content,
	            // project id, material id, description and resource item. Each match overwrites
	            // the price, tax and quantity fields of row i and adds its amounts to the totals.
	            if(StringUtils.equals(supplierid, parentSupplierid)) {
	            	int ll = resultList.size();
					for (int ii = 0; ii < ll; ii++) {
						Map<String,Object> resultDetailMap = resultList.get(ii);
						String purentrycontent = (String) resultDetailMap.get("purentrycontent");
						String purentryprojectid = (String) resultDetailMap.get("purentryprojectid");
						String materialid = (String) resultDetailMap.get("materialid");
						String materialdes = (String) resultDetailMap.get("materialdes");
						String resourceitem = resultDetailMap.get("resourceitem") == null ? "" : resultDetailMap.get("resourceitem").toString();
						
						//比对的字段都相同时，设置值
						if(StringUtils.equals(ppurentrycontent, purentrycontent)
								&& StringUtils.equals(ppurentryprojectid, purentryprojectid)
								&& StringUtils.equals(pmaterialid, materialid)
								&& StringUtils.equals(pmaterialdes, materialdes)
								&& StringUtils.equals(presourceitem, resourceitem)) {
							model.setValue("inclutaxprice", resultDetailMap.get("inclutaxprice"), i);
							model.setValue("inclutaxamount", resultDetailMap.get("inclutaxamount"), i);
							model.setValue("bd_taxrate", resultDetailMap.get("bd_taxrate"), i);
							model.setValue("taxrate", resultDetailMap.get("taxrate"), i);
							model.setValue("taxamount", resultDetailMap.get("taxamount"), i);
							model.setValue("excepttaxamount", resultDetailMap.get("excepttaxamount"), i);
							model.setValue("qty", resultDetailMap.get("qty"), i);
							model.setValue("costrate", resultDetailMap.get("costrate"), i);
							
							// tenderprice sums tax-inclusive amounts, pricevat sums tax amounts,
							// exceptvat sums tax-exclusive amounts and supplierRateSum sums cost
							// rates. Each value is parsed from its text form.
							tenderprice = tenderprice.add(new BigDecimal(resultDetailMap.get("inclutaxamount")+""));
							pricevat = pricevat.add(new BigDecimal(resultDetailMap.get("taxamount")+""));
							exceptvat = exceptvat.add(new BigDecimal(resultDetailMap.get("excepttaxamount")+""));
							supplierRateSum = supplierRateSum.add(new BigDecimal(resultDetailMap.get("costrate") +""));
							supplierRateCount = supplierRateCount.add(new BigDecimal(1));	
						}
					}
	            }	
			}
			if (parentPurEntrys != null && parentPurEntrys.size() > 0) {
				int l1 = parentPurEntrys.size();
				for (int i = 0; i < l1; i++) {
					DynamicObject parentPurEntry = parentPurEntrys.get(i);
					if (StringUtils.equals(supplierid, parentPurEntry.getDynamicObject("supplier").getString("id"))) {
						// With a single result row, the supplier's tender tax rate is that row's
						// rate as returned. With several rows it is the weighted rate pricevat
						// divided by exceptvat, to four places, times 100. For example, tax 26 on
						// a tax-exclusive 200 gives 0.1300 and a rate of 13.0000. With several
						// rows and a zero exceptvat, the rate is left as it was.
						if(resultList.size() == 1) {
							Map<String,Object> resultDetailMap = resultList.get(0);
							model.setValue("tendertaxrate", resultDetailMap.get("taxrate"), i);
						//去税金额为 0时不计算税率，避免除零
						}else if(exceptvat.compareTo(new BigDecimal(0)) !=0){
							//计算加权后税率（加权后增值税额/加权后去税金额）
							taxrate = pricevat.divide(exceptvat, 4, BigDecimal.ROUND_HALF_UP);
							model.setValue("tendertaxrate", taxrate.multiply(new BigDecimal("100")), i);
						}
						model.setValue("tendervat", pricevat, i);
						model.setValue("tenderexceptvat", exceptvat, i);
						model.setValue("tenderprice", tenderprice, i);
						// rate receives the sum of the matched rows' cost rates.
						model.setValue("rate", supplierRateSum, i);
					}
				}
				
			}
			int l1 = parentFinalPurDetails.size();//计算中标供应商（最终推荐投标供应商）相关的金额值 
			for (int i = 0; i < l1; i++) {//最终推荐投标供应商分录 
				DynamicObject parentFinalPurDetail = parentFinalPurDetails.get(i);//中标供应商分录
				String parentSupplierid = parentFinalPurDetail.getDynamicObject("lpursupplier").getString("id");//中标供应商id
				String ppurentrycontent = parentFinalPurDetail.getString("lpurentrycontent") == null ? "" : parentFinalPurDetail.getString("lpurentrycontent");//投标分录 
				String ppurentryprojectid = parentFinalPurDetail.getDynamicObject("lpurentryproject") == null ? "" : parentFinalPurDetail.getDynamicObject("lpurentryproject").getString("id");//投标产品分类(采购品类)
				String pmaterialid = parentFinalPurDetail.getDynamicObject("lmaterialid") == null ? "" : parentFinalPurDetail.getDynamicObject("lmaterialid").getString("id");//物料
				String pmaterialdes = parentFinalPurDetail.getString("lmaterialdes") == null ? "" : parentFinalPurDetail.getString("lmaterialdes");//描述都有可能为空
				String presourceitem = "";
				if("rebm".equals(appId))
					presourceitem = parentFinalPurDetail.getDynamicObject("lresourceitem") == null ? "" : parentFinalPurDetail.getDynamicObject("lresourceitem").getString("id");
	            // The key joins supplier, content, project id, material id, description and
	            // resource item with no separators. It must match the keys of finalResultList
	            // exactly.
	            String key = parentSupplierid+ppurentrycontent + ppurentryprojectid + pmaterialid + pmaterialdes + presourceitem;//包含【最终推荐投标供应商、投标分录、投标产品分类、物料、描述、资源项】的key
	            if(StringUtils.equals(supplierid, parentSupplierid)) {//supplierid中标供应商的ID，parentSupplierid最终推荐投标供应商id
	            	Map<String,Object> dataMap = finalResultMap.get(key);
	            	// A final row missing from the result map is flagged isdelinsonpage on the
	            	// entity directly rather than removed.
	            	if(dataMap == null){
						parentFinalPurDetail.set("isdelinsonpage", Boolean.TRUE);
					}else{
		            	model.setValue("linclutaxprice", dataMap.get("linclutaxprice"), i);
		            	model.setValue("linclutaxamount", dataMap.get("linclutaxamount"), i);
		            	model.setValue("lbd_taxrate", dataMap.get("lbd_taxrate"), i);
		            	model.setValue("ltaxrate", dataMap.get("ltaxrate"), i);
		            	model.setValue("ltaxamount", dataMap.get("ltaxamount"), i);
		            	model.setValue("lqty", dataMap.get("lqty"), i);
		            	model.setValue("lexcepttaxamount", dataMap.get("lexcepttaxamount"), i);
		            	model.setValue("lcostrate", dataMap.get("lcostrate"), i);
		            	
		            	ltenderprice = ltenderprice.add(new BigDecimal(dataMap.get("linclutaxamount")+""));
						lpricevat = lpricevat.add(new BigDecimal(dataMap.get("ltaxamount")+""));
						lexceptvat = lexceptvat.add(new BigDecimal(dataMap.get("lexcepttaxamount")+""));
						lsupplierRateSum = lsupplierRateSum.add(new BigDecimal(dataMap.get("lcostrate") +""));
						lsupplierRateCount = lsupplierRateCount.add(new BigDecimal(1));
	            	}
	            }	
			}
			// The supplier rows of the current section are read from the model again before the
			// final totals are written.
			parentPurEntrys = this.getModel().getEntryRowEntity("bidsection", entryCurrentRowIndex).getDynamicObjectCollection("supplierentry");
			if (parentPurEntrys != null && parentPurEntrys.size() > 0) {
				int l2 = parentPurEntrys.size();
				for (int i = 0; i < l2; i++) {
					DynamicObject parentPurEntry = parentPurEntrys.get(i);
					if (StringUtils.equals(supplierid, parentPurEntry.getDynamicObject("supplier").getString("id"))) {
						// The final tax rate is lpricevat divided by lexceptvat to four places, or
						// zero when lexceptvat is zero, stored times 100; 13 over 100 gives 0.1300
						// and 13.0000. These fields are set on the row object directly, so no
						// propertyChanged event fires for them.
						ltaxrate=lexceptvat.compareTo(BigDecimal.ZERO ) == 0 ? BigDecimal.ZERO :lpricevat.divide(lexceptvat, 4, BigDecimal.ROUND_HALF_UP );
						parentPurEntry.set("finaltaxrate", ltaxrate.multiply(new BigDecimal("100")));
						parentPurEntry.set("finalvat", lpricevat);
						parentPurEntry.set("finalexceptvat", lexceptvat);
						parentPurEntry.set("finalprice", ltenderprice);
						parentPurEntry.set("finalrate", lsupplierRateSum);
						getView().updateView("supplierentry");
						// 按评标定标办法重新计算供应商排名
						DynamicObject evaluatedecideway = model.getDataEntity(true).getDynamicObject("evaluatedecideway");
						// Reranking needs a decide way on the bill. The name 合理低价法 ranks by price
						// and any other name ranks by score. sumAmount then refreshes the totals,
						// and the method returns at the first matching supplier row.
						String evaname = evaluatedecideway.getString("name");
						if (evaname.equals(ResManager.loadKDString("合理低价法","BidDecisionEditUI_38","scm-bid-formplugin"))) {
							rangeSupplierEntry();
						} else {
							rangeSupplierEntryByScore();
						}
						sumAmount();
						return;
					}
				}
			}
		}
	}

    /**
     * Checks and redirects operations before they run. It stops any operation on a bill that no
     * longer exists and blocks save and submit while supplier elimination bills are unprocessed.
     * It asks once for confirmation on save and submit and checks announcement permissions. It
     * also handles viewing the evaluation, audit, unaudit, notice, thanks-letter, submit and
     * unsubmit.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        super.beforeDoOperation(beforeDoOperationEventArgs);
        RequestContext requestContext = RequestContext.get();
        Lang lang = requestContext.getLang();
        FormOperate operate = (FormOperate) beforeDoOperationEventArgs.getSource();
        // Every operation started from this form carries the option variable form=edit.
        operate.getOption().setVariableValue("form", "edit");
        String operateKey = operate.getOperateKey();
        // 校验是否存在id，防止单据已删除，再次提交
        Object bidDecisionId = this.getModel().getDataEntity().getPkValue();
        // The id is queried again so an operation on a bill deleted elsewhere is cancelled. For
        // close the view simply closes. Otherwise a tip is shown and the data is marked unchanged,
        // so closing does not prompt to save.
        QFilter myFilter = new QFilter("id", "=", bidDecisionId);
        DynamicObject exitDecision = QueryServiceHelper.queryOne("bid_decision", "id", new QFilter[] {myFilter});
        if (null == exitDecision) {
            beforeDoOperationEventArgs.setCancel(true);
            if ("close".equals(operateKey)) {
                this.getView().close();
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("数据已经过期，请关闭页面重新操作。", "BidDecisionEditUI_13", "scm-bid-formplugin",
                    new Object[0]));
                this.getModel().setDataChanged(false);
            }
            return;
        }
        // A fresh copy from the database supplies the project and the org. The org must be set,
        // because its pk is unboxed into orgId.
        DynamicObject bidDecision =
            BusinessDataServiceHelper.loadSingle(bidDecisionId, FormTypeConstants.getFormConstant("decision", getClass()));
        DynamicObject bidProject = bidDecision.getDynamicObject("bidproject");
        DynamicObject org = bidDecision.getDynamicObject("org");
        Long orgId = (Long) org.getPkValue();
        String appId = this.getView().getFormShowParameter().getServiceAppId();
        // 存在未处理的供应商淘汰单时，禁止提交与保存
        if (StringUtils.equals(operate.getOperateKey(), "submit") || StringUtils.equals(operate.getOperateKey(), "save")) {
            // The prefix before the first underscore of the bill's form id, such as bid for
            // bid_decision, tells the elimination check which application's bills to search.
            boolean exsitInval = SupplierInvalUtil.checkExsitUnAuditSuppleirInvalBill(bidProject, this.getBillId().split("_")[0]);
            if (exsitInval) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("存在未处理的供应商淘汰单，请处理完成后再进行此操作", "BidDecisionEditUI_27", "scm-bid-formplugin", new Object[0]));
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
        }
        if ("save".equals(operateKey)) {
            RefObject<String> afterConfirm = new RefObject<String>();
            // On the first save click there is no afterconfirm variable, so the amount checks run.
            // If they produce tips, the save is cancelled and a confirm box is shown. A Yes in
            // confirmCallBack invokes save again with afterconfirm set, which skips this block.
            if (operate.getOption().tryGetVariableValue("afterconfirm", afterConfirm) == false) {
                // 校验采购分录，有提示时弹框确认
                Set<String> confirmTips =  checkPurEntryData();
                if(confirmTips !=null && confirmTips.size() >0) {
                    String[] tips = confirmTips.toArray(new String[0]);
                    beforeDoOperationEventArgs.setCancel(true);
                    StringBuilder s = new StringBuilder();
                    // A single tip is shown as it is. Several tips are numbered, such as 1、A and
                    // 2、B, each on its own line, before the save question.
                    if(confirmTips.size() == 1){
                        s.append(tips[0]);
                    }else{
                        int i = 0;
                        for (String confirmTip : confirmTips) {
                            String value = ++i + "、" +confirmTip+ "\r\n";
                            s.append(value);
                        }
                    }
                    s.append(ResManager.loadKDString("是否保存？", "BidDecisionEditUI_36", "scm-bid-formplugin", new Object[0]));
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(operateKey, this);
                    this.getView().showConfirm(s.toString(), MessageBoxOptions.OKCancel, confirmCallBackListener);
                }
            }
            // This is set on the current operation's option after the checks, whether or not a
            // confirm box was shown.
            operate.getOption().setVariableValue("afterconfirm", "true");
        }
        /*
         发布中标公告、查看中标公告、撤销中标公告按钮，首先判断是否有权限。
        */
        if (StringUtils.equals(operateKey, "releasedescacco")) {
            // Each announcement button needs its own permission item for the bill's org, app and
            // form. Without it the operation is cancelled with an error. The announcement forms
            // themselves open in afterDoOperation.
            boolean hasPermission =
                PermissionHepler.checkPermission("QXX0117", orgId, appId,
                    FormTypeConstants.getFormConstant("decision", getClass()));
            if (!hasPermission) {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("没有发布中标公告的权限。", "BidDecisionEditUI_14", "scm-bid-formplugin", new Object[0]));
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
        } else if (StringUtils.equals(operateKey, "checkdescacco")) {
            boolean hasPermission =
                PermissionHepler.checkPermission("QXX0118", orgId, appId,
                    FormTypeConstants.getFormConstant("decision", getClass()));
            if (!hasPermission) {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("没有查看中标公告的权限。", "BidDecisionEditUI_15", "scm-bid-formplugin", new Object[0]));
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
        } else if (StringUtils.equals(operateKey, "revokedescacco")) {
            boolean hasPermission =
                PermissionHepler.checkPermission("QXX0119", orgId, appId,
                    FormTypeConstants.getFormConstant("decision", getClass()));
            if (!hasPermission) {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("没有撤销中标公告的权限。", "BidDecisionEditUI_16", "scm-bid-formplugin", new Object[0]));
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
        }
        // Viewing the evaluation never runs as an operation. It opens the project's most recently
        // audited evaluation bill (status C, newest auditdate first) read-only, or shows a tip
        // when there is none, and the operation is always cancelled.
        if (StringUtils.equals(operateKey, "viewbidevaluationmsg")) {
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId(FormTypeConstants.getFormConstant("bidevaluation", getClass()));
            DynamicObject project = (DynamicObject) this.getModel().getValue("bidproject");
            if (project != null) {
                // 取该立项最近审核的评标单
                DynamicObject[] bidEvaluations = BusinessDataServiceHelper.load("bid_bidevaluation", "id,auditdate",
                    new QFilter[] {new QFilter("bidproject.id", "=", project.getPkValue()), new QFilter("billstatus", "=", "C")},
                    "auditdate desc");
                if (bidEvaluations != null && bidEvaluations.length > 0) {
                    showParameter.setPkId(bidEvaluations[0].getPkValue());
                    showParameter.setStatus(OperationStatus.VIEW);
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setCustomParam("viewSource", FormTypeConstants.getFormConstant("decision", getClass()));
                    this.getView().showForm(showParameter);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("当前数据不存在评标信息，无法查看。", "BidDecisionEditUI_17",
                        "scm-bid-formplugin", new Object[0]));
                }
            } else {
                this.getView().showTipNotification(
                    ResManager.loadKDString("当前数据不存在评标信息，无法查看。", "BidDecisionEditUI_17", "scm-bid-formplugin", new Object[0]));
            }
            beforeDoOperationEventArgs.setCancel(true);
        } else if (StringUtils.equals(operateKey, "audit")) {
            // Audit is cancelled without a message unless the stored status is AUDITING or SUBMIT.
            Long id = (Long) this.getModel().getValue("id");
            DynamicObject data = service.getBidDecisionSingle(id);
            String status = data.getString("billstatus");
            if (!StringUtils.equals(status, BillStatusEnum.AUDITING.getVal()) && !StringUtils.equals(status, BillStatusEnum.SUBMIT.getVal())) {
                beforeDoOperationEventArgs.setCancel(true);
            }
        } else if (StringUtils.equals(operateKey, "unaudit")) {
            // 反审核的时候，判断对应标段的公告单据是否已经发布，若已发布，也就是状态为“已发布”，不允许反审核。
            Object pkValue = this.getModel().getDataEntity().getPkValue();// 当前单据ID
            // Unaudit is refused first if any section's decision announcement is RELEASED, then if
            // a win notice or thanks letter exists for the project. When neither exists, both are
            // deleted by project id here, before the unaudit operation itself runs.
            Object pkid = annocumentService.getProjectPKId(pkValue);// 获取立项ID
            Map<String, Object> pidAndSecColMap = annocumentService.getPidAndSecCol(pkValue);
            if (pidAndSecColMap != null) {
                List<Map<String, Object>> sectionList = (List<Map<String, Object>>) pidAndSecColMap.get("sectionList");// 获取所有的标段ID
                for (int i = 0; i < sectionList.size(); i++) {
                    // 获取对应标段的中标公告状态
                    String billStatus = annocumentService.getBillStatus(pkid, "decision", sectionList.get(i).get("sectionPkid"));
                    if (billStatus != null && billStatus.equals(BillStatusEnum.RELEASED.getVal())) {
                        beforeDoOperationEventArgs.setCancel(true);
                        this.getView().showTipNotification(ResManager.loadKDString("该立项已发布中标公告，不允许反审核。", "BidDecisionEditUI_19",
                            "scm-bid-formplugin", new Object[0]));
                        return;
                    }
                }
            }


            // 获取立项ID
            Object bidProjectId = service.getBidProjectId(Long.parseLong(pkValue.toString()));
            Long projectId = Long.parseLong(bidProjectId.toString());
            DynamicObject winNotice = winNoticeService.getWinNoticeByProjectId(projectId, "id");
            DynamicObject thanksLetter = thanksLetterService.getThanksLetterByProjectId(projectId, "id");
            if (winNotice != null && thanksLetter != null) {
                beforeDoOperationEventArgs.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("已发送中标通知书和感谢信，不允许反审核。", "BidDecisionEditUI_20",
                    "scm-bid-formplugin", new Object[0]));
                return;
            } else if (winNotice != null) {
                beforeDoOperationEventArgs.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("已发送中标通知书，不允许反审核。", "BidDecisionEditUI_21", "scm-bid-formplugin",
                    new Object[0]));
                return;
            } else if (thanksLetter != null) {
                beforeDoOperationEventArgs.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("已发送感谢信，不允许反审核。", "BidDecisionEditUI_22", "scm-bid-formplugin",
                    new Object[0]));
                return;
            } else {
                winNoticeService.deleteWinNoticeByProjectId(projectId);
                thanksLetterService.deleteThanksLetterByProjectId(projectId);
            }
            // After these checks the comment links switch back to the edit label. zh_CN and zh_TW
            // get the localized text; other languages get the literal Edit.
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // 获取标段集合
            DynamicObjectCollection bidSectionCollection = dataEntity.getDynamicObjectCollection("bidsection");
            for (int i = 0; i < bidSectionCollection.size(); i++) {
                // 获取供应商分录集合
                DynamicObjectCollection supplierCollection = bidSectionCollection.get(i).getDynamicObjectCollection("supplierentry");
                for (DynamicObject supplier : supplierCollection) {
                    // 修改评审意见详情显示
                    if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
                        supplier.set("commentdetail", ResManager.loadKDString("编辑", "BidDecisionEditUI_0", "scm-bid-formplugin", new Object[0]));
                    } else {
                        supplier.set("commentdetail", "Edit");
                    }
                }
            }
            this.getView().updateView("supplierentry");
        } else if (StringUtils.equals(operateKey, "winnotice")) {// 发送中标通知书
            // Notices can be sent only when the stored status is AUDITED, S or R.
            Long id = (Long) this.getModel().getValue("id");
            DynamicObject data = service.getBidDecisionSingle(id);
            if (!(BillStatusEnum.AUDITED.getVal().equals(data.getString("billstatus"))) && !"S".equals(data.getString("billstatus")) && !"R".equals(data.getString("billstatus"))) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("仅支持对已审核的数据发布中标通知书。", "BidDecisionEditUI_23", "scm-bid-formplugin", new Object[0]));
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
            // 获取标段集合数据
            DynamicObjectCollection sectionColl = (DynamicObjectCollection) bidDecision.get("bidsection");
            int count = this.getModel().getEntryRowCount("bidsection");
            // With more than one section, a modal picker chooses the section, and closedCallBack
            // opens the notice under the selectsection action. With one section the notice opens
            // directly.
            if (count > 1) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId(FormTypeConstants.getFormConstant("selectsectionlist", getClass()));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.setCustomParam("sectionCollection", sectionColl);
                showParameter.setCustomParam("bidDecisionId", bidDecisionId);
                showParameter.setCustomParam("noticeOrLetter", "notice");
                CloseCallBack closeCallBack = new CloseCallBack(this, FormTypeConstants.getFormConstant("selectsection", getClass()));
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
            } else {
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId(FormTypeConstants.getFormConstant("winnotice", getClass()));
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // 获取单条标段数据
                DynamicObject sectionDynamicObject = sectionColl.get(0);
                showParameter.setCustomParam("sectionId", sectionDynamicObject.get("id"));
                showParameter.setCustomParam("bidDecisionId", bidDecisionId);
                showParameter.setCustomParam("sectionName", ResManager.loadKDString("标段一", "BidDecisionEditUI_29", "scm-bid-formplugin", new Object[0]));
                Object noticeId = null;
                if (bidProject != null) {
                    // In the single-section path the existing notice is found by project only, and
                    // the section name is the fixed localized text 标段一.
                    QFilter qFilter = new QFilter("bidproject.id", "=", bidProject.getLong("id"));
                    DynamicObject winnotice = QueryServiceHelper.queryOne(FormTypeConstants.getFormConstant("winnotice", getClass()), "id",
                        new QFilter[] {qFilter});
                    if (winnotice != null) {
                        noticeId = winnotice.get("id");
                    }
                }
                showParameter.setPkId(noticeId);
                showParameter.setHasRight(true);// 直接赋予打开单据的权限
                boolean issendwinnotice = (boolean) sectionDynamicObject.get("issendwinnotice");
                if (issendwinnotice) {
                    showParameter.setStatus(OperationStatus.VIEW);
                    showParameter.setCaption(ResManager.loadKDString("查看中标通知书", "BidDecisionEditUI_8", "scm-bid-formplugin", new Object[0]));
                } else {
                    showParameter.setStatus(OperationStatus.EDIT);
                    showParameter.setCaption(ResManager.loadKDString("发送中标通知书", "BidDecisionEditUI_9", "scm-bid-formplugin", new Object[0]));
                }
                this.getView().showForm(showParameter);
            }
        } else if (StringUtils.equals(operateKey, "thanksletter")) {// 发送感谢信
            // Thanks letters follow the same status rule, picker and single-section path as
            // notices. They also require the section to have unrecommended suppliers.
            Long id = (Long) this.getModel().getValue("id");
            DynamicObject data = service.getBidDecisionSingle(id);
            if (!(BillStatusEnum.AUDITED.getVal().equals(data.getString("billstatus"))) && !"S".equals(data.getString("billstatus")) && !"R".equals(data.getString("billstatus"))) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("仅支持对已审核的数据发布感谢信。", "BidDecisionEditUI_24", "scm-bid-formplugin", new Object[0]));
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
            // 获取标段集合数据
            DynamicObjectCollection sectionCollection = (DynamicObjectCollection) bidDecision.get("bidsection");
            int count = this.getModel().getEntryRowCount("bidsection");
            if (count > 1) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId(FormTypeConstants.getFormConstant("selectsectionlist", getClass()));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.setCustomParam("sectionCollection", sectionCollection);
                showParameter.setCustomParam("bidDecisionId", bidDecisionId);
                showParameter.setCustomParam("noticeOrLetter", "letter");
                CloseCallBack closeCallBack = new CloseCallBack(this, FormTypeConstants.getFormConstant("selectsection", getClass()));
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
            } else {
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId(FormTypeConstants.getFormConstant("thanksletter", getClass()));
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // 获取单条标段数据
                DynamicObject section = sectionCollection.get(0);
                Object sectionId = section.get("id");

                // 当前标段没有未推荐的供应商时，即供应商均已中标，不需要发送感谢信
                List<DynamicObject> listSuppliers = DynamicTabHelper.listUnRecommendedSuppliers(sectionId, bidDecision);
                if (listSuppliers == null || listSuppliers.size() <= 0) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("当前标段下的供应商均已中标，不需要发送感谢信。", "BidDecisionEditUI_10",
                            "scm-bid-formplugin", new Object[0]));
                    beforeDoOperationEventArgs.setCancel(true);
                    return;
                }

                showParameter.setCustomParam("sectionId", sectionId);
                showParameter.setCustomParam("bidDecisionId", bidDecisionId);
                showParameter.setCustomParam("sectionName", ResManager.loadKDString("标段一", "BidDecisionEditUI_29", "scm-bid-formplugin", new Object[0]));
                Object letterId = null;
                if (bidProject != null) {
                    QFilter qFilter =
                        new QFilter("bidproject.id", "=", bidProject.getLong("id"));
                    DynamicObject thanksletter = QueryServiceHelper.queryOne(FormTypeConstants.getFormConstant("thanksletter", getClass()),
                        "id", new QFilter[] {qFilter});
                    if (thanksletter != null) {
                        letterId = thanksletter.get("id");
                    }
                }
                showParameter.setPkId(letterId);
                boolean issendthanksletter = (boolean) section.get("issendthanksletter");
                if (issendthanksletter) {
                    showParameter.setStatus(OperationStatus.VIEW);
                    showParameter.setCaption(ResManager.loadKDString("查看感谢信", "BidDecisionEditUI_11", "scm-bid-formplugin", new Object[0]));
                } else {
                    showParameter.setStatus(OperationStatus.EDIT);
                    showParameter.setCaption(ResManager.loadKDString("发送感谢信", "BidDecisionEditUI_12", "scm-bid-formplugin", new Object[0]));
                }
                this.getView().showForm(showParameter);
            }
        } else if (StringUtils.equals(operateKey, "submit")) {
            // On the first submit click, supplier rows are scanned for missing bid files or empty
            // prices. Rate bidding checks finalrate and rate; other projects check the two
            // tax-exclusive prices. The technical file is required only when the project doctype
            // is MULTI. Any finding, or any amount tip, cancels the submit and shows a confirm box
            // whose Yes invokes submit again with afterconfirm set.
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            RefObject<String> afterConfirm = new RefObject<String>();
            boolean isratebidding = (boolean) bidProject.get("isratebidding");
            String docType = bidProject.getString("doctype"); // 项目的文件类型
            if (operate.getOption().tryGetVariableValue("afterconfirm", afterConfirm) == false) {
                // 获取标段集合
                DynamicObjectCollection sections = dataEntity.getDynamicObjectCollection("bidsection");
                boolean flag = false;
                if (sections != null && !sections.isEmpty()) {
                    for (DynamicObject section : sections) {
                        DynamicObjectCollection supEntries = section.getDynamicObjectCollection("supplierentry");
                        for (DynamicObject supplier : supEntries) {
                            int techfile_new = supplier.getDynamicObjectCollection("techfile_new").size();
                            int commfile_new = supplier.getDynamicObjectCollection("commfile_new").size();
                            if (isratebidding) { // 费率招标
                                BigDecimal finalRate = supplier.getBigDecimal("finalrate");
                                BigDecimal rate = supplier.getBigDecimal("rate");
                                // “商务标”为空、“最终费率”为空、“费率”为0，或“技术标”（仅当项目文件类型为“多信封”时）为空时需确认
                                if (finalRate == null || rate.compareTo(BigDecimal.ZERO) == 0
                                    || (techfile_new == 0 && BidOpenTypeEnum.MULTI.getValue().equals(docType)) || commfile_new == 0) {
                                    flag = true;
                                    // break leaves only the supplier loop; flag stays true and the
                                    // remaining sections are still scanned.
                                    break;
                                }

                            } else { // 非费率招标
                                BigDecimal tenderexceptvat = supplier.getBigDecimal("tenderexceptvat");
                                BigDecimal finalexceptvat = supplier.getBigDecimal("finalexceptvat");
                                // “商务标”为空、“不含税投标报价”或“不含税最终报价”为空或0，
                                // 或“技术标”（仅当项目文件类型为“多信封”时）为空时需确认
                                if (tenderexceptvat == null || finalexceptvat == null || commfile_new == 0
                                    || finalexceptvat.compareTo(BigDecimal.ZERO) == 0
                                    || tenderexceptvat.compareTo(BigDecimal.ZERO) == 0
                                    || (techfile_new == 0 && BidOpenTypeEnum.MULTI.getValue().equals(docType))) {
                                    flag = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                // 存在未上传标书或报价为0的分录时弹窗确认
                if (flag) {
                    beforeDoOperationEventArgs.setCancel(true);
                    // 校验采购申请
                    Set<String> confirmTips = checkPurEntryData();
                    // Amount tips are numbered first, and the file-or-price question takes the
                    // next number. Two tips give 1、A and 2、B, then 3、 before the question. With no
                    // tips the question is not numbered.
                    StringBuilder s = new StringBuilder();
                    int i = 0;
                    // 如果返回不为空 把返回的文本放到提示中
                    if (confirmTips != null && confirmTips.size() > 0) {
                        for (String confirmTip : confirmTips) {
                            String value =  ++i + "、" + confirmTip + "\r\n";
                            s.append(value);
                        }
                    }
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("submit", this);
                    if (isratebidding) {
                        if (!s.toString().isEmpty()) {
                            String value =  ++i + "、";
                            s.append(value);
                        }
                        // 供应商分录
                        s.append(ResManager.loadKDString("存在未上传标书或“费率”为0的分录，请确认是否提交？", "BidDecisionEditUI_25",
                            "scm-bid-formplugin", new Object[0]));
                        this.getView().showConfirm(s.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                    } else {
                        // 供应商分录
                        if (!s.toString().isEmpty()) {
                            String value =  ++i + "、";
                            s.append(value);
                        }
                        s.append(ResManager.loadKDString("存在未上传标书或“报价”为0的分录，请确认是否提交？", "BidDecisionEditUI_26",
                            "scm-bid-formplugin", new Object[0]));
                        this.getView().showConfirm(s.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                    }
                } else {
                    // Without file or price findings, only amount tips open the confirm box. A
                    // single tip is followed by the submit question and a line break; several tips
                    // are numbered.
                    Set<String> confirmTips =  checkPurEntryData();
                    if(confirmTips !=null && confirmTips.size() >0) {
                        // 将Set变数组
                        String[] tips = confirmTips.toArray(new String[0]);
                        StringBuilder s = new StringBuilder();
                        beforeDoOperationEventArgs.setCancel(true);
                        if(confirmTips.size() == 1){
                            s.append(tips[0]);
                            s.append(ResManager.loadKDString("是否提交?", "BidDecisionEditUI_37", "scm-bid-formplugin", new Object[0]));
                            s.append("\r\n");
                        }else{
                            int i = 0;
                            for (String confirmTip : confirmTips) {
                                String value = ++i + "、" + confirmTip + "\r\n";
                                s.append(value);
                            }
                            s.append(ResManager.loadKDString("是否提交?", "BidDecisionEditUI_37", "scm-bid-formplugin", new Object[0]));
                        }
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("submit", this);
                        this.getView().showConfirm(s.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                    }
                }
            }
            operate.getOption().setVariableValue("afterconfirm", "true");
        } else if (StringUtils.equals(operateKey, "unsubmit")) {
            // Unsubmit switches every comment link back to the edit label, with the same language
            // rule as unaudit.
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // 获取标段集合
            DynamicObjectCollection bidSectionCollection = dataEntity.getDynamicObjectCollection("bidsection");
            for (int i = 0; i < bidSectionCollection.size(); i++) {
                // 获取供应商分录集合
                DynamicObjectCollection supplierCollection = bidSectionCollection.get(i).getDynamicObjectCollection("supplierentry");
                for (DynamicObject supplier : supplierCollection) {
                    // 修改评审意见详情显示
                    if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
                        supplier.set("commentdetail", ResManager.loadKDString("编辑", "BidDecisionEditUI_0", "scm-bid-formplugin", new Object[0]));
                    } else {
                        supplier.set("commentdetail", "Edit");
                    }
                }
            }
            this.getView().updateView("supplierentry");
        }
    }

    /**
     * 校验推荐供应商的定标金额是否超过采购控制金额、标底最终金额
     */
    protected Set<String> checkPurEntryData() {
        // Returns tips for goods lines where the recommended suppliers' summed final tax-inclusive
        // amount exceeds the positive control amount, the positive final audit amount, or both.
        // Those reference amounts come from getAllBotAmountMap. Amounts are summed per section
        // over the final-detail rows of recommended suppliers, keyed by section name, content,
        // project pk and material pk. Because the result is a Set, identical tips merge and their
        // order is not kept.
        Set<String> list = new HashSet<>(16);
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection bidsection = dataEntity.getDynamicObjectCollection("bidsection");
        Map<Object, BigDecimal> amountMap = new HashMap<>();
        for (DynamicObject section : bidsection) {
            Set<Long> recommendSup = new HashSet<>(16);
            String sectionName = section.getString("sectionname");
            Map<String, Map<String, BigDecimal>> allBotAmountMap = getAllBotAmountMap();
            Map<String, BigDecimal> controlAmountList = allBotAmountMap.get("control" + sectionName);
            Map<String, BigDecimal> finalAmountList = allBotAmountMap.get("final" + sectionName);
            // When a section has neither control nor final amounts, the method returns null at
            // once; callers treat null like no tips.
            if (null == controlAmountList && null == finalAmountList) {
                return null;
            }
            BigDecimal finalAmount = BigDecimal.ZERO;
            amountMap.clear();
            //记录推荐供应商及其定标价格
            DynamicObjectCollection supplierentry = section.getDynamicObjectCollection("supplierentry");
            for (int i = 0; i < supplierentry.size(); i++) {
                DynamicObject entry = supplierentry.get(i);
                boolean isrecommended = entry.getBoolean("isrecommended");
                if (isrecommended) {
                    //供应商id
                    Long supplierId = entry.getDynamicObject("supplier").getLong("id");
                    recommendSup.add(supplierId);
                    amountMap.put(supplierId, entry.getBigDecimal("finalprice"));
                }
            }
            Map<String, BigDecimal> lincluTaxAmountMap = new HashMap<>(16);
            Map<String, String> lincluNameMap = new HashMap<>(16);
            DynamicObjectCollection supfinaldetail = section.getDynamicObjectCollection("supfinaldetail");
            for (DynamicObject supdetialRow : supfinaldetail) {
                String name = null;
                long lpursupplier = (long) supdetialRow.getDynamicObject("lpursupplier").getPkValue();
                StringBuilder sb = new StringBuilder();
                if (recommendSup.contains(lpursupplier)) {
                    BigDecimal finalprice = amountMap.getOrDefault(lpursupplier, BigDecimal.ZERO);
                    finalAmount = NumberUtil.add(finalAmount,finalprice);
                    String lpurentrycontent = supdetialRow.getString("lpurentrycontent");
                    DynamicObject purProject = supdetialRow.getDynamicObject("lpurentryproject");
                    long purProjectId = 0;
                    if(purProject != null){
                        purProjectId = (long) purProject.getPkValue();
                    }

                    Object matrrialId = "";
                    DynamicObject lmaterialid = supdetialRow.getDynamicObject("lmaterialid");
                    if(lmaterialid != null){
                        matrrialId = lmaterialid.getPkValue();
                        // The tip names the line by section name plus the material's name from
                        // bd_material, or by section name plus content when there is no material.
                        DynamicObject queryOne = QueryServiceHelper.queryOne("bd_material", "name",
                            new QFilter[] { new QFilter("id", "=", matrrialId)});
                        name = sectionName+queryOne.getString("name");
                    }else{
                        name = sectionName+lpurentrycontent;
                    }
                    sb.append(sectionName);
                    sb.append(lpurentrycontent);
                    sb.append(purProjectId);
                    sb.append(matrrialId);
                    lincluNameMap.put(sb.toString(),name);
                    BigDecimal linclutaxamount = lincluTaxAmountMap.get(sb.toString());
                    if (linclutaxamount == null) {
                        lincluTaxAmountMap.put(sb.toString(), supdetialRow.getBigDecimal("linclutaxamount"));
                    } else {
                        linclutaxamount = NumberUtil.add(linclutaxamount, supdetialRow.getBigDecimal("linclutaxamount"));
                        lincluTaxAmountMap.put(sb.toString(), linclutaxamount);
                    }
                }
            }
            for (Map.Entry<String, BigDecimal> m : lincluTaxAmountMap.entrySet()) {
                String key = m.getKey();
                BigDecimal amount = m.getValue();
                BigDecimal controlAmount = BigDecimal.ZERO;
                BigDecimal finalAuAmount = BigDecimal.ZERO;
                if (controlAmountList != null) {
                    controlAmount = controlAmountList.get(key) == null ? BigDecimal.ZERO : controlAmountList.get(key);
                }
                if (finalAmountList != null) {
                    finalAuAmount = finalAmountList.get(key) == null ? BigDecimal.ZERO : finalAmountList.get(key);
                }
                String name = lincluNameMap.get(key);
                // Example: with control 1000, final 900 and a line total of 950, the combined and
                // control tests fail and only the final-amount tip is added. A zero or missing
                // reference amount never produces a tip.
                if (controlAmount.compareTo(BigDecimal.ZERO) > 0 && controlAmount.compareTo(amount) < 0
                    && finalAuAmount.compareTo(BigDecimal.ZERO) > 0 && finalAuAmount.compareTo(amount) < 0) {
                    list.add(String.format(ResManager.loadKDString("“%1$s”:定标金额大于采购控制金额、标底最终金额;",
                        "BidDecisionEditUI_33", "scm-bid-formplugin", new Object[0]),name));
                } else {
                    if (controlAmount.compareTo(BigDecimal.ZERO) > 0 && controlAmount.compareTo(amount) < 0) {
                        list.add(String.format(ResManager.loadKDString("“%1$s”:定标金额大于采购控制金额;",
                            "BidDecisionEditUI_34", "scm-bid-formplugin", new Object[0]),name));
                    } else {
                        if (finalAuAmount.compareTo(BigDecimal.ZERO) > 0 && finalAuAmount.compareTo(amount) < 0) {
                            list.add(String.format(ResManager.loadKDString("“%1$s”:定标金额大于标底最终金额;",
                                "BidDecisionEditUI_35", "scm-bid-formplugin", new Object[0]),name));
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * 确认回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // When the user answers Yes, submit or save is invoked again with afterconfirm=true, so
        // beforeDoOperation skips its checks the second time. Any other answer leaves the
        // operation cancelled.
        super.confirmCallBack(messageBoxClosedEvent);
        if ("submit".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("afterconfirm", "true");
                getView().invokeOperation("submit", operateOption);
            }
        } else {
            if ("save".equals(messageBoxClosedEvent.getCallBackId())) {
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("afterconfirm", "true");
                    getView().invokeOperation("save", operateOption);
                }
            }
        }
    }

    /**
     * Restores display state after each operation: score column width, announcement follow-ups,
     * comment labels and percent scaling of rates after a successful submit, audit or save. It
     * also sets button visibility from the enable parameter and refreshes after save, unsubmit and
     * unaudit.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        Lang lang = RequestContext.get().getLang();
        String billstatus = dataEntity.getString("billstatus");
        EntryGrid supplierEntryGrid = (EntryGrid)getControl("supplierentry");
        // Applied after every operation: width property 55 outside status A and D, and 0 inside
        // them.
        if (!StringUtils.equals("A", billstatus) && !StringUtils.equals("D", billstatus)) {
            supplierEntryGrid.setColumnProperty("score", "l", 55);
        } else {
            supplierEntryGrid.setColumnProperty("score", "l", 0);
        }
        // The announcement forms open here, after beforeDoOperation has passed their permission
        // checks.
        if(StringUtils.equals(operateKey,"releasedescacco")){
            itemClickAnnouncementProMsg();
        }else if(StringUtils.equals(operateKey,"checkdescacco")){
            itemClickCheckAnnouncement();
        }else if(StringUtils.equals(operateKey,"revokedescacco")){
            itemClickRevokeAnnouncement();
        }
        if (StringUtils.equals(operate.getOperateKey(), "submit")) {
            billstatus = (String) this.getModel().getValue("billstatus");
            // After submit, a bill no longer in A or D shows the view label on every comment link.
            // It is localized for zh_CN and zh_TW and is View otherwise.
            if (!billstatus.equals("A") && !billstatus.equals("D")) {
                DynamicObjectCollection bidSectionCollection = dataEntity.getDynamicObjectCollection("bidsection");
                for(int i = 0; i < bidSectionCollection.size(); ++i) {
                    DynamicObjectCollection supplierCollection = bidSectionCollection.get(i).getDynamicObjectCollection("supplierentry");
                    Iterator<DynamicObject> supplierIterator = supplierCollection.iterator();

                    while(supplierIterator.hasNext()) {
                        DynamicObject supplier = supplierIterator.next();
                        if (!Lang.zh_CN.equals(lang) && !Lang.zh_TW.equals(lang)) {
                            supplier.set("commentdetail", "View");
                        } else {
                            supplier.set("commentdetail", ResManager.loadKDString("查看", "BidDecisionEditUI_1", "scm-bid-formplugin", new Object[0]));
                        }
                    }
                }

                this.getView().updateView("supplierentry");
            }

            // A successful submit multiplies the rate fields by 100 again for display, as
            // afterBindData does.
            if (args.getOperationResult().isSuccess()) {
                DynamicObjectCollection bidSectionColl = dataEntity.getDynamicObjectCollection("bidsection");
                if (null != bidSectionColl && bidSectionColl.size() > 0) {
                    for(int i = 0; i < bidSectionColl.size(); ++i) {
                        DynamicObjectCollection supplierColl = bidSectionColl.get(i).getDynamicObjectCollection("supplierentry");
                        DynamicObjectCollection supplierFinalColl = bidSectionColl.get(i).getDynamicObjectCollection("supfinaldetail");
                        DynamicObjectCollection supplierBackColl = bidSectionColl.get(i).getDynamicObjectCollection("supbackdetail");
                        if (null != supplierColl && supplierColl.size() > 0) {
                            for(int j = 0; j < supplierColl.size(); ++j) {
                                supplierColl.get(j).set("finaltaxrate", supplierColl.get(j).getBigDecimal("finaltaxrate").multiply(new BigDecimal("100")));
                                supplierColl.get(j).set("tendertaxrate", supplierColl.get(j).getBigDecimal("tendertaxrate").multiply(new BigDecimal("100")));
                                supplierColl.get(j).set("finalrate", supplierColl.get(j).getBigDecimal("finalrate").multiply(new BigDecimal("100")));
                                supplierColl.get(j).set("rate", supplierColl.get(j).getBigDecimal("rate").multiply(new BigDecimal("100")));
                            }
                        }

                        if (null != supplierFinalColl && supplierFinalColl.size() > 0) {
                            for(int j = 0; j < supplierFinalColl.size(); ++j) {
                                supplierFinalColl.get(j).set("ltaxrate", supplierFinalColl.get(j).getBigDecimal("ltaxrate").multiply(new BigDecimal("100")));
                                supplierFinalColl.get(j).set("lcostrate", supplierFinalColl.get(j).getBigDecimal("lcostrate").multiply(new BigDecimal("100")));
                            }
                        }

                        if (null != supplierBackColl && supplierBackColl.size() > 0) {
                            for(int j = 0; j < supplierBackColl.size(); ++j) {
                                supplierBackColl.get(j).set("taxrate", supplierBackColl.get(j).getBigDecimal("taxrate").multiply(new BigDecimal("100")));
                                supplierBackColl.get(j).set("costrate", supplierBackColl.get(j).getBigDecimal("costrate").multiply(new BigDecimal("100")));
                            }
                        }
                    }
                }

                this.getView().updateView("supplierentry");
                this.getView().updateView("supfinaldetail");
                this.getView().updateView("supbackdetail");
            }
        }

        if (StringUtils.equals(operate.getOperateKey(), "audit")) {
            billstatus = (String) this.getModel().getValue("billstatus");
            // After audit the notice and letter buttons follow status C. The enable-parameter
            // block below then sets them again.
            if (!StringUtils.equals(billstatus, "C")) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"winnotice", "thanksletter"});
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[]{"winnotice", "thanksletter"});
            }

            if (args.getOperationResult().isSuccess()) {
                DynamicObjectCollection bidSectionColl = dataEntity.getDynamicObjectCollection("bidsection");
                DynamicObjectCollection supplierColl;
                int i;
                if (null != bidSectionColl && bidSectionColl.size() > 0) {
                    for(i = 0; i < bidSectionColl.size(); ++i) {
                        supplierColl = bidSectionColl.get(i).getDynamicObjectCollection("supplierentry");
                        DynamicObjectCollection supplierFinalColl = bidSectionColl.get(i).getDynamicObjectCollection("supfinaldetail");
                        DynamicObjectCollection supplierBackColl = bidSectionColl.get(i).getDynamicObjectCollection("supbackdetail");
                        if (null != supplierColl && supplierColl.size() > 0) {
                            for(int j = 0; j < supplierColl.size(); ++j) {
                                supplierColl.get(j).set("finaltaxrate", supplierColl.get(j).getBigDecimal("finaltaxrate").multiply(new BigDecimal("100")));
                                supplierColl.get(j).set("tendertaxrate", supplierColl.get(j).getBigDecimal("tendertaxrate").multiply(new BigDecimal("100")));
                                supplierColl.get(j).set("finalrate", supplierColl.get(j).getBigDecimal("finalrate").multiply(new BigDecimal("100")));
                                supplierColl.get(j).set("rate", supplierColl.get(j).getBigDecimal("rate").multiply(new BigDecimal("100")));
                            }
                        }

                        if (null != supplierFinalColl && supplierFinalColl.size() > 0) {
                            for(int j = 0; j < supplierFinalColl.size(); ++j) {
                                supplierFinalColl.get(j).set("ltaxrate", supplierFinalColl.get(j).getBigDecimal("ltaxrate").multiply(new BigDecimal("100")));
                                supplierFinalColl.get(j).set("lcostrate", supplierFinalColl.get(j).getBigDecimal("lcostrate").multiply(new BigDecimal("100")));
                            }
                        }

                        if (null != supplierBackColl && supplierBackColl.size() > 0) {
                            for(int j = 0; j < supplierBackColl.size(); ++j) {
                                supplierBackColl.get(j).set("taxrate", supplierBackColl.get(j).getBigDecimal("taxrate").multiply(new BigDecimal("100")));
                                supplierBackColl.get(j).set("costrate", supplierBackColl.get(j).getBigDecimal("costrate").multiply(new BigDecimal("100")));
                            }
                        }
                    }
                }

                this.getView().updateView("supplierentry");
                this.getView().updateView("supfinaldetail");
                this.getView().updateView("supbackdetail");
            }
        } else if (StringUtils.equals(operate.getOperateKey(), "deletesupplierentry")) {
            // Deleting a supplier row reranks only when the operation reported ishasright as true.
            // The decide way's name chooses price or score ranking, so a decide way must be set.
            String value = operate.getOption().getVariableValue("ishasright");
            if (StringUtils.equals(value, "true")) {
                DynamicObject evaluatedecideway = this.getModel().getDataEntity(true).getDynamicObject("evaluatedecideway");
                String evaname = evaluatedecideway.getString("name");
                if (evaname.equals(ResManager.loadKDString("合理低价法", "BidDecisionEditUI_38", "scm-bid-formplugin",
                        new Object[0]))) {
                    rangeSupplierEntry();
                } else {
                    rangeSupplierEntryByScore();
                }
            }
        } else if (StringUtils.equals(operate.getOperateKey(), "unaudit") && args.getOperationResult().isSuccess()) {
            // 获取主表pkId
            Object pkValue = this.getModel().getDataEntity().getPkValue();
            // 根据单据id获取项目id
            Object pkid = annocumentService.getProjectPKId(pkValue);
            // A successful unaudit deletes the project's decision announcements.
            annocumentService.deleteAnnouncementByProId(pkid, "decision");
        }

        String appId = this.getModel().getDataEntityType().getAppId();
        boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");
        if (!enable) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"issendwinnotice", "issendthanksletter", "winnotice", "thanksletter"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"issendwinnotice", "issendthanksletter", "winnotice", "thanksletter"});
        }

        if (StringUtils.equals(operate.getOperateKey(), "save")) {
            if (args.getOperationResult().isSuccess()) {
                // After a successful save, the stored bill's modifytime, read through the cache,
                // is copied into the model, and the rates are scaled for display. refresh is
                // invoked afterwards even when the save failed.
                MainEntityType type = EntityMetadataCache.getDataEntityType("bid_decision");
                DynamicObject bidDecision = this.getModel().getDataEntity(true);
                DynamicObject temp = BusinessDataServiceHelper.loadSingleFromCache(bidDecision.getPkValue(), type);
                this.getModel().setValue("modifytime", temp.get("modifytime"));
                DynamicObjectCollection bidSectionColl = dataEntity.getDynamicObjectCollection("bidsection");
                DynamicObjectCollection supplierColl;
                int i;
                if (null != bidSectionColl && bidSectionColl.size() > 0) {
                    for(i = 0; i < bidSectionColl.size(); ++i) {
                        supplierColl = bidSectionColl.get(i).getDynamicObjectCollection("supplierentry");
                        DynamicObjectCollection supplierFinalColl = bidSectionColl.get(i).getDynamicObjectCollection("supfinaldetail");
                        DynamicObjectCollection supplierBackColl = bidSectionColl.get(i).getDynamicObjectCollection("supbackdetail");
                        if (null != supplierColl && supplierColl.size() > 0) {
                            for(int j = 0; j < supplierColl.size(); ++j) {
                                supplierColl.get(j).set("finaltaxrate", supplierColl.get(j).getBigDecimal("finaltaxrate").multiply(new BigDecimal("100")));
                                supplierColl.get(j).set("tendertaxrate", supplierColl.get(j).getBigDecimal("tendertaxrate").multiply(new BigDecimal("100")));
                                supplierColl.get(j).set("finalrate", supplierColl.get(j).getBigDecimal("finalrate").multiply(new BigDecimal("100")));
                                supplierColl.get(j).set("rate", supplierColl.get(j).getBigDecimal("rate").multiply(new BigDecimal("100")));
                            }
                        }

                        if (null != supplierFinalColl && supplierFinalColl.size() > 0) {
                            for(int j = 0; j < supplierFinalColl.size(); ++j) {
                                supplierFinalColl.get(j).set("ltaxrate", supplierFinalColl.get(j).getBigDecimal("ltaxrate").multiply(new BigDecimal("100")));
                                supplierFinalColl.get(j).set("lcostrate", supplierFinalColl.get(j).getBigDecimal("lcostrate").multiply(new BigDecimal("100")));
                            }
                        }

                        if (null != supplierBackColl && supplierBackColl.size() > 0) {
                            for(int j = 0; j < supplierBackColl.size(); ++j) {
                                supplierBackColl.get(j).set("taxrate", supplierBackColl.get(j).getBigDecimal("taxrate").multiply(new BigDecimal("100")));
                                supplierBackColl.get(j).set("costrate", supplierBackColl.get(j).getBigDecimal("costrate").multiply(new BigDecimal("100")));
                            }
                        }
                    }
                }

                this.getView().updateView("supplierentry");
                this.getView().updateView("supfinaldetail");
                this.getView().updateView("supbackdetail");
            }

            this.getView().invokeOperation("refresh");
        }

        this.controlListBtnStatus();
        // Unsubmit and unaudit reload the bill only when they succeed.
        if ((StringUtils.equals(operate.getOperateKey(), "unsubmit") || StringUtils.equals(operate.getOperateKey(), "unaudit")) && args.getOperationResult().isSuccess()) {
            this.getView().invokeOperation("refresh");
        }

    }

    /**
     * 设置签署按钮状态
     */
    public void setSignBtnStatus() {
        // Shows the sign button only for a strategy-sourcing project whose stored status is
        // AUDITED or PARTSIGNED. It hides audit and unaudit once the bill is PARTSIGNED or SIGNED.
        // The status is read from the database, not from the model.
        this.getView().setVisible(false, "sign");

        DynamicObject decision = BusinessDataServiceHelper.loadSingle(getModel().getDataEntity().getPkValue(),
                FormTypeConstants.getFormConstant("decision", this.getClass()), "id,billstatus");
        String value = decision.getString("billstatus");
        DynamicObject project = (DynamicObject) getModel().getValue("bidproject");
        if (project != null) {
            String purModel = project.getString("purmodel");
            if (PurchaseModel.StrategySourcing.getVal().equals(purModel)
                    && (BillStatusEnum.AUDITED.getVal().equals(value) || BillStatusEnum.PARTSIGNED.getVal().equals(value))) {
                this.getView().setVisible(true, "sign");
            }
        }
        if (BillStatusEnum.PARTSIGNED.getVal().equals(value) || BillStatusEnum.SIGNED.getVal().equals(value)) {
            this.getView().setVisible(false, "bar_audit", "bar_unaudit");
        }
    }

    /**
     * Reacts to field edits. Only the first change in the change set is read. A change whose new
     * value equals the old one is ignored, while a null new value is still handled.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        final ChangeData cd = e.getChangeSet()[0];
        Object newVal = cd.getNewValue();
        final Object oldVal = cd.getOldValue();
        if (newVal != null && newVal.equals(oldVal)) {
            return;
        }
        final String fieldKey = e.getProperty().getName();
        // A score edit reranks by price when the decide way is named 合理低价法 and by score for any
        // other name. Without a decide way it does not rerank.
        if (StringUtils.equals("score", fieldKey)) {
            DynamicObject evaluatedecideway = this.getModel().getDataEntity(true).getDynamicObject("evaluatedecideway");
            String evaname = evaluatedecideway == null ? null : evaluatedecideway.getString("name");
            if (evaname != null && evaname.equals(ResManager.loadKDString("合理低价法", "BidDecisionEditUI_38", "scm-bid-formplugin", new Object[0]))) {
				rangeSupplierEntry();
			} else if (evaname != null) {
				rangeSupplierEntryByScore();
			}
        }
        if (StringUtils.equals("finalvat", fieldKey)) {
            this.sumAmount();
            return;
        }
        // 当是否推荐中标单位发生改变时，需要设置不同每个标段各个中标单位之间推荐标志的互斥问题
        if (StringUtils.equals("isrecommended", fieldKey)) {
            if (newVal != null) {
                recommendedFieldChange((boolean) newVal);
            }
            this.sumAmount();
            final DynamicObject project = (DynamicObject) this.getModel().getValue("bidproject");
            if (project == null) {
                return;
            }
            final String purTypeId = project.getString("purtype.id");
            DynamicObject purType = BusinessDataServiceHelper.loadSingle(purTypeId,
                    FormTypeConstants.getFormConstant("purtype", this.getClass()),
                    "enablemultiunitwon");
            // A missing purchase type counts as not allowing several winners.
            final Boolean enableMultiUnitWon = purType == null ? false : purType.getBoolean("enablemultiunitwon");
            final String purModel = project.getString("purmodel");
            final boolean isStrategy = PurchaseModel.StrategySourcing.getVal().equals(purModel);
            if (! enableMultiUnitWon && ! isStrategy) {
                final int index = cd.getRowIndex();
                if (index == -1) {
                    return;
                }
                this.setIsRecommendedStatus((boolean) newVal, index);
            }
            return;
        }
        // 当评标决策方式被修改时，需要禁用评审得分
        if (StringUtils.equals("evaluatedecideway", fieldKey)) {
            // A new decide way updates the score column and reranks; clearing the decide way only
            // updates the column.
            setScoreByDecideWay();
            // 根据排名的方式重新设置排名
            if (newVal != null) {
                // 合理低价法
                String evaname = (((DynamicObject) newVal).getString("name"));
                if (evaname.equals(ResManager.loadKDString("合理低价法", "BidDecisionEditUI_38", "scm-bid-formplugin", new Object[0]))) {
					rangeSupplierEntry();
				}
                else {
					rangeSupplierEntryByScore();
				}
            }
        }
        // Under the decide way from getDecideWayToWhetherHideScore, or with none set, any non-zero
        // score keeps the current ranking. Otherwise rows are ranked by final rate.
        if (StringUtils.equals("finalrate", fieldKey)) {
            //如果"评标得分"有值,"排名"字段不自动计算
            if (this.isExistScore()) {
                return;
            }

            rangeSupplierEntryByFinalrate();
        }
        if (StringUtils.equals("finalprice", fieldKey) || StringUtils.equals("finaltaxrate", fieldKey)) {
            // The focused supplier's id is kept before any reranking, because a rerank rebuilds
            // the rows and may move that supplier. Its new row index is found by id afterwards.
            final DynamicObject bidDecision = getModel().getDataEntity(true);
            final EntryGrid sectionEntryGrid = (EntryGrid) getView().getControl("bidsection");
            final AbstractGrid.GridState sectionEntryState = sectionEntryGrid.getEntryState();
            final int sectionEntryFocusRow = sectionEntryState.getFocusRow();
            final EntryGrid supplierEntryGrid = (EntryGrid) getView().getControl("supplierentry");
            final AbstractGrid.GridState supplierEntryState = supplierEntryGrid.getEntryState();
            final int supplierEntryFocusRow = supplierEntryState.getFocusRow();
            final DynamicObject sectionEntryRow = bidDecision.getDynamicObjectCollection("bidsection").get(sectionEntryFocusRow);
            String FocusRowid = null;
            if (supplierEntryFocusRow > -1) {
                DynamicObject supplierEntryRow = sectionEntryRow.getDynamicObjectCollection("supplierentry").get(supplierEntryFocusRow);
                DynamicObject supplier = supplierEntryRow.getDynamicObject("supplier");
                FocusRowid = supplier.getString("id");
            }

            // Only a price change reranks; a tax-rate change keeps the current order.
            if (StringUtils.equals("finalprice", fieldKey)) {
                // 合理低价法
                DynamicObject evaluatedecideway = this.getModel().getDataEntity(true).getDynamicObject("evaluatedecideway");
                String evaname = evaluatedecideway == null ? null : evaluatedecideway.getString("name");
                if (evaname != null && evaname.equals(ResManager.loadKDString("合理低价法", "BidDecisionEditUI_38", "scm-bid-formplugin", new Object[0]))) {
					rangeSupplierEntry();
				}
                else if (evaname != null) {
					rangeSupplierEntryByScore();
				}
            }

            final DynamicObjectCollection supplierentry = getModel().getEntryEntity("supplierentry");
            int onRow = -1;
            DynamicObject supplierEntryRow2 = null;
            for (DynamicObject dynamicObject : supplierentry) {
                // onRow is increased before the test, so at break it holds the index of the
                // matching row.
                onRow++;
                if (FocusRowid != null && FocusRowid.equals(dynamicObject.getDynamicObject("supplier").getString("id"))) {
                    supplierEntryRow2 = dynamicObject;
                    break;
                }
            }
            if (onRow > -1 && supplierEntryRow2 != null) {
                BigDecimal finalprice = supplierEntryRow2.getBigDecimal("finalprice"); // 评标最终报价
                BigDecimal finaltaxrate = supplierEntryRow2.getBigDecimal("finaltaxrate"); // 评标最终税率

                // The rate is held times 100 for display, so it is divided back first. VAT is
                // price × rate / (1 + rate) to 2 places, and rounding mode 4 is ROUND_HALF_UP. For
                // example, price 113 at 13 gives 113 × 0.13 / 1.13 = 13.00 VAT and 100.00
                // tax-exclusive.
                finaltaxrate = finaltaxrate.divide(new BigDecimal("100"));
                BigDecimal finaltax = BigDecimal.ZERO; //评标增值税
                BigDecimal finalnotTaxTenderPrice = BigDecimal.ZERO; //不含税评标最终价
                if (finaltaxrate.compareTo(BigDecimal.ZERO) > 0 && finalprice.compareTo(BigDecimal.ZERO) > 0) {
                    // 评标增值税额=报价*税率/(1+税率)
                    BigDecimal multiplyNumber = finalprice.multiply(finaltaxrate);
                    BigDecimal addNumbner = finaltaxrate.add(new BigDecimal(1));
                    finaltax = multiplyNumber.divide(addNumbner, 2, 4);
                    // 评标不含税金额=评标价-评标增值税额
                    finalnotTaxTenderPrice = finalprice.subtract(finaltax);
                    getModel().setValue("finalvat", finaltax, onRow);
                    getModel().setValue("finalexceptvat", finalnotTaxTenderPrice, onRow);
                    this.getView().updateView("supplierentry");
                }else if (finalprice.compareTo(BigDecimal.ZERO) == 0) {
                    getModel().setValue("finalvat", BigDecimal.ZERO, onRow);
                    getModel().setValue("finalexceptvat", BigDecimal.ZERO, onRow);
                    this.getView().updateView("supplierentry");
                }else if (finaltaxrate.compareTo(BigDecimal.ZERO) == 0) {
                    supplierEntryRow2.set("finalvat", BigDecimal.ZERO);
                    supplierEntryRow2.set("finalexceptvat", finalprice);
                    this.getView().updateView("supplierentry");
                }
            }
            //重新计算金额合计
            sumAmount();
            return;
        }

		// Any declare-amount edit copies every bottom entry's declareamount into its
		// finalauditamount across all sections. baseprice is then set to their sum, so 400 and 600
		// give 1000.
		if (StringUtils.equals(fieldKey, "declareamount")) {
			BigDecimal basePrice = BigDecimal.ZERO;
			DynamicObject dataEntity = getView().getModel().getDataEntity(true);
			EntryGrid entryEntityGrid = (EntryGrid) this.getControl("bottomentry");
			entryEntityGrid.getSelectRows();
			DynamicObjectCollection bottomSectionColl = dataEntity.getDynamicObjectCollection("bottomsection");// 标段分录
			for (int i = 0; i < bottomSectionColl.size(); i++) {
				DynamicObject bidBottomSection = bottomSectionColl.get(i);
				DynamicObjectCollection openBottomEntryColl = bidBottomSection
						.getDynamicObjectCollection("bottomentry");// 开标底价结果分录
				for (int j = 0; j < openBottomEntryColl.size(); j++) {
					DynamicObject openBottomEntry = openBottomEntryColl.get(j);
					openBottomEntry.set("finalauditamount", openBottomEntry.getBigDecimal("declareamount"));
					basePrice=basePrice.add(openBottomEntry.getBigDecimal("declareamount"));
				}
			}
			dataEntity.set("baseprice",basePrice);
			getView().updateView("baseprice");
			getView().updateView("bottomentry");
		}


    }

	//是否推荐中标单位-更改事件触发
    @SuppressWarnings("deprecation")
	protected void recommendedFieldChange(boolean newVal) {
    	// Copies the new recommended flag onto every final-detail row of the focused supplier in
    	// the focused section. With no focused supplier row nothing changes, and with no focused
    	// section the first section is used.
    	EntryGrid supplierentryGrid = (EntryGrid)this.getView().getControl("supplierentry");
    	int focusRow = supplierentryGrid.getEntryState().getFocusRow();
		if (focusRow<0) {
			return;
		}
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		EntryGrid bidsectionEntry = (EntryGrid) this.getView().getControl("bidsection");
		int sectionfocusRow = bidsectionEntry.getEntryState().getFocusRow();
		if (sectionfocusRow<0) {
			sectionfocusRow = 0;
		}
		DynamicObject bidsection = dataEntity.getDynamicObjectCollection("bidsection").get(sectionfocusRow);
		DynamicObjectCollection supplierentry = bidsection.getDynamicObjectCollection("supplierentry");
		DynamicObject entry = supplierentry.get(focusRow);
		long supplier = (long)entry.getDynamicObject("supplier").getPkValue();
		DynamicObjectCollection supfinaldetail = bidsection.getDynamicObjectCollection("supfinaldetail");
		supfinaldetail.forEach(supEntry->{
			DynamicObject lpursupplier = supEntry.getDynamicObject("lpursupplier");
			if (lpursupplier==null) {
				return;
			}
			if(supplier == (long)lpursupplier.getPkValue()) {
				supEntry.set("recommendedflag", newVal);
			}
		});
		this.getView().updateView("supfinaldetail");
	}

	private void sumAmount() {
        // Sums finalprice into amount and finalexceptvat into exctaxamount over the recommended
        // supplier rows of all sections, skipping nulls. Two recommended rows of 113 and 226 give
        // an amount of 339.
        BigDecimal amt = BigDecimal.ZERO;
        BigDecimal amtExceptVat = BigDecimal.ZERO; //不含税金额合计
        DynamicObjectCollection bidSection = this.getModel().getEntryEntity("bidsection");
        for (int i = 0; i < bidSection.size(); i++) {
            DynamicObjectCollection supplierEntry = bidSection.get(i).getDynamicObjectCollection("supplierentry");
            if (supplierEntry != null && supplierEntry.size() > 0) {
                for (int j = 0; j < supplierEntry.size(); j++) {
                    if (supplierEntry.get(j).getBoolean("isrecommended")) { // 显示推荐中标供应商的评标投标总价和不含税总价之和
                        BigDecimal fp = supplierEntry.get(j).getBigDecimal("finalprice");
                        if (fp != null) {
                            amt = amt.add(fp);
                        }
                        BigDecimal fev = supplierEntry.get(j).getBigDecimal("finalexceptvat");
                        if (fev != null) {
                            amtExceptVat = amtExceptVat.add(fev);
                        }
                    }
                }
            }
        }
        this.getModel().setValue("amount", amt);
        this.getModel().setValue("exctaxamount",amtExceptVat);
    }

    private void setIsRecommendedStatus(boolean newVal, int index) {
        // Only checking a row acts: every other supplier row is unchecked through setValue, which
        // fires propertyChanged for each one. Unchecking leaves the other rows alone.
        if (newVal) {
            int size = this.getModel().getEntryEntity("supplierentry").size();
            for (int i = 0; i < size; i++) {
                if (i != index) {
                    this.getModel().setValue("isrecommended", Boolean.FALSE, i);
                }
            }
            this.getView().updateView("supplierentry");
            if (this.needFlagNewSupplier()) {
                this.updateBackCroundColour();
            }
        }
    }

    /**
     * 合理低价法依据报价升序排列，数值一样时，按供应商id升序排列。
     *
     */
    @SuppressWarnings("deprecation")
	public void rangeSupplierEntry() {
        // Ranks supplier rows by final price ascending, breaking ties by supplier id compared as
        // text, so 10 sorts before 9. The rows are then rebuilt in rank order. Because each
        // sortMap key joins the price text and the supplier id, every supplier gets its own
        // position. For example, 100/id 7, 90/id 9 and 100/id 3 rank as 3, 1 and 2.
        final DynamicObjectCollection ses = this.getModel().getEntryEntity("supplierentry");
//        排序（评标最终报价(含增值税)升序）
        List<DynamicObject> scoreList = ses.stream().collect(Collectors.toList());
        scoreList.sort(new Comparator<DynamicObject>() {
            @Override
            public int compare(final DynamicObject o1, final DynamicObject o2) {
                BigDecimal aver3 = o1.getBigDecimal("finalprice");//报价升序
                BigDecimal aver4 = o2.getBigDecimal("finalprice");
                if(aver3.compareTo(aver4)==0) {
                    DynamicObject supplier1 = (DynamicObject) o1.get("supplier");
                    DynamicObject supplier2 = (DynamicObject) o2.get("supplier");
                    String id1 = supplier1.getString("id");
                    String id2 = supplier2.getString("id");
                    return id1.compareTo(id2)>0?1:-1;
                }else {
                    return aver3.compareTo(aver4)>0?1:-1;
                }
            }
        });
        Map<String, Integer> sortMap =new HashMap<>(16);
        for (int i = 0; i < scoreList.size(); i++) {
            DynamicObject se = scoreList.get(i);
        	StringBuilder builder = new StringBuilder();
        	DynamicObject supplier1 = (DynamicObject) se.get("supplier");
            String id1 = supplier1.getString("id");
//        	添加报价结果
            builder.append(se.getString("finalprice")).append(id1);
        	//如果集合里没有，则添加
        	if(!sortMap.containsKey(builder.toString())) {
        		sortMap.put(builder.toString(), i+1);
        	}
		}
        // Ranks are written into the current rows first so the second sort can order the rows by
        // them.
        for (int i = 0; i < ses.size(); i++) {
        	DynamicObject entry = this.getModel().getEntryRowEntity("supplierentry", i);
        	DynamicObject supplier1 = (DynamicObject) entry.get("supplier");
            String id1 = supplier1.getString("id");
        	String key=entry.getString("finalprice") + id1;
        	Integer temp = sortMap.get(key);
        	if(temp!=null) {
        		this.getModel().setValue("range", temp, i);
        	}
		}
//        根据排名重新组装数据
        scoreList = this.getModel().getEntryEntity("supplierentry").stream().collect(Collectors.toList());
        scoreList.sort(new Comparator<DynamicObject>() {
            @Override
            public int compare(final DynamicObject o1, final DynamicObject o2) {
                int aver1 = o1.getInt("range");//排名顺序
                int aver2 = o2.getInt("range");
                return (aver1-aver2)>0?1:-1;
            }
        });
        // The rows are rebuilt in rank order through copy. Fields that copy does not carry start
        // at their defaults in the new rows.
        ses.clear();
        for (int i = 0; i < scoreList.size(); i++) {
        	   DynamicObject entry = ses.addNew();
            copy(scoreList.get(i), entry,i);
        }
//        设置排名等于0
        for (int i = 0; i < ses.size(); i++) {
        	// copy carried over the old range, so each rank is cleared and looked up again by
        	// price and supplier id for the rebuilt row.
        	this.getModel().setValue("range", 0,i);
        	DynamicObject entry = this.getModel().getEntryRowEntity("supplierentry", i);
        	DynamicObject supplier1 = (DynamicObject) entry.get("supplier");
            String id1 = supplier1.getString("id");
        	String key=entry.getString("finalprice") + id1;
        	Integer integer = sortMap.get(key);
        	if(integer!=null) {
        		this.getModel().setValue("range", integer, i);
        	}
        }
        this.getView().updateView("supplierentry");
    }

    /**
     * Reports whether any supplier row has a non-zero score. When a decide way is set and its id
     * differs from getDecideWayToWhetherHideScore, it returns false without looking at scores.
     * With no decide way the scores are checked.
     */
    public boolean isExistScore() {
        DynamicObject decide =(DynamicObject) this.getModel().getValue("evaluatedecideway");
        if(decide != null ){
            Long decideId = decide.getLong("id");
            if(decideId.longValue() != this.getDecideWayToWhetherHideScore().longValue()){
                // 非指定的决策方式，不判断得分
                return false;
            }
        }
        final DynamicObjectCollection ses = this.getModel().getEntryEntity("supplierentry");
        for (final DynamicObject se : ses) {
            final BigDecimal score = se.getBigDecimal("score");
            if (score != null && score.compareTo(BigDecimal.ZERO) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 按总分降序排列，总分一样时按报价升序，报价也一样时按供应商id升序。
     *
     */
    @SuppressWarnings("deprecation")
	public void rangeSupplierEntryByScore() {
        // Ranks and rebuilds the supplier rows like rangeSupplierEntry, but each sortMap key joins
        // the score text, the price text and the supplier id. Each supplier therefore again gets a
        // distinct position from the sorted list.
        final DynamicObjectCollection ses = this.getModel().getEntryEntity("supplierentry");
        List<DynamicObject> scoreList = ses.stream().collect(Collectors.toList());
        scoreList.sort(new Comparator<DynamicObject>() {
            @Override
            public int compare(final DynamicObject o1, final DynamicObject o2) {
                BigDecimal aver1 = o1.getBigDecimal("score");
                BigDecimal aver2 = o2.getBigDecimal("score");
                return aver1.compareTo(aver2)<0 ? 1 : -1;
            }
        });
        scoreList.sort(new Comparator<DynamicObject>() {
        	@Override
        	public int compare(final DynamicObject o1, final DynamicObject o2) {
        		BigDecimal aver1 = o1.getBigDecimal("score");
        		BigDecimal aver2 = o2.getBigDecimal("score");
        		if(aver1.compareTo(aver2)==0) {
        			BigDecimal aver3 = o1.getBigDecimal("finalprice");
        			BigDecimal aver4 = o2.getBigDecimal("finalprice");
        			if(aver3.compareTo(aver4)==0) {
        				DynamicObject supplier1 = (DynamicObject) o1.get("supplier");
        				DynamicObject supplier2 = (DynamicObject) o2.get("supplier");
        				String id1 = supplier1.getString("id");
        				String id2 = supplier2.getString("id");
        				return id1.compareTo(id2)>0?1:-1;
        			}else {
        				return aver3.compareTo(aver4)>0?1:-1;
        			}
        		}else {
        			return 0;
        		}
        	}
        });
        Map<String, Integer> sortMap =new HashMap<>(16);
        for (int i = 0; i < scoreList.size(); i++) {
            DynamicObject se = scoreList.get(i);
        	StringBuilder builder = new StringBuilder();
        	DynamicObject supplier1 = (DynamicObject) se.get("supplier");
            String id1 = supplier1.getString("id");
        	builder.append(se.getString("score")).append(se.getString("finalprice")).append(id1);
        	//如果集合里没有，则添加
        	if(!sortMap.containsKey(builder.toString())) {
        		sortMap.put(builder.toString(), i+1);
        	}
		}

        // Ranks are written to the current rows, then the rows are reordered by rank and rebuilt
        // through copy, and the ranks are looked up again for the rebuilt rows.
        for (int i = 0; i < ses.size(); i++) {
        	DynamicObject entry = this.getModel().getEntryRowEntity("supplierentry", i);
        	DynamicObject supplier1 = (DynamicObject) entry.get("supplier");
            String id1 = supplier1.getString("id");
        	String key=entry.getString("score") + entry.getString("finalprice") + id1;
        	Integer temp = sortMap.get(key);
        	if(temp!=null) {
        		this.getModel().setValue("range", temp, i);
        	}
		}
        //        根据排名重新组装数据
        scoreList = this.getModel().getEntryEntity("supplierentry").stream().collect(Collectors.toList());
        scoreList.sort(new Comparator<DynamicObject>() {
            @Override
            public int compare(final DynamicObject o1, final DynamicObject o2) {
                int aver1 = o1.getInt("range");//排名顺序
                int aver2 = o2.getInt("range");
                return (aver1-aver2)>0?1:-1;
            }
        });
        ses.clear();
        for (int i = 0; i < scoreList.size(); i++) {
        	   DynamicObject entry=ses.addNew();
        	   copy(scoreList.get(i),entry ,i);
        }
		for (int i = 0; i < ses.size(); i++) {
			this.getModel().setValue("range", 0, i);
			DynamicObject entry = this.getModel().getEntryRowEntity("supplierentry", i);
			DynamicObject supplier1 = (DynamicObject) entry.get("supplier");
			String id1 = supplier1.getString("id");
			String key = entry.getString("score") + entry.getString("finalprice") + id1;
			Integer integer = sortMap.get(key);
			if (integer != null) {
				this.getModel().setValue("range", integer, i);
			}
		}
        this.getView().updateView("supplierentry");
    }

    /**
     * Copies one supplier row's values into a fresh row, setting seq to i+1 and keeping the row's
     * id. The technical and commercial file collections are recreated attachment by attachment
     * from fbasedataid. Fields not listed here are not carried into the new row.
     */
    protected void copy(final DynamicObject item, final DynamicObject entry, int i){
    	entry.set("seq", i+1);
        entry.set("id", item.get("id"));
        entry.set("supplier", item.get("supplier"));
        entry.set("score", item.get("score"));
        entry.set("range", item.get("range"));
        entry.set("winorder", item.get("winorder"));
        entry.set("isrecommended", item.get("isrecommended"));
        entry.set("finalprice", item.get("finalprice"));
        entry.set("finaltaxrate", item.get("finaltaxrate"));
        entry.set("finalvat", item.get("finalvat"));
        entry.set("finalexceptvat", item.get("finalexceptvat"));
        entry.set("tenderprice", item.get("tenderprice"));
        entry.set("tendertaxrate", item.get("tendertaxrate"));
        entry.set("tendervat", item.get("tendervat"));
        entry.set("tenderexceptvat", item.get("tenderexceptvat"));
        entry.set("finalrate", item.get("finalrate"));
        entry.set("rate", item.get("rate"));
//        将item的值取出来赋值给entry
        final DynamicObjectCollection techfile_new = item.getDynamicObjectCollection("techfile_new");
        final DynamicObjectCollection commfile_new = item.getDynamicObjectCollection("commfile_new");
        final DynamicObjectCollection techfile_new_entry = entry.getDynamicObjectCollection("techfile_new");
        final DynamicObjectCollection commfile_new_entry = entry.getDynamicObjectCollection("commfile_new");
        techfile_new.forEach(attachment -> {
			DynamicObject addNew = techfile_new_entry.addNew();
			addNew.set("fbasedataid", attachment.get("fbasedataid"));
		});
        commfile_new.forEach(attachment -> {
			DynamicObject addNew = commfile_new_entry.addNew();
			addNew.set("fbasedataid", attachment.get("fbasedataid"));
		});

        entry.set("commentdetail", item.get("commentdetail"));
        entry.set("comment", item.get("comment"));
        entry.set("techrounds", item.get("techrounds"));
        entry.set("bussrounds", item.get("bussrounds"));
    }

    /**
     * 排名
     *
     * @title 排名
     *
     */
    public void rangeSupplierEntryByFinalrate(){
        //根据评分重新排序获取排名
        DynamicObjectCollection ses=getModel().getEntryEntity("supplierentry");
        // Distinct final rates are collected as doubles and end in ascending order after the
        // reverse below. Each row's rank is its rate's position plus one, so equal rates share a
        // rank: rates 5, 3 and 5 give ranks 2, 1 and 2. A rate missing from the list ranks at its
        // size plus one.
        List<Double> scoreSet= ses.stream()
                .map(se -> se.getBigDecimal("finalrate"))
                .map(BigDecimal::doubleValue)
                .distinct()
                .sorted((p1, p2) -> Double.compare(p2, p1))
                .collect(Collectors.toList());
        int size = ses.size();
        //由小到大排序
        Collections.reverse(scoreSet);
        //排名
        for (int i=0;i<size;i++){
            BigDecimal p = getModel().getEntryRowEntity("supplierentry",i).getBigDecimal("finalrate");
            if(p==null){
                p=BigDecimal.ZERO;
            }
            int index = scoreSet.indexOf(p.doubleValue());
            if(index!=-1){
                getModel().setValue("range",index+1,i);
            }else{
                getModel().setValue("range",scoreSet.size()+1,i);
            }
        }
    }

    /**
     * 根据单据状态实现单据的布局
     *
     */
    private void setBillStatus() {
        // Maps the stored status to the bill toolbar state. A form opened read-only gets VIEW.
        // SAVE or DISBEGIN give EDIT for a loaded bill and ADDNEW for a new one, and SUBMIT gives
        // SUBMIT. AUDITING, AUDITED, SIGNED and PARTSIGNED give AUDIT, and INVALID gives VIEW. The
        // sign button starts hidden.
        IDataEntityProperty property = getModel().getProperty("billstatus");
        // 隐藏签约按钮
        getView().setVisible(Boolean.FALSE, new String[]{"sign"});
        if (property != null) {
            if (getView().getFormShowParameter().getStatus() == OperationStatus.VIEW) {
                ((IBillView) getView()).setBillStatus(BillOperationStatus.VIEW);
            } else {
                String value = (String) getModel().getValue("billstatus");
                if (BillStatusEnum.SAVE.getVal().equals(value) || BillStatusEnum.DISBEGIN.getVal().equals(value)) {
                    boolean bFromDb = getModel().getDataEntity().getDataEntityState().getFromDatabase();
                    if (bFromDb) {
                        ((IBillView) getView()).setBillStatus(BillOperationStatus.EDIT);
                    } else {
                        ((IBillView) getView()).setBillStatus(BillOperationStatus.ADDNEW);
                    }
                } else if (BillStatusEnum.SUBMIT.getVal().equals(value)) {
                    ((IBillView) getView()).setBillStatus(BillOperationStatus.SUBMIT);
                } else if (BillStatusEnum.AUDITING.getVal().equals(value) ||
                        BillStatusEnum.AUDITED.getVal().equals(value) ||
                        BillStatusEnum.SIGNED.getVal().equals(value) ||
                        BillStatusEnum.PARTSIGNED.getVal().equals(value)) {
                    ((IBillView) getView()).setBillStatus(BillOperationStatus.AUDIT);
                    // 未签约时显示签约按钮及签约状态
                    if (!BillStatusEnum.SIGNED.getVal().equals(value)) {
                        // In the audit group, the sign button and sign status show unless the bill
                        // is fully signed. Signed or partly signed bills hide audit and unaudit,
                        // and an AUDITING bill hides unaudit, sign and audit.
                        getView().setVisible(Boolean.TRUE, new String[]{"sign"});
                        getView().setVisible(Boolean.TRUE, new String[]{"signstatus"});
                    }
                    if (BillStatusEnum.SIGNED.getVal().equals(value)) {
                        getView().setVisible(Boolean.FALSE, new String[]{"bar_audit", "bar_unaudit"});
                        getView().setVisible(Boolean.TRUE, new String[]{"signstatus"});
                    } else if (BillStatusEnum.PARTSIGNED.getVal().equals(value)) {
                        getView().setVisible(Boolean.FALSE, new String[]{"bar_audit", "bar_unaudit"});
                        getView().setVisible(Boolean.TRUE, new String[]{"signstatus"});
                    }
                    if (BillStatusEnum.AUDITING.getVal().equals(value)) {
                        getView().setVisible(Boolean.FALSE, new String[]{"bar_unaudit","sign","bar_audit"});
                    }
                } else if (BillStatusEnum.INVALID.getVal().equals(value)) {
                    ((IBillView) getView()).setBillStatus(BillOperationStatus.VIEW);
                    getView().setVisible(Boolean.FALSE, new String[]{"bar_audit", "bar_unaudit"});
                }
            }
        }
    }

    /**
     * Suppresses the unsaved-changes prompt for a new bill (id 0) whose page-cache isChanged is 0.
     * It does the same for any bill in status PARTSIGNED, SIGNED, AUDITED, SUBMIT, AUDITING, A, B
     * or C.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        Object id = getModel().getValue("id");
        if (String.valueOf(id).equals("0")) {
            String changeFlag = getPageCache().get("isChanged");
            if (changeFlag != null && changeFlag.equals("0")) {
                getModel().setDataChanged(false);
            }
        }
        String billStatus = (String)getModel().getValue("billstatus");
        if(BillStatusEnum.PARTSIGNED.getVal().equals(billStatus)
        		||BillStatusEnum.SIGNED.getVal().equals(billStatus)
        		||BillStatusEnum.AUDITED.getVal().equals(billStatus)
        		||BillStatusEnum.SUBMIT.getVal().equals(billStatus)
        		||BillStatusEnum.AUDITING.getVal().equals(billStatus)){
        	getModel().setDataChanged(false);
        }
        if("A".equals(billStatus)
        	||"B".equals(billStatus)
        	||"C".equals(billStatus)){
        	getModel().setDataChanged(false);
        }
        
    }

    
    /**
     * 根据单据状态控制删除、发布中标公告及撤销中标公告按钮的显示
     *
     */
    private void controlListBtnStatus() {
        // The delete button shows only in status SAVE. The publish-announcement button shows only
        // for an AUDITED bill when the enable parameter is on and the project is a public bidding.
        // Revoke is then enabled only when a RELEASED decision announcement exists for the
        // project.
        DynamicObject src = getModel().getDataEntity();
        Object id = src.getPkValue();
        String billStatus = src.getString("billstatus");
        IFormView view = getView();
        if (BillStatusEnum.SAVE.getVal().equals(billStatus)) {
            view.setVisible(Boolean.TRUE, new String[]{"bar_del"});
        } else {
            view.setVisible(Boolean.FALSE, new String[]{"bar_del"});
        }

        if(BillStatusEnum.AUDITED.getVal().equals(billStatus)){
        	String appId = getView().getFormShowParameter().getServiceAppId();
    		boolean enable = SystemParamHelper.getSystemParameter(appId,OrgUnitHelper.ROOT_ORG_ID,"enable");
    		if(!enable){
    			view.setVisible(Boolean.FALSE, new String[]{"releasedescacco"});
    		}else{
    			Object pkid = annocumentService.getProjectPKId(id);
    			DynamicObject project = BusinessDataServiceHelper.loadSingle(pkid, FormTypeConstants.getFormConstant("project",this.getClass()));
    			if(BidModeHelper.isPublicBidding(project)){
    				view.setVisible(Boolean.TRUE, new String[]{"releasedescacco"});
    				
    	            Long projectId = src.getLong("bidproject.id");
    	            QFilter bidProjectQFilter = new QFilter("bidproject","=",projectId.toString());
    	            QFilter annotypeQFilter = new QFilter("annotype","=","decision");
    	            QFilter billstatusFilter = new QFilter("billstatus","=",BillStatusEnum.RELEASED.getVal());
    	            Boolean canRevokedescacco = QueryServiceHelper.exists("bid_announcement", new QFilter[]{bidProjectQFilter,annotypeQFilter,billstatusFilter});
    	            
    	            if(canRevokedescacco){
    	                view.setEnable(Boolean.TRUE, new String[]{"revokedescacco"});
    	            }else {
    	                view.setEnable(Boolean.FALSE, new String[]{"revokedescacco"});
    	            }
    			}else{
    				view.setVisible(Boolean.FALSE, new String[]{"releasedescacco"});
    			}
    		}
        }else{
        	view.setVisible(Boolean.FALSE, new String[]{"releasedescacco"});
        }
    }


    /**
     * 发布中标公告
     *
     */
    private void itemClickAnnouncementProMsg() {
        // Opens the decision announcement for sections that do not have one yet, after removing
        // sections already present in the project's announcements. With none left, a tip is shown.
        // The choice between opening directly and opening the picker uses the section count before
        // that removal. A two-section bill with one announced section therefore still opens the
        // picker, with one section in it.
        DynamicObject src = getModel().getDataEntity();
        Object id = src.getPkValue();
        DynamicObject org = src.getDynamicObject("org");
        Long mainOrgId = (Long) org.getPkValue();
        Object pkid = annocumentService.getProjectPKId(id);
        Map<String, Object> pidAndSecColMap = annocumentService.getPidAndSecCol(id);
        if (pidAndSecColMap != null) {
            List<Map<String, Object>> sectionList = (List<Map<String, Object>>) pidAndSecColMap.get("sectionList");
            if (sectionList != null && sectionList.size() > 0) {
                DynamicObject[] announcements = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("decisionannouncement",this.getClass()),
                        "section",
                        new QFilter[]{new QFilter("bidproject", "=", pkid.toString())});
                Set<String> isExitSectionSet = Arrays.stream(announcements)
                        .map(item -> item.getString("section"))
                        .collect(Collectors.toSet());
                int sectionSum = sectionList.size();
                for (Iterator<Map<String, Object>> iterator = sectionList.iterator(); iterator.hasNext(); ) {
                    Map<String, Object> section = iterator.next();
                    if (isExitSectionSet.contains(section.get("sectionPkid").toString())) {
                        iterator.remove();
                    }
                }
                if (sectionList.size() == 0) {
                    //校验发布中标公告
                    getView().showTipNotification(
                            ResManager.loadKDString("该招标项不存在未发布中标公告的标段，不允许发布。", "BidDecisionListUI_38", "scm-bid-formplugin", new Object[0]));
                    return;
                }
                // With one section, a new announcement opens directly with the remaining section
                // list.
                if (sectionSum == 1) {
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setFormId(FormTypeConstants.getFormConstant("decisionannouncement",this.getClass()));
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    annocumentService.getBillStatus(pkid, "decision");
                    showParameter.setStatus(OperationStatus.ADDNEW);
                    showParameter.setCustomParam("dbid", id);
                    showParameter.setCustomParam("pkid", pkid);
                    showParameter.setCustomParam("mainOrgId", mainOrgId);
                    showParameter.setCustomParam("parentType", "decision");
                    showParameter.setCustomParam("sectionList", sectionList);
                    showParameter.setCaption(ResManager.loadKDString("中标公告", "BidDecisionEditUI_3", "scm-bid-formplugin", new Object[0]));
                    showParameter.setHasRight(true);
                    getView().showForm(showParameter);
                } else {
                    // With several sections, a modal picker opens with operType opendecianno, and
                    // closedCallBack turns the choice into a new announcement.
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId(FormTypeConstants.getFormConstant("annosection",this.getClass()));
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    showParameter.setStatus(OperationStatus.VIEW);
                    showParameter.setCustomParam("sectionList", sectionList);
                    showParameter.setCustomParam("pkid", pkid);
                    showParameter.setCustomParam("id", id);
                    showParameter.setCustomParam("dbid", id);
                    showParameter.setCustomParam("mainOrgId", mainOrgId);
                    showParameter.setCustomParam("parentType", "decision");
                    showParameter.setCustomParam("operType","opendecianno");
                    showParameter.setCloseCallBack(new CloseCallBack(this, FormTypeConstants.getFormConstant("annosection",this.getClass())));
                    showParameter.setHasRight(true);
                    getView().showForm(showParameter);
                }
            }
        }
    }

    /**
     * 查看中标公告
     *
     */
    private void itemClickCheckAnnouncement(){
        // Opens the decision announcement list in a new tab, filtered by the project pk from
        // getPidAndSecCol. Nothing opens when that map is null.
        DynamicObject src = getModel().getDataEntity();
        Object id = src.getPkValue();
        Map<String, Object> pidAndSecColMap = annocumentService.getPidAndSecCol(id);
        if (pidAndSecColMap != null) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId(FormTypeConstants.getFormConstant("decisionannouncement",this.getClass()));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("parentType", "decision");
            showParameter.setCustomParam("projectPkid", pidAndSecColMap.get("projectPkid"));
            getView().showForm(showParameter);
        }

    }

    /**
     * 撤销中标公告
     *
     */
    private void itemClickRevokeAnnouncement() {
        // With one section, the project's decision announcement is revoked directly if it is
        // RELEASED. With several, a modal picker opens with operType revokedescanno, and
        // closedCallBack revokes the chosen section's announcement.
        DynamicObject src = getModel().getDataEntity();
        Object id = src.getPkValue();
        DynamicObject org = src.getDynamicObject("org");
        Long mainOrgId = (Long) org.getPkValue();
        Object pkid = annocumentService.getProjectPKId(id);
        Map<String, Object> pidAndSecColMap = annocumentService.getPidAndSecCol(id);
        if (pidAndSecColMap != null) {
            List<Map<String, Object>> sectionList = (List<Map<String, Object>>) pidAndSecColMap.get("sectionList");
            if (sectionList != null && sectionList.size() > 0) {
                if (sectionList.size() == 1) {
                    String billStatus = annocumentService.getBillStatus(pkid, "decision");
                    if (billStatus != null) {
                        if (billStatus.equals(BillStatusEnum.SAVE.getVal())) {
                            getView().showTipNotification(ResManager.loadKDString("未发布中标公告，无需撤销。", "BidDecisionEditUI_5", "scm-bid-formplugin", new Object[]{}));
                        }
                        if (billStatus.equals(BillStatusEnum.RELEASED.getVal())) {
                            annocumentService.changeAnnoStatusToA(pkid, "decision");
                            getView().showSuccessNotification(ResManager.loadKDString("撤销中标公告成功。", "BidDecisionEditUI_6", "scm-bid-formplugin", new Object[]{}));
                        }
                    } else {
                        getView().showTipNotification(ResManager.loadKDString("未发布中标公告，无需撤销。", "BidDecisionEditUI_5", "scm-bid-formplugin", new Object[]{}));
                    }
                } else {
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId(FormTypeConstants.getFormConstant("annosection",this.getClass()));
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    showParameter.setStatus(OperationStatus.VIEW);
                    showParameter.setCustomParam("sectionList", sectionList);
                    showParameter.setCustomParam("pkid", pkid);
                    showParameter.setCustomParam("id", id);
                    showParameter.setCustomParam("mainOrgId", mainOrgId);
                    showParameter.setCustomParam("operType", "revokedescanno");
                    showParameter.setCloseCallBack(new CloseCallBack(this, FormTypeConstants.getFormConstant("annosection",this.getClass())));
                    getView().showForm(showParameter);
                }
            }
        }
    }
    /**
     * 判断是否隐藏分数所用的决标方式标识
     */
    public Long getDecideWayToWhetherHideScore(){
    	// This fixed decide-way id is the default decide way set in afterBindData and the id that
    	// isExistScore compares against.
    	return Long.parseLong("493255064807351296");
    }

}
