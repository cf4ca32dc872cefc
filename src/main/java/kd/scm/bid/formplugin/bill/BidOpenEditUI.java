/*
 * Drives the edit page of a bid-opening bill: before binding it sorts each section's suppliers by
 * tender date, fills missing procurement-detail rows from the project, restores saved tax rates,
 * pulls tender records and payment status into the supplier rows, and then sets which columns,
 * buttons and fields are shown or editable. The settings depend on bill status, the project's
 * opening order (technical first or business first), its document type and the root-org "enable"
 * system parameter. beforeDoOperation checks save, submit, confirm-open, expert extraction and
 * supplier invalidation. Confirm dialogs keep the user's answer in page-cache keys and invoke the
 * operation again, and that second run reads the key. afterDoOperation multiplies the rates by 100
 * again, resets the detail link captions and reruns the column and colour logic. closedCallBack
 * merges what child forms return (expert pick, expert extraction, file upload, per-supplier price
 * detail) back into the model.
 */
package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scm.bid.business.bill.IBidOpenService;
import kd.scm.bid.business.bill.IBidPayService;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.bill.serviceImpl.BidOpenServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidPayServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.business.helper.BidFileHelper;
import kd.scm.bid.business.helper.BidStepInteractiveHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.EvalItemType;
import kd.scm.bid.common.enums.ScoreMode;
import kd.scm.bid.common.enums.ScoreType;
import kd.scm.bid.common.util.BidMessageUtil;
import kd.scm.bid.common.util.BidOpenUtil;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.SystemParamHelper;
import kd.scm.bid.formplugin.util.ReBackBidUtil;

/**
 * 开标单编辑界面的插件类
 */
public class BidOpenEditUI extends BidBillEdit implements BeforeF7SelectListener, UploadListener, CellClickListener {

	/**
	 * Service for the bill itself: loads a bill by id, deletes attachment records with no bill,
	 * checks whether the next project step has started and updates stored file counts.
	 */
	private IBidOpenService bidOpenService = new BidOpenServiceImpl();

	/**
	 * Used only in beforeBindData to load the whole project and read its per-section material
	 * detail rows.
	 */
	private IBidProjectService projectService = new BidProjectServiceImpl();

	/**
	 * A second, separate instance of the same project service implementation, used by
	 * canProficientadjust to load the whole project.
	 */
	private IBidProjectService bidProjectService = new BidProjectServiceImpl();

	/**
	 * Holds the same text that confirmCallBack compares as a literal when it handles the
	 * submit-confirm answer.
	 */
	private static final String CALLBACK_MESSAGESUBMIT = "submitMessage";

	/**
	 * Copy of the evaluation group rows ("entryentity") taken in afterBindData.
	 * setFlexStatusByType rebuilds the groups from it after the score type changes, and
	 * beforeClosed drops it once the bill exists in the database.
	 */
	private DynamicObjectCollection dataEntities = null;

	/**
	 * Default technical and business weights, 0.40 and 0.60, which sum to 1. They are applied when
	 * the project has both weights at zero, when online evaluation is off and a weight is empty,
	 * and when the score type changes to a value other than SUM.
	 */
	private static BigDecimal techWeightValue = BigDecimal.valueOf(0.40);
	private static BigDecimal comWeightValue = BigDecimal.valueOf(0.60);

	/**
	 * Same text as the callback id that confirmCallBack matches before it invokes submit again.
	 */
	private static final String CALLBACK_PROFICIENT = "callback_proficient";

	/**
	 * Payment service whose two maps, pay status and actually paid sum, are keyed by
	 * "section-supplierId" or "-supplierId" and feed setDeposittype and checkPay.
	 */
	private IBidPayService bidPayService = new BidPayServiceImpl();

	/**
	 * Runs before the form binds data. The steps go in this order: sort suppliers, lock read-only
	 * statuses, add missing detail rows per supplier, copy saved rates, copy tender records, copy
	 * open times, fill payment status, then refresh the grids.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// The sort goes first, so every later loop in this method and the grid work on supplier
		// collections that are already in tender-date order.
		this.setTenderDateSort();
		// 附件
		AttachmentPanel attachmentPanel = (AttachmentPanel) this.getView().getControl("attachmentpanel");
		attachmentPanel.getAttachmentData();
		// Bills in OPEN, INVALID or AUDITING status, or with the raw status "P", switch the whole
		// bill view to VIEW, so they cannot be edited from here.
		String status = (String) this.getModel().getValue("billstatus");
		if (StringUtils.equals(status, BillStatusEnum.OPEN.getVal())
				|| StringUtils.equals(status, BillStatusEnum.INVALID.getVal())
				|| StringUtils.equals(status, BillStatusEnum.AUDITING.getVal())
				|| StringUtils.equals(status, "P")) {
			((IBillView) this.getView()).setBillStatus(BillOperationStatus.VIEW);
		}

		// Starts as the localized "edit" caption. It changes to "view" when the status test below
		// fails. That test reads only the bill status, so every supplier row in the bill ends up
		// with the same caption.
		String purdetailText = ResManager.loadKDString("编辑", "BidOpenEditUI_0", "scm-bid-formplugin",
				new Object[0]);
		DynamicObject bidOpen = this.getModel().getDataEntity(true);
		DynamicObject bidProject = (DynamicObject) bidOpen.get("bidproject");
		DynamicObject bidProjectData = null;
		if (bidProject != null) {
			// Loads the whole project only when the bill has one. Without a project,
			// supplierDetail stays null and no detail rows are added.
			bidProjectData = this.projectService.getBidProjectAllById(bidProject.getLong("id"));
		}
		DynamicObjectCollection sectionColl = bidOpen.getDynamicObjectCollection("bidsection");
		if (sectionColl != null && sectionColl.size() > 0) {
			DynamicObjectCollection supplierDetail;
			DynamicObjectCollection supplierEntry;
			int k;
			for (k = 0; k < sectionColl.size(); ++k) {
				supplierDetail = null;
				if (bidProjectData != null) {
					// The project's material detail rows for the section with this name. They
					// serve as the template rows copied to any supplier that has none yet.
					supplierDetail = this.projectService
							.getMaDetailCollectionByProjectAndSec(bidProjectData,
									sectionColl.get(k).getString("sectionname"));
				}
				DynamicObjectCollection purDeatils = (sectionColl.get(k))
						.getDynamicObjectCollection("supplierdetail");
				supplierEntry = (sectionColl.get(k))
						.getDynamicObjectCollection("supplierentry");
				if (supplierEntry != null && supplierEntry.size() > 0) {
					for (int k1 = 0; k1 < supplierEntry.size(); ++k1) {
						int m;
						DynamicObject newSupplierDetail;
						DynamicObject supplier = (DynamicObject) (supplierEntry.get(k1))
								.get("supplier");
						supplierEntry.get(k1).set("purdetail", purdetailText);
						// The "edit" caption stays only when the bill status is "A" or "D". Every
						// other status, null excluded, gets the "view" caption.
						if (!status.equals(OperationStatus.VIEW.getValue() + "")
								&& ("A".equals(status) || "D".equals(status))) {
						} else {
							purdetailText = ResManager.loadKDString("查看", "BidOpenEditUI_1",
									"scm-bid-formplugin",
									new Object[0]);

							supplierEntry.get(k1).set("purdetail", purdetailText);
						}

						// Set true when this supplier already owns at least one detail row in the
						// section. The copy below then runs only once per supplier, so opening the
						// bill again does not duplicate rows.
						boolean isInit = false;
						for (m = 0; m < purDeatils.size(); ++m) {
							if (supplier != null &&
									purDeatils.get(m).get("pursupplier") != null
									&& purDeatils.get(m).getDynamicObject("pursupplier")
									.getPkValue().equals(supplier.getPkValue())) {
								isInit = true;
								break;
							}
						}
						if (!isInit) {
							if (supplierDetail != null && supplierDetail.size() > 0) {
								for (m = 0; m < supplierDetail.size(); ++m) {
									newSupplierDetail = purDeatils.addNew();
									// seq is the collection size right after addNew, which is the
									// 1-based position of the new row. With 3 existing rows, the
									// new row gets seq 4.
									newSupplierDetail.set("seq", Integer.valueOf(purDeatils.size()));
									newSupplierDetail.set("pursupplier", supplier);
									newSupplierDetail.set("purentrycontent",
											supplierDetail.get(m).get("purentrycontent"));
									newSupplierDetail.set("purentryproject",
											supplierDetail.get(m).get("purentryproject"));
									newSupplierDetail.set("materialid",
											supplierDetail.get(m).get("materialid"));
									newSupplierDetail.set("materialdes",
											supplierDetail.get(m).get("materialdes"));
									newSupplierDetail.set("qty",
											supplierDetail.get(m).get("qty"));
									// In the "rebm" app the bill-of-quantities number, name and
									// resource item are copied as well.
									if (StringUtils.equals("rebm", getOpenAppId())) {
										newSupplierDetail.set("listnumber", (supplierDetail.get(m))
												.get("listnumber"));
										newSupplierDetail.set("listname", (supplierDetail.get(m))
												.get("listname"));
										newSupplierDetail.set("resourceitem", (supplierDetail.get(m))
												.get("resourceitem"));
									}
								}
							}
						}
					}
				}
			}
		}
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		// Reloads the saved copy of the bill from the database, so the rates written into the
		// model come from what was stored and not from values already changed on screen.
		DynamicObject bidOpenEdit = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), dataEntity.getDataEntityType().getName());
		showRateEntityDate(dataEntity, bidOpenEdit);
		// 开标记录节点的数据填写
		this.setTenRecordData(dataEntity, bidProject);
		// Copies the project's name into a field of its own on the bill.
		dataEntity.set("bidprojectname", dataEntity.getString("bidproject.name"));

		setOpenTimeValue(dataEntity);
		// Fills deposit type and amount from the payment service and sets which supplier columns
		// and buttons can be used. The argument does not change what it does.
		setDeposittype(Boolean.TRUE);
		// Both grids are refreshed because the steps above changed the supplier and detail rows in
		// the data entity directly, without going through the model.
		this.getView().updateView("bidsection");
		this.getView().updateView("supplierentry");
	}

	/**
	 * Only in status "D", copies the project's combined, technical and business open times into
	 * the bill, both into the editable fields and into the matching "l"-prefixed fields. It also
	 * picks the re-bid type unless the bill came from a re-bid. The bill must have a project,
	 * otherwise getting its key fails.
	 */
	protected void setOpenTimeValue(DynamicObject dataEntity) {
		String billstatus = dataEntity.getString("billstatus");
		if (!"D".equals(billstatus)) {
			return;
		}

		Object bidProjectId = dataEntity.getDynamicObject("bidproject").getPkValue();
		// Reads only the three time fields of the app's project form by id. When no project row is
		// found, the times stay as they are.
		DynamicObject project = QueryServiceHelper.queryOne(FormTypeConstants.getFormConstant("project",
				this.getClass()), "bidopentime,techopenbidtime,busopenbidtime", new QFilter[]{new QFilter("id", "=", bidProjectId)});

		if (project != null) {
			dataEntity.set("bidopentime", project.getDate("bidopentime"));
			dataEntity.set("techopenbidtime", project.getDate("techopenbidtime"));
			dataEntity.set("busopenbidtime", project.getDate("busopenbidtime"));
			dataEntity.set("lbidopentime", project.getDate("bidopentime"));
			dataEntity.set("ltechopenbidtime", project.getDate("techopenbidtime"));
			dataEntity.set("lbusopenbidtime", project.getDate("busopenbidtime"));
		}

		boolean isfromreback = dataEntity.getBoolean("isfromreback");
		// A BUSSINESS document type gives the re-bid type BUSSINESS. Otherwise a "totaltechnical"
		// back-bid way gives MULTI. Any other combination leaves rebacktype unchanged.
		if (!isfromreback) {
			String doctype = dataEntity.getString("bidproject.doctype");
			if ("BUSSINESS".equals(doctype)) {
				dataEntity.set("rebacktype", "BUSSINESS");
			} else {
				String backbidway = dataEntity.getString("bidproject.backbidway");
				if ("totaltechnical".equals(backbidway)) {
					dataEntity.set("rebacktype", "MULTI");
				}
			}
		}
	}

	/**
	 * For "D" bills that did not come from a re-bid, copies each supplier's latest tender record
	 * (illegal flag, IP, tender, record link caption) onto its supplier row. Suppliers that must
	 * tender again lose any earlier record.
	 */
	protected void setTenRecordData(DynamicObject dataEntity, DynamicObject bidProject) {
		String billstatus = dataEntity.getString("billstatus");
		boolean isfromreback = dataEntity.getBoolean("isfromreback");

		if (!"D".equals(billstatus) || isfromreback) {
			return;
		}

		// 获取项目下所有供应商响应记录
		DynamicObject[] tenderrecords = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("tenderrecord", this.getClass()),
				"tender,type,operatetime,ip,isillegalbid,sectionname,supplier",
				new QFilter[]{new QFilter("bidproject", "=", bidProject.getPkValue())});

		if (tenderrecords.length == 0) {
			return;
		}

		// 获取需重新响应的供应商
		List<String> needReTenSuppliers = this.getNeedReTenSupplier(dataEntity.getLong("bidpublishid"));

		// 以标段名+供应商id为键存放响应记录
		Map<String, DynamicObject> map = new HashMap<>(16);

		for (DynamicObject tenderrecord : tenderrecords) {
			String sectionName = tenderrecord.getString("sectionname");
			DynamicObject supplier = tenderrecord.getDynamicObject("supplier");
			if (supplier != null) {
				Object supplierId = supplier.getPkValue();
				map.put(sectionName + supplierId, tenderrecord);
			}
		}

		DynamicObjectCollection bidsection = dataEntity.getDynamicObjectCollection("bidsection");

		// 遍历包，循环供应商分录，复制响应记录
		bidsection.forEach(e -> {
			String sectionname = e.getString("sectionname");
			DynamicObjectCollection supplierentry = e.getDynamicObjectCollection("supplierentry");

			supplierentry.forEach(s -> {
				// Every supplier row here must have a supplier, otherwise reading its key fails.
				Object supplier1 = s.getDynamicObject("supplier").getPkValue();
				boolean isTen = s.getBoolean("supplier_istender");
				DynamicObject row = map.get(sectionname + supplier1);

				// Rows not marked as tendering take the record only when one exists and the
				// supplier is not on the must-tender-again list. Otherwise the four fields are set
				// to null so no stale record shows.
				if (!isTen) {
					// 需重新响应的供应商不带出原响应记录
					boolean isNeedReTen = needReTenSuppliers.contains(sectionname + supplier1);

					if (row != null && !isNeedReTen) {
						s.set("isillegalbid", row.get("isillegalbid"));
						s.set("supplier_ip", row.get("ip"));
						s.set("tender", row.get("tender"));
						s.set("tenderrecord", ResManager.loadKDString("查看", "BidOpenEditUI_1",
								"scm-bid-formplugin",
								new Object[0]));
					} else {
						// 无可用响应记录，则清空
						s.set("isillegalbid", null);
						s.set("supplier_ip", null);
						s.set("tender", null);
						s.set("tenderrecord", null);
					}
				} else {
					// Rows that are tendering keep their current values when no record exists. The
					// return leaves only this row's lambda, and the loop goes on with the next
					// row.
					if (row == null) {
						return;
					}
					s.set("isillegalbid", row.get("isillegalbid"));
					s.set("supplier_ip", row.get("ip"));
					s.set("tender", row.get("tender"));
					s.set("tenderrecord", ResManager.loadKDString("查看", "BidOpenEditUI_1",
							"scm-bid-formplugin",
							new Object[0]));
				}
			});
		});
	}

	/**
	 * 获取需重新响应的供应商
	 *
	 * @param publishId 发标单id
	 * @return 标段名与供应商id拼接后的列表
	 */
	protected List<String> getNeedReTenSupplier(long publishId) {
		// An id of 0 means the bill has no publish bill, so the list is empty and no supplier
		// counts as having to tender again.
		List<String> supplierIds = new ArrayList<>(16);
		if (publishId == 0) {
			return supplierIds;
		}

		// Loads only the section and supplier fields needed to read each supplier's tender
		// strategy.
		DynamicObject publish = BusinessDataServiceHelper.loadSingle(
				publishId,
				FormTypeConstants.getFormConstant("bidpublish", this.getClass()),
				String.join(",", "bidsection", "sectionname", "supplierentry", "supplier", "tenderstrategy"));
		if (publish == null) {
			return supplierIds;
		}

		DynamicObjectCollection bidsection = publish.getDynamicObjectCollection("bidsection");

		// 遍历，获取需重新响应的供应商
		bidsection.forEach(e -> {
			String sectionname = e.getString("sectionname");
			DynamicObjectCollection supplierentry = e.getDynamicObjectCollection("supplierentry");
			supplierentry.forEach(s -> {
				String tenderstrategy = s.getString("tenderstrategy");
				// Only the NEEDBID strategy counts. The key is built the same way as in
				// setTenRecordData, section name plus supplier id with no separator, so contains()
				// lookups there match.
				if ("NEEDBID".equals(tenderstrategy)) {
					DynamicObject supplier = s.getDynamicObject("supplier");
					if (supplier != null) {
						Object supplierId = supplier.getPkValue();
						supplierIds.add(sectionname + supplierId);
					}
				}
			});
		});
		return supplierIds;
	}


	/**
	 * Hands the app id, project and bill to BidOpenUtil.setPurDetail, which fills the base-price
	 * and bottom-section data, then refreshes the base price and both bottom grids so the result
	 * shows.
	 */
	public void setTotalFinalAuditAmount() {

		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObject bidProjectData = dataEntity.getDynamicObject("bidproject");
		String appId = this.getOpenAppId();
		BidOpenUtil.setPurDetail(appId, bidProjectData, dataEntity);
		getView().updateView("baseprice");
		getView().updateView("bottomsection");
		getView().updateView("bottomentry");

	}

	// 用已保存单据中的税率回填当前分录，数值乘以100
	public void showRateEntityDate(DynamicObject obj, DynamicObject now) 
	{
		// obj is the live model entity and now is the copy freshly loaded from the database. The
		// first pass puts the saved rates into a map, and the second writes them into the matching
		// live rows.
		DynamicObjectCollection bidSectionColl = obj.getDynamicObjectCollection("bidsection");
		DynamicObjectCollection oldBidSectionColl = now.getDynamicObjectCollection("bidsection");
		
		// Keys for supplier rows are section name + supplier id + "taxRate" or "rate". Keys for
		// detail rows are section name + supplier id + "|content|material key|project
		// id|description" plus "detailTaxRate" or "detailRate". When two saved rows share a key,
		// the later one wins.
		Map<String, BigDecimal> oldTaxRateMap = new HashMap<String, BigDecimal>();// 存放之前的关联税率
		for (int i = 0; i < oldBidSectionColl.size(); i++) {// 循环取得之前的关联税率及物料关联税率
			String sectionName = oldBidSectionColl.get(i).getString("sectionname");
			DynamicObjectCollection oldSupplierEntryList = oldBidSectionColl.get(i)
					.getDynamicObjectCollection("supplierentry");

			for (DynamicObject oldSupplierEntry : oldSupplierEntryList) {
				DynamicObject supplier = oldSupplierEntry.getDynamicObject("supplier");
				if (supplier != null) {
					String taxRateKey = sectionName + supplier.getString("id") + "taxRate";
					String rateKey = sectionName + supplier.getString("id") + "rate";
					oldTaxRateMap.put(taxRateKey, oldSupplierEntry.getBigDecimal("supplier_taxrate"));
					// Null rates are stored too. The null checks in the second pass then skip
					// them, so the live value stays.
					oldTaxRateMap.put(rateKey, oldSupplierEntry.getBigDecimal("supplier_rate"));
				}
			}

			DynamicObjectCollection oldSupplierDetailList = oldBidSectionColl.get(i)
					.getDynamicObjectCollection("supplierdetail");
			for (DynamicObject oldSupplierDetail : oldSupplierDetailList) {
				DynamicObject supplier = oldSupplierDetail.getDynamicObject("pursupplier");
				if (supplier != null) {
					DynamicObject biddingDetailMaterial = oldSupplierDetail.getDynamicObject("materialid");
					// Empty material, project or description become empty strings. Example:
					// section "A", supplier 7, content "pipe" and nothing else gives "A7|pipe|||".
					String key = sectionName + supplier.getString("id") + '|'
							+ oldSupplierDetail.getString("purentrycontent") + '|'
							+ (biddingDetailMaterial == null ? "" : biddingDetailMaterial.getPkValue()) + '|'
							+ (oldSupplierDetail.getDynamicObject("purentryproject") == null ? ""
									: oldSupplierDetail.getDynamicObject("purentryproject").getString("id"))
							+ '|'
							+ (oldSupplierDetail.getString("materialdes") == null ? ""
									: oldSupplierDetail.getString("materialdes"));
					// The "rebm" app appends the resource item key, so detail rows that differ
					// only by resource item keep their own rates.
					if ("rebm".equals(getOpenAppId())) {
						key = key + '|' + (oldSupplierDetail.getDynamicObject("resourceitem") == null ? ""
								: oldSupplierDetail.getDynamicObject("resourceitem").getPkValue().toString());
					}
					String detailTaxRateKey = key + "detailTaxRate";
					String detailRateKey = key + "detailRate";
					oldTaxRateMap.put(detailTaxRateKey, oldSupplierDetail.getBigDecimal("taxrate"));
					oldTaxRateMap.put(detailRateKey, oldSupplierDetail.getBigDecimal("costrate"));
				}
			}
		}

		// Second pass over the live sections. Rows without a matching key keep their value, and
		// matched values are multiplied by 100, so a saved 0.13 becomes 13.00.
		for (int i = 0; i < bidSectionColl.size(); i++) {
			DynamicObjectCollection supplierEntry = bidSectionColl.get(i)
					.getDynamicObjectCollection("supplierentry");
			DynamicObjectCollection supplierDetail = bidSectionColl.get(i)
					.getDynamicObjectCollection("supplierdetail");
			String sectionName = bidSectionColl.get(i).getString("sectionname");
			if (supplierEntry != null && supplierEntry.size() > 0) {
				for (int j = 0; j < supplierEntry.size(); ++j) {
					DynamicObject supplier = (DynamicObject) (supplierEntry.get(j))
							.get("supplier");
					if (supplier != null) {
						String supplierId = supplier.getString("id");
						String taxRateKey = sectionName + supplierId + "taxRate";
						String rateKey = sectionName + supplierId + "rate";
						if (oldTaxRateMap.get(taxRateKey) != null) {
							supplierEntry.get(j).set("supplier_taxrate",
									oldTaxRateMap.get(taxRateKey).multiply(new BigDecimal("100")));
						}
						if (oldTaxRateMap.get(rateKey) != null) {
							supplierEntry.get(j).set("supplier_rate",
									oldTaxRateMap.get(rateKey).multiply(new BigDecimal("100")));
						}
					}
				}
			}

			if (supplierDetail != null && supplierDetail.size() > 0) {
				for (int m = 0; m < supplierDetail.size(); m++) {
					DynamicObject supplierDetailEntry = supplierDetail.get(m);
					DynamicObject supplier = supplierDetailEntry.getDynamicObject("pursupplier");
					if (supplier != null) {
						String supplierId = supplier.getString("id");
						DynamicObject detailMaterial = supplierDetailEntry.getDynamicObject("materialid");
						String key = sectionName + supplierId + '|'
								+ supplierDetailEntry.getString("purentrycontent") + '|'
								+ (detailMaterial == null ? "" : detailMaterial.getPkValue()) + '|'
								+ (supplierDetailEntry.getDynamicObject("purentryproject") == null ? ""
										: supplierDetailEntry.getDynamicObject("purentryproject").getString("id"))
								+ '|' + (supplierDetailEntry.getString("materialdes") == null ? ""
										: supplierDetailEntry.getString("materialdes"));
						// Must build the key exactly like the first pass, including the "rebm"
						// suffix, or no saved detail rate will match.
						if ("rebm".equals(getOpenAppId())) {
							key = key + '|' + (supplierDetailEntry.getDynamicObject("resourceitem") == null ? ""
									: supplierDetailEntry.getDynamicObject("resourceitem").getPkValue().toString());
						}
						String detailTaxRateKey = key + "detailTaxRate";
						String detailRateKey = key + "detailRate";
						if (oldTaxRateMap.get(detailTaxRateKey) != null) {
							supplierDetail.get(m).set("taxrate",
									oldTaxRateMap.get(detailTaxRateKey).multiply(new BigDecimal("100")));
						}
						if (oldTaxRateMap.get(detailRateKey) != null) {
							supplierDetail.get(m).set("costrate",
									oldTaxRateMap.get(detailRateKey).multiply(new BigDecimal("100")));
						}
					}
				}
			}
		}
	}

    /**
     * 控制供应商那一块的按钮
     */
    private void setDeposittype(Boolean isInit) {
        // Reads the bill status once. The rules below decide from it which supplier columns can be
        // edited.
        DynamicObject bidOpen = this.getModel().getDataEntity(true);
        String billstatus = bidOpen.getString("billstatus");
        DynamicObject bidProject = bidOpen.getDynamicObject("bidproject");

        // 查询项目的保证金与收费阶段设置
        QFilter qFilter1 = new QFilter("id", "=", bidProject.getPkValue());
        DynamicObject tempBidProject = QueryServiceHelper.queryOne("bid_project"
                , "id, isdeposit,chargingstage,enablemultisection,issupplierget"
                , new QFilter[]{qFilter1});
        String chargingstage = tempBidProject.getString("chargingstage");
        // When the charging stage is "notstage", isdeposit stays false and payment keys use the
        // "-supplierId" form.
        Boolean isNotStageFlag = !"notstage".equals(chargingstage);

        // 按缴费单状态回填供应商的缴费情况与保证金
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection sectionCollection = dataEntity.getDynamicObjectCollection("bidsection");
        // Both maps come from the payment service for the project and are looked up with the same
        // key built below.
        Map<String, String> sMap = bidPayService.getPayListStatusByBidProjectId(tempBidProject.getLong("id"));
        Map<String, BigDecimal> pMap = bidPayService.getPayListRealsumByBidProjectId(tempBidProject.getLong("id"));
        boolean isdeposit = false;
        if (isNotStageFlag) {
            isdeposit = tempBidProject.getBoolean("isdeposit");
            if (!isdeposit) {
                boolean enablemultisection = tempBidProject.getBoolean("enablemultisection");
                boolean issupplierget = tempBidProject.getBoolean("issupplierget");
                // Deposits are tracked per section when the project has isdeposit set, or when it
                // uses several sections and issupplierget is set.
                isdeposit = enablemultisection && issupplierget;
            }

        }
        // When no payment record exists for the project, the whole loop is skipped and the deposit
        // fields keep what was loaded.
        for (int i = 0; sMap.size() > 0 && i < sectionCollection.size(); i++) {
            DynamicObject sectionEntry = sectionCollection.get(i);
            DynamicObjectCollection supplierEntry = sectionEntry.getDynamicObjectCollection("supplierentry");

            for (int j = 0; j < supplierEntry.size(); j++) {
                DynamicObject entry = supplierEntry.get(j);
                DynamicObject supplier = entry.getDynamicObject("supplier");
                if (supplier != null) {
                    // Per-project key "-1001", or per-section key "Lot1-1001" when isdeposit is
                    // true.
                    String key = "-" + supplier.getPkValue();
                    if (isdeposit) {
                        key = sectionEntry.get("sectionname") + "-" + supplier.getPkValue();
                    }
                    String payStatus = sMap.get(key);
                    if (payStatus != null) {
                        // Pay status "0", "1" or "4" marks the row UNPAY with a zero deposit. "2"
                        // marks it PAID with the sum actually paid. Any other status leaves the
                        // row as it is.
                        if ((!payStatus.equals("0")) && (!payStatus.equals("1")) && (!payStatus.equals("4"))) {
                            if (payStatus.equals("2")) {
                                entry.set("supplier_deposittype", "PAID");
                                entry.set("supplier_deposit", pMap.get(key));
                            }
                        } else {
                            entry.set("supplier_deposittype", "UNPAY");
                            entry.set("supplier_deposit", BigDecimal.ZERO);
                        }
                    }
                }
            }
        }
        // 参数启用时隐藏增删供应商按钮，锁定投标与缴费相关列
        boolean enable = SystemParamHelper.getSystemParameter(getOpenAppId(), OrgUnitHelper.ROOT_ORG_ID, "enable");
        // With the parameter on, suppliers cannot be added or removed, and the tender and deposit
        // columns get column property "l" set to 55.
        if(enable){
            this.getView().setVisible(Boolean.FALSE, new String[]{"addsupplier"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"delsupplier"});
            EntryGrid supdetailGrid = this.getControl("supplierentry");
            supdetailGrid.setColumnProperty("supplier_istender","l",55);
            supdetailGrid.setColumnProperty("supplier_tenderdate","l",55);
            supdetailGrid.setColumnProperty("supplier_deposittype","l",55);
            supdetailGrid.setColumnProperty("supplier_deposit","l",55);

            // Outside statuses "A", "C" and "D" the deposit fields are disabled. In those three
            // statuses the invalid checkbox is enabled, and each row's invalid reason can be
            // edited only when that row is marked invalid.
            if (!"A".equals(billstatus) && !"C".equals(billstatus) && !"D".equals(billstatus)) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"supplier_deposittype"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"supplier_deposit"});
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[]{"supplier_isinvalid"});
                EntryGrid sectionGrid = this.getControl("bidsection");
                // The first selected section row decides whose supplier rows set the per-row
                // enablement. With nothing selected, section 0 is used. The row index j is a
                // position in the supplier grid.
                int[] selectRows = sectionGrid.getSelectRows();
                boolean selectFlag = selectRows != null && selectRows.length > 0;
                int index = 0;
                if (selectFlag){
                    index = selectRows[0];
                }
                // With a selection, only the matching i does work. Without one, section 0's rows
                // are handled again on every pass, with the same result. An empty section list
                // skips the loop, so get(0) is never reached.
                for (int i = 0; i < sectionCollection.size(); i++) {
                    if (selectFlag) {
                        if (index == i) {
                            DynamicObject sectionEntry = sectionCollection.get(i);
                            DynamicObjectCollection supplierEntry = sectionEntry.getDynamicObjectCollection("supplierentry");

                            for (int j = 0; j < supplierEntry.size(); j++) {
                                DynamicObject entry = supplierEntry.get(j);
                                boolean isInvalid = entry.getBoolean("supplier_isinvalid");
                                if (isInvalid) {
                                    this.getView().setEnable(Boolean.TRUE, j, new String[]{"supplier_invalidreason"});
                                } else {
                                    this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_invalidreason"});
                                }
                            }
                        }
                    } else {
                        DynamicObject sectionEntry = sectionCollection.get(0);
                        DynamicObjectCollection supplierEntry = sectionEntry.getDynamicObjectCollection("supplierentry");

                        for (int j = 0; j < supplierEntry.size(); j++) {
                            DynamicObject entry = supplierEntry.get(j);
                            boolean isInvalid = entry.getBoolean("supplier_isinvalid");
                            if (isInvalid) {
                                this.getView().setEnable(Boolean.TRUE, j, new String[]{"supplier_invalidreason"});
                            } else {
                                this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_invalidreason"});
                            }
                        }
                    }
                }
            }
        }else {
            // With the parameter off, the add and delete supplier buttons show. Outside "A" and
            // "D", all four invalid and deposit cells are disabled on each row of the chosen
            // section.
            this.getView().setVisible(Boolean.TRUE, new String[]{"addsupplier"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"delsupplier"});
            if (!"A".equals(billstatus) && !"D".equals(billstatus)) {
                EntryGrid sectionGrid = this.getControl("bidsection");
                int[] selectRows = sectionGrid.getSelectRows();
                boolean selectFlag = selectRows != null && selectRows.length > 0;
                int index = 0;
                if (selectFlag){
                    index = selectRows[0];
                }
                for (int i = 0; i < sectionCollection.size(); i++) {
                    if (selectFlag) {
                        if (index == i) {
                            DynamicObject sectionEntry = sectionCollection.get(i);
                            DynamicObjectCollection supplierEntry = sectionEntry.getDynamicObjectCollection("supplierentry");

                            for (int j = 0; j < supplierEntry.size(); j++) {
                                this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_isinvalid"});
                                this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_invalidreason"});
                                this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_deposittype"});
                                this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_deposit"});
                            }
                        }
                    } else {
                        DynamicObject sectionEntry = sectionCollection.get(0);
                        DynamicObjectCollection supplierEntry = sectionEntry.getDynamicObjectCollection("supplierentry");

                        for (int j = 0; j < supplierEntry.size(); j++) {
                            this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_isinvalid"});
                            this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_invalidreason"});
                            this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_deposittype"});
                            this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_deposit"});
                        }
                    }
                }
            } else {
                // In "A" or "D" with the parameter off, the invalid checkbox is enabled and the
                // reason follows each row's invalid flag, as in the branch above.
                EntryGrid entryEntityGrid = this.getControl("supplierentry");
                this.getView().setEnable(Boolean.TRUE, new String[]{"supplier_isinvalid"});

                EntryGrid sectionGrid = this.getControl("bidsection");
                int[] selectRows = sectionGrid.getSelectRows();
                boolean selectFlag = selectRows != null && selectRows.length > 0;
                int index = 0;
                if (selectFlag){
                    index = selectRows[0];
                }
                for (int i = 0; i < sectionCollection.size(); i++) {
                    if (selectFlag) {
                        if (index == i) {
                            DynamicObject sectionEntry = sectionCollection.get(i);
                            DynamicObjectCollection supplierEntry = sectionEntry.getDynamicObjectCollection("supplierentry");

                            for (int j = 0; j < supplierEntry.size(); j++) {
                                DynamicObject entry = supplierEntry.get(j);
                                boolean isInvalid = entry.getBoolean("supplier_isinvalid");
                                if (isInvalid) {
                                    this.getView().setEnable(Boolean.TRUE, j, new String[]{"supplier_invalidreason"});
                                } else {
                                    this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_invalidreason"});
                                }
                            }
                        }
                    } else {
                        DynamicObject sectionEntry = sectionCollection.get(0);
                        DynamicObjectCollection supplierEntry = sectionEntry.getDynamicObjectCollection("supplierentry");

                        for (int j = 0; j < supplierEntry.size(); j++) {
                            DynamicObject entry = supplierEntry.get(j);
                            boolean isInvalid = entry.getBoolean("supplier_isinvalid");
                            if (isInvalid) {
                                this.getView().setEnable(Boolean.TRUE, j, new String[]{"supplier_invalidreason"});
                            } else {
                                this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_invalidreason"});
                            }
                        }
                    }

                }
            }

        }


        // 这些状态下供应商分录均不可编辑
        if ("O".equals(billstatus) || "X".equals(billstatus) || "P".equals(billstatus)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"supplier_isinvalid,supplier_invalidreason,supplier_deposittype,supplier_deposit"});
        }

        // 按项目的开标顺序和本次开标类型控制供应商分录
        String openType = (String) this.getModel().getValue("opentype");
        String openSelctType = bidProject.getString("bidopentype");
        if(StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(),openSelctType)){
            if(StringUtils.equals(BidOpenTypeEnum.BUSSINESS.getValue(),openType)){
                if (enable) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"addsupplier"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"delsupplier"});
                } else {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"addsupplier"});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"delsupplier"});
                }
                if (!"A".equals(billstatus) && !"D".equals(billstatus)) {
                    EntryGrid sectionGrid = this.getControl("bidsection");
                    int[] selectRows = sectionGrid.getSelectRows();
                    boolean selectFlag = selectRows != null && selectRows.length > 0;
                    int index = 0;
                    if (selectFlag){
                        index = selectRows[0];
                    }
                    for (int i = 0; i < sectionCollection.size(); i++) {
                        if (selectFlag) {
                            if (index == i) {
                                DynamicObject sectionEntry = sectionCollection.get(i);
                                DynamicObjectCollection supplierEntry = sectionEntry.getDynamicObjectCollection("supplierentry");

                                for (int j = 0; j < supplierEntry.size(); j++) {
                                    this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_isinvalid"});
                                    this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_invalidreason"});
                                    this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_deposittype"});
                                    this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_deposit"});
                                }
                            }
                        } else {
                            DynamicObject sectionEntry = sectionCollection.get(0);
                            DynamicObjectCollection supplierEntry = sectionEntry.getDynamicObjectCollection("supplierentry");

                            for (int j = 0; j < supplierEntry.size(); j++) {
                                this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_isinvalid"});
                                this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_invalidreason"});
                                this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_deposittype"});
                                this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_deposit"});
                            }
                        }
                    }
                } else {
                    EntryGrid entryEntityGrid = this.getControl("supplierentry");
                    this.getView().setEnable(Boolean.TRUE, new String[]{"supplier_isinvalid"});

                    EntryGrid sectionGrid = this.getControl("bidsection");
                    int[] selectRows = sectionGrid.getSelectRows();
                    boolean selectFlag = selectRows != null && selectRows.length > 0;
                    int index = 0;
                    if (selectFlag){
                        index = selectRows[0];
                    }
                    for (int i = 0; i < sectionCollection.size(); i++) {
                        if (selectFlag) {
                            if (index == i) {
                                DynamicObject sectionEntry = sectionCollection.get(i);
                                DynamicObjectCollection supplierEntry = sectionEntry.getDynamicObjectCollection("supplierentry");

                                for (int j = 0; j < supplierEntry.size(); j++) {
                                    DynamicObject entry = supplierEntry.get(j);
                                    boolean isInvalid = entry.getBoolean("supplier_isinvalid");
                                    if (isInvalid) {
                                        this.getView().setEnable(Boolean.TRUE, j, new String[]{"supplier_invalidreason"});
                                    } else {
                                        this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_invalidreason"});
                                    }
                                }
                            }
                        } else {
                            // Unlike the sibling branches, with no selection each section's rows
                            // are handled in turn. For a given row index, the last section decides
                            // whether the reason is enabled.
                            DynamicObject sectionEntry = sectionCollection.get(i);
                            DynamicObjectCollection supplierEntry = sectionEntry.getDynamicObjectCollection("supplierentry");

                            for (int j = 0; j < supplierEntry.size(); j++) {
                                DynamicObject entry = supplierEntry.get(j);
                                boolean isInvalid = entry.getBoolean("supplier_isinvalid");
                                if (isInvalid) {
                                    this.getView().setEnable(Boolean.TRUE, j, new String[]{"supplier_invalidreason"});
                                } else {
                                    this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_invalidreason"});
                                }
                            }
                        }
                    }
                }
            }
        }else if(StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(),openSelctType) &&
                StringUtils.equals(BidOpenTypeEnum.TECHNICAL.getValue(),openType)){
            if (enable) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"addsupplier"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"delsupplier"});
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[]{"addsupplier"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"delsupplier"});
            }
            if (!"A".equals(billstatus) && !"D".equals(billstatus)) {
                EntryGrid sectionGrid = this.getControl("bidsection");
                int[] selectRows = sectionGrid.getSelectRows();
                boolean selectFlag = selectRows != null && selectRows.length > 0;
                int index = 0;
                if (selectFlag){
                    index = selectRows[0];
                }
                for (int i = 0; i < sectionCollection.size(); i++) {
                    if (selectFlag) {
                        if (index == i) {
                            DynamicObject sectionEntry = sectionCollection.get(i);
                            DynamicObjectCollection supplierEntry = sectionEntry.getDynamicObjectCollection("supplierentry");

                            for (int j = 0; j < supplierEntry.size(); j++) {
                                this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_isinvalid"});
                                this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_invalidreason"});
                                this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_deposittype"});
                                this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_deposit"});
                            }
                        }
                    } else {
                        DynamicObject sectionEntry = sectionCollection.get(0);
                        DynamicObjectCollection supplierEntry = sectionEntry.getDynamicObjectCollection("supplierentry");

                        for (int j = 0; j < supplierEntry.size(); j++) {
                            this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_isinvalid"});
                            this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_invalidreason"});
                            this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_deposittype"});
                            this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_deposit"});
                        }
                    }
                }
            } else {
                EntryGrid entryEntityGrid = this.getControl("supplierentry");
                this.getView().setEnable(Boolean.TRUE, new String[]{"supplier_isinvalid"});

                EntryGrid sectionGrid = this.getControl("bidsection");
                int[] selectRows = sectionGrid.getSelectRows();
                boolean selectFlag = selectRows != null && selectRows.length > 0;
                int index = 0;
                if (selectFlag){
                    index = selectRows[0];
                }
                for (int i = 0; i < sectionCollection.size(); i++) {
                    if (selectFlag) {
                        if (index == i) {
                            DynamicObject sectionEntry = sectionCollection.get(i);
                            DynamicObjectCollection supplierEntry = sectionEntry.getDynamicObjectCollection("supplierentry");

                            for (int j = 0; j < supplierEntry.size(); j++) {
                                DynamicObject entry = supplierEntry.get(j);
                                boolean isInvalid = entry.getBoolean("supplier_isinvalid");
                                if (isInvalid) {
                                    this.getView().setEnable(Boolean.TRUE, j, new String[]{"supplier_invalidreason"});
                                } else {
                                    this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_invalidreason"});
                                }
                            }
                        }
                    } else {
                        DynamicObject sectionEntry = sectionCollection.get(i);
                        DynamicObjectCollection supplierEntry = sectionEntry.getDynamicObjectCollection("supplierentry");

                        for (int j = 0; j < supplierEntry.size(); j++) {
                            DynamicObject entry = supplierEntry.get(j);
                            boolean isInvalid = entry.getBoolean("supplier_isinvalid");
                            if (isInvalid) {
                                this.getView().setEnable(Boolean.TRUE, j, new String[]{"supplier_invalidreason"});
                            } else {
                                this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_invalidreason"});
                            }
                        }
                    }
                }
            }
        }

        // 这些状态下缴费情况与保证金不可编辑
        if ("O".equals(billstatus) || "X".equals(billstatus) || "P".equals(billstatus)) {
            EntryGrid entryEntityGrid = this.getControl("supplierentry");
            this.getView().setEnable(Boolean.FALSE, new String[]{"supplier_deposittype,supplier_deposit"});
        }
    }

    /**
     * Runs after binding and sets up nearly all of the screen state. It locks or hides toolbar
     * buttons by status, applies evaluation defaults to drafts, copies first-stage data into a
     * second-stage draft, colours price changes and then calls the helpers that apply column
     * rules.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // The delete button is shown only in SAVE status. The expert-adjust button always shows.
        controlListBtnStatus();
        // The current user's id, parsed from the request context text. Drafts use it as default
        // creator, and status "P" checks it against the member text.
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        String status = (String) this.getModel().getValue("billstatus");
        boolean enable = SystemParamHelper.getSystemParameter(getOpenAppId(), OrgUnitHelper.ROOT_ORG_ID, "enable");
        // With the parameter on, the tender-record columns show and the re-bid button is hidden.
        // With it off, the opposite.
        if (enable) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"isillegalbid", "supplier_ip", "tender", "tenderrecord"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"rebackbid"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"rebackbid"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"isillegalbid", "supplier_ip", "tender", "tenderrecord"});
        }
        // Defaults for status "D" are applied only to empty fields, so values the user chose are
        // kept.
        if ("D".equals(status)) {
            Object fromUpdecide = this.getModel().getValue("evaluatedecideway");
            if (fromUpdecide == null) {
                this.getModel().setValue("evaluatedecideway", getDecideWay());
            }

            DynamicObject creator = (DynamicObject) this.getModel().getValue("creator");
            if (creator == null) {
                this.getModel().setValue("creator", userId);
                Date date = new Date();
                this.getModel().setValue("createtime", date);
            }

            // 立项未设置技术/商务权重时使用默认权重
            DynamicObject bidProject = this.getModel().getDataEntity().getDynamicObject("bidproject");
            if (bidProject != null) {
                // Reads only the project's two weights. The bill gets 0.40 and 0.60 only when both
                // project weights are exactly zero.
                DynamicObject bidProjectLoadSingle = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), FormTypeConstants.getFormConstant("project", getClass()), String.join(",", "techweight", "comweight"));
                BigDecimal bidProjectTechWeight = bidProjectLoadSingle.getBigDecimal("techweight");
                BigDecimal bidProjectComWeight = bidProjectLoadSingle.getBigDecimal("comweight");
                if (bidProjectTechWeight.compareTo(BigDecimal.ZERO) == 0 && bidProjectComWeight.compareTo(BigDecimal.ZERO) == 0) {
                    this.getModel().setValue("techweight", techWeightValue);
                    this.getModel().setValue("comweight", comWeightValue);
                }
            }


        } else if ("P".equals(status)) {
            // 设置分标段确认开标按钮的显示与否
            String member = (String) this.getModel().getValue("member");
            if (member.contains(String.valueOf(userId))) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_submit", "bar_unsubmit", "bar_save"});
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[]{"bar_confirmopen"});
                this.getView().setEnable(Boolean.TRUE, new String[]{"bar_confirmopen"});
                this.getView().setVisible(Boolean.FALSE,
                        new String[]{"bar_submit", "bar_unsubmit", "bar_save", "bar_audit", "bar_unaudit"});
            }
        } else if ("C".equals(status)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_confirmopen"});
        }

        // Marks the model unchanged, so the defaults set above do not cause an unsaved-changes
        // prompt on close.
        this.getModel().setDataChanged(false);
        // 获取页面数据实体
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject bidproject = dataEntity.getDynamicObject("bidproject");
        String opentype = dataEntity.getString("opentype");
        if (bidproject != null) {
            String bidopentype = bidproject.getString("bidopentype");
            // In the business stage after a technical opening, the evaluation template, quotation
            // scheme, score mode and score type come from the first stage and are locked.
            if ("TECHBUSINESS".equals(bidopentype) && "BUSSINESS".equals(opentype)) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"bidevaltemplate", "quotationscoresch", "scoremode", "scoretype"});
            }
        }

        // 如果是在线评标
        boolean isonlineeval = (Boolean) this.getModel().getValue("isonlineeval");
        setTemplateVisible(isonlineeval);
        if (isonlineeval) {
            Object scoremode = this.getModel().getValue("scoremode");
            // 设置分数列隐藏还是权重列隐藏
            if (scoremode == null || (scoremode != null && ScoreMode.STANDARD.getVal().equals(scoremode.toString()))) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"score"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"weight"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"score"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"weight"});
            }
            if (this.getModel().getValue("scoretype") != null) {
                this.setTypeVisible(this.getModel().getValue("scoretype").toString());
            }
        }
        // 按评分模式设置分录可见性，未设置时按标准模式
        String scoreMode = ScoreMode.STANDARD.getVal();
        if (this.getModel().getValue("scoremode") != null) {
            scoreMode = this.getModel().getValue("scoremode").toString();
        }
        this.setEntryVisibleByType(scoreMode);

        DynamicObjectCollection entryRows = this.getModel().getEntryEntity("entryentity");
        // A new collection of the same type holding the current group rows. Later model edits that
        // delete or recreate rows do not change this copy.
        this.dataEntities = new DynamicObjectCollection(entryRows.getDynamicObjectType(), null);
        this.dataEntities.addAll(entryRows);

        String sourceBillstatus = (String) this.getModel().getValue("sourcebillstatus");
        // After opening (status "O") the re-bid button and price columns show. An "XX" bill whose
        // source was opened shows the columns but not re-bid. Every other status hides both.
        if ("O".equals(status)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_confirmopen"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"rebackbid"});
            this.setSupplierVisible(true);
        } else if ("XX".equals(status) && sourceBillstatus.equals("O")) {
            this.setSupplierVisible(true);
            this.getView().setVisible(Boolean.FALSE, new String[]{"rebackbid"});
        } else {
            this.setSupplierVisible(false);
            this.getView().setVisible(Boolean.FALSE, new String[]{"rebackbid"});
        }

        DynamicObject bidOpen = this.getModel().getDataEntity(true);
        DynamicObject bidProject = bidOpen.getDynamicObject("bidproject");
        // Unlike the earlier null check, this line needs the bill to have a project.
        boolean bidpublish = bidProject.getBoolean("bidpublish");
        DynamicObjectCollection sectionColl = bidOpen.getDynamicObjectCollection("bidsection");
        for (int i = 0; i < sectionColl.size(); i++) {
            DynamicObjectCollection entry = sectionColl.get(i).getDynamicObjectCollection("supplierentry");
            // With the parameter on, rows that existed before the project was published have their
            // tender flag and date locked. Rows added later (isnew) stay editable.
            if (enable) {
                for (int j = 0; j < entry.size(); j++) {
                    boolean isnew = entry.get(j).getBoolean("isnew");
                    // 已发布且非新增的供应商分录不可修改投标信息
                    if (bidpublish && !isnew) {
                        this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_istender"});
                        this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_tenderdate"});
                    }
                }
            }
        }

        setDataColStatus();
        // Hides the online-evaluation switch when the project's step plan has no bid evaluation
        // step.
        if (!BidStepInteractiveHelper.checkContainStep(bidProject, BidStepEnum.BidEvaluation)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"isonlineeval"});
        }

        updatePurDetailText();
        // Only drafts in DISBEGIN or SAVE status of the second stage copy base info, experts and
        // evaluation items from the opened first-stage bill, and then lock those parts.
        if (BillStatusEnum.DISBEGIN.getVal().equals(status) || BillStatusEnum.SAVE.getVal().equals(status)) {
            String openType = (String) this.getModel().getValue("opentype");// 开标类型
            String openSelctType = bidProject.getString("bidopentype");// 选择开标的类型
            // 后一环节开标从前一环节开标单带出基础信息及相关分录
            if (StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(), openSelctType)) {// 如果是先技后商的开标类型
                if (StringUtils.equals(BidOpenTypeEnum.BUSSINESS.getValue(), openType)) {//商务环节开标
                     // Returns null when the first stage has no opened bill. updateBaseInfo still
                     // locks the fields in that case, and the other two copy nothing.
                     DynamicObject bidOpenObj = getBidOpenByOpenType(BidOpenTypeEnum.TECHNICAL);//获取技术开标记录
                    updateBaseInfo(bidOpenObj);
                    updateProficientEntry(bidOpenObj);
                    updateEvalItemEntry(bidOpenObj);
                }
            } else if (StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(), openSelctType)) {// 如果是先商后技的开标类型
                if (StringUtils.equals(BidOpenTypeEnum.TECHNICAL.getValue(), openType)) {//技术环节开标
                    DynamicObject bidOpenObj = getBidOpenByOpenType(BidOpenTypeEnum.BUSSINESS);
                    updateBaseInfo(bidOpenObj);
                    updateProficientEntry(bidOpenObj);
                    updateEvalItemEntry(bidOpenObj);
                }
            }

        }
        String appId = getOpenAppId();
        // "0" limits price colouring to the first section, which clickFristRows also selects
        // below.
        String setcionRow = "0";
        compareTenderPrice(bidOpen, appId, setcionRow);

        this.getView().updateView("supplierentry");
        this.getView().updateView("supplierdetail");
        this.getView().updateView("advconap");
        // The order matters: the first section is selected before the invalid flags, colours and
        // per-row enablement that read the selected section.
        clickFristRows();
        setSupplierInvalid();
        setTotalFinalAuditAmount();
        setSectionVisible();
        setOpenTimeVisiable();
        setPurTypeModelStatus();
        updateBackCroundColour();
        setSubEntryIsTenderVisiable();

        setFileVisible(opentype, bidproject);
        // Enabled last so none of the helpers above leaves the three open-time fields disabled.
        this.getView().setEnable(Boolean.TRUE, new String[]{"bidopentime","techopenbidtime","busopenbidtime"});
    }

    /**
     * 子分录的参与投标设置条件
     */
    protected void setSubEntryIsTenderVisiable() {
        // For MULTI documents opened technical first, a business-stage bill that came from a
        // re-bid or has a source bill locks its evaluation fields and shows the tender-flag
        // column.
        DynamicObject dataEntity = (this.getModel().getDataEntity(true));
        String doctype = dataEntity.getString("bidproject.doctype");
        String bidopentype = dataEntity.getString("bidproject.bidopentype");
        if ("MULTI".equals(doctype) && "TECHBUSINESS".equals(bidopentype)) {
            String opentype = dataEntity.getString("opentype");
            boolean isfromreback = dataEntity.getBoolean("isfromreback");
            long sourcebillid = dataEntity.getLong("sourcebillid");
            if ("BUSSINESS".equals(opentype) && (isfromreback || sourcebillid != 0)) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"bidevaltemplate", "quotationscoresch", "scoremode", "scoretype"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"supplier_istender"});
                this.getView().updateView("supplierentry");
            }
        }
    }

    /**
     * 按开标类型隐藏供应商附件列
     */
    protected void setFileVisible(String opentype, DynamicObject bidproject) {
        // A technical opening hides the business attachments. A business opening hides the
        // technical ones, and for MULTI documents opened technical first, the tender and other
        // attachments as well.
        if ("TECHNICAL".equals(opentype)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"supplier_comattach"});
        } else if ("BUSSINESS".equals(opentype)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"supplier_techattach"});
            // The project object passed in must be non-null when opentype is BUSSINESS.
            String doctype = bidproject.getString("doctype");
            String bidopentype = bidproject.getString("bidopentype");
            if ("MULTI".equals(doctype) && "TECHBUSINESS".equals(bidopentype)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"supplier_tenattach", "supplier_otherattach"});
            }
        }
    }

    /**
     * 设置开标时间字段可见性
     */
    public void setOpenTimeVisiable() {
        DynamicObject dataEntity = (this.getModel().getDataEntity(true));
        String doctype = dataEntity.getString("bidproject.doctype");
        String bidopentype = dataEntity.getString("bidproject.bidopentype");
        String opentype = dataEntity.getString("opentype");
        // MULTI with UNIONOPEN shows only the combined time. A technical-first bill in its
        // technical stage shows only the technical time. Any other MULTI bill shows only the
        // business time.
        if ("MULTI".equals(doctype)) {
            if ("UNIONOPEN".equals(bidopentype)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"bidopentime"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"techopenbidtime"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"busopenbidtime"});
            } else if ("TECHBUSINESS".equals(bidopentype) && "TECHNICAL".equals(opentype)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"bidopentime"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"techopenbidtime"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"busopenbidtime"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"bidopentime"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"techopenbidtime"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"busopenbidtime"});
            }
        } else if ("BUSSINESS".equals(doctype)) {
            if ("BUSSINESS".equals(opentype)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"bidopentime"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"techopenbidtime"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"busopenbidtime"});
            }
        }
    }

    /**
     * 设置物料模板隐藏
     */
    private void setPurTypeModelStatus() {
        DynamicObject bidproject = this.getView().getModel().getDataEntity(true).getDynamicObject("bidproject");
        // Loads the whole project to read its bid type. A type other than 0 hides the content
        // column. Type 0 hides the seven material columns of the bottom grid.
        DynamicObject bidProjectDate = BusinessDataServiceHelper.loadSingle(bidproject.getPkValue(),
                "bid_project");
        Integer bidType = bidProjectDate.getInt("bidtype");
        if (bidType != 0) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"botpurentrycontent"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"botmaterialid"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"botmaterialname"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"botmaterialdes"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"botmodel"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"botunit"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"botqty"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"botinclutaxprice"});
        }
    }

    /**
     * 设置供应商是否作废可见性
     */
    protected void setSupplierInvalid() {
            // Sets the invalid flag and its enablement from the publish bill. Suppliers the
            // publish bill marked invalid can be edited only when their strategy is NEEDBID, and
            // UNNEEDBID suppliers are forced invalid.
            DynamicObject bidOpen = this.getModel().getDataEntity(true);
            String billStatus = bidOpen.getString("billstatus");
            boolean isfromreback = bidOpen.getBoolean("isfromreback");
            String appId = getOpenAppId();
            Object bidpublishid = bidOpen.get("bidpublishid");
            // A publish id of "0" means no publish bill. Only the grid refresh at the end runs.
            if (!bidpublishid.toString().equals("0")){
                DynamicObject bidpublishObj = BusinessDataServiceHelper.loadSingle(bidpublishid, appId + "_bidpublish");
                Map<String, Boolean> publishMap = new HashMap<>();
                Map<String, String> publishTenderStrategyMap = new HashMap<>();
                if (null != bidpublishObj) {
                     DynamicObjectCollection bidsections = bidpublishObj.getDynamicObjectCollection("bidsection");
                    bidsections.stream().forEach(bidsection -> {
                            DynamicObjectCollection supplierEntrys = bidsection.getDynamicObjectCollection("supplierentry");
                            supplierEntrys.stream().forEach(supplierEntry1 -> {
                            // Key is section name + "_" + supplier id, for example "Lot1_1001".
                            // This differs from the tender-record keys, which have no separator.
                            // Every publish supplier row must have a supplier.
                            String key1 = bidsection.getString("sectionname") + "_" + supplierEntry1.getDynamicObject("supplier").getPkValue();
                            publishMap.put(key1, supplierEntry1.getBoolean("invalidflag"));
                            publishTenderStrategyMap.put(key1,supplierEntry1.getString("tenderstrategy"));
                            });
                    });
                }
                DynamicObjectCollection bidSections = bidOpen.getDynamicObjectCollection("bidsection");
                // The first pass covers section 0 only, the one clickFristRows has just selected,
                // so row index j matches the supplier grid on screen.
                DynamicObjectCollection supplierEntryCol  = bidSections.get(0).getDynamicObjectCollection("supplierentry");
                for (int j = 0; j < supplierEntryCol.size(); j++) {
                    //key：标段名称_供应商id
                    String key = bidSections.get(0).getString("sectionname") + "_" + supplierEntryCol.get(j).getDynamicObject("supplier").getPkValue();
                    //供应商是否废标
                    if (null!=publishMap.get(key) && publishMap.get(key) && !isfromreback){
                        //供应商发售策略
                        String tenderstrategy = publishTenderStrategyMap.get(key);
                        if (StringUtils.isNotEmpty(tenderstrategy) && tenderstrategy.equals("NEEDBID")){
                            //可编辑
                            this.getView().setEnable(Boolean.TRUE,j,new String[]{"supplier_isinvalid"});
                        }else{
                            //不可编辑
                            this.getView().setEnable(Boolean.FALSE,j,new String[]{"supplier_isinvalid"});
                        }
                        //不需投标且单据为暂存时
                        boolean unNeedBidFlag = StringUtils.isNotEmpty(tenderstrategy) && "UNNEEDBID".equals(tenderstrategy);
                        // An UNNEEDBID supplier in a "D" bill is marked invalid in the first
                        // section. The pass below does this for every section whatever the status.
                        boolean billStatusFlag = StringUtils.isNotEmpty(billStatus) && billStatus.equals("D");
                        if (unNeedBidFlag && billStatusFlag){
                            //设置已作废
                            supplierEntryCol.get(j).set("supplier_isinvalid", Boolean.TRUE);
                        }
                    //未作废
                    }else{
                        supplierEntryCol.get(j).getBoolean("supplier_istender");
                    }
                }

                // The second pass covers all sections and sets the flag only in the data.
                // Enablement is left to setDisableSupplierInvalid for whichever section gets
                // selected.
                for (DynamicObject bidSection : bidSections) {
                    for (DynamicObject supplierEntry : bidSection.getDynamicObjectCollection("supplierentry")) {
                        String key = bidSection.getString("sectionname") + "_" + supplierEntry.getDynamicObject("supplier").getPkValue();
                        if (null!=publishMap.get(key) && publishMap.get(key) && !isfromreback){
                            String tenderstrategy = publishTenderStrategyMap.get(key);
                            if (StringUtils.isNotEmpty(tenderstrategy) && tenderstrategy.equals("UNNEEDBID")){
                                supplierEntry.set("supplier_isinvalid", Boolean.TRUE);
                            }
                        }
                    }
                }

            }
            this.getView().updateView("supplierentry");
    }


    /**
     * 对参与投标的供应商 按照投标时间进行排序
     */
    public void setTenderDateSort(){
        // Sorts each section's suppliers by tender date, earliest first, with empty dates last.
        // The sort is stable, so equal dates keep their order. Times 10:05, empty, 09:30 become
        // 09:30, 10:05, empty.
        DynamicObject dataEntity = (this.getModel().getDataEntity(true));
        DynamicObjectCollection bidSections = dataEntity.getDynamicObjectCollection("bidsection");
        for (DynamicObject bidSection : bidSections) {
            DynamicObjectCollection supplierEntry = bidSection.getDynamicObjectCollection("supplierentry");
            DynamicObjectCollection collect = supplierEntry.stream().sorted(Comparator.comparing(a -> a.getDate("supplier_tenderdate"), Comparator.nullsLast(Comparator.naturalOrder())))
                    .collect(Collectors.toCollection(DynamicObjectCollection::new));
            // Puts a new sorted collection in place of the section's supplier collection instead
            // of reordering in place.
            bidSection.set("supplierentry",collect);
        }
        this.getView().updateView("supplierentry");
    }


    /**
     * 设置开标记录标段分录可见与否
     */
    public void setSectionVisible() {
        // 获取页面数据实体
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject bidProjectData = dataEntity.getDynamicObject("bidproject");
        boolean enableMultiSec = bidProjectData.getBoolean("enablemultisection");
        // Returns at once on forms without this split container, so the selection and panel steps
        // are skipped there.
        SplitContainer splitContainer = this.getControl("purdetailsplitcontainer1");
        if(splitContainer == null){
            return;
        }

        EntryGrid enGrid = this.getControl("bottomsection");
        // Selects the first bottom-section row. For projects with a single section, the left panel
        // holding the section list is hidden.
        enGrid.selectRows(0, true);
        if (!enableMultiSec) {
            splitContainer.hidePanel(SplitDirection.left, true);
        }
    }

    /**
     * Colours the tender price of each tendering, valid supplier in one section. It turns red when
     * the price is higher than the supplier's reference price and black otherwise. The reference
     * is the newest business-talk price, then the newest clarification price, then the price from
     * the previous opening of the same kind.
     */
    private void compareTenderPrice(DynamicObject bidOpen, String appId, String sectionRow) {
        //开标记录
        DynamicObject bidOpenObject = BusinessDataServiceHelper.loadSingle(bidOpen.getPkValue(), EntityMetadataCache.getDataEntityType(appId + "_bidopen"));
        // 开标类别
        String openType = bidOpenObject.getString("opentype");
        //开标记录分录 bidsection
        DynamicObjectCollection sectionEntry = bidOpenObject.getDynamicObjectCollection("bidsection");
        //当前开标日期
        Date auditDate = bidOpen.getDate("auditdate");
        // 同一工程下同等开标类别的其他开标记录
        QFilter filter = new QFilter("id", "not in", bidOpenObject.getPkValue());
        QFilter statusFilter = new QFilter("sourcebillstatus", "=", "O");
        QFilter proFilter = new QFilter("bidproject.id", "=", bidOpenObject.getDynamicObject("bidproject").getPkValue());
        QFilter openFilter = new QFilter("opentype", "=", openType);

        // 获取该工程下的其他开标记录，并按照开标时间降序排列
        DynamicObject[] lastBidOpens = BusinessDataServiceHelper.load(appId + "_bidopen", "realbidopendate",
                new QFilter[]{proFilter, filter, openFilter, statusFilter}, "realbidopendate desc");

        // 技术标不做报价比较
        if (lastBidOpens.length > 0 && !openType.equals("TECHNICAL")) {
            //上一个开标记录
            DynamicObject lastObject = null;

            // The fixed-width pattern makes string order match time order at one-second
            // resolution, so dates are compared as formatted strings.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
            //遍历所有开标记录
            for (DynamicObject last : lastBidOpens) {
                // 开标记录实际开标日期
                Date lastDate = last.getDate("realbidopendate");
                // 循环判断，第一个早于当前开标日期时间的即为上一场开标记录
                if (auditDate != null && lastDate != null) {
                    if (df.format(auditDate).compareTo(df.format(lastDate)) > 0) {
                        lastObject = last;
                        break;
                    }
                }
            }
            // 存在上一场开标，获取上一场开标的价格信息
            if (lastObject != null) {
                //上一场开标
                DynamicObject lastDynamicObject = BusinessDataServiceHelper.loadSingle(lastObject.getPkValue(), EntityMetadataCache.getDataEntityType(appId + "_bidopen"));
                //上一场开标实际开标日期
                Date lastOpenDate = lastDynamicObject.getDate("realbidopendate");
                //已提交的询标回标记录
                QFilter clarifyStatusFilter = new QFilter("billstatus", "=", "CLARIFIED");
                // 获取当前工程下的所有询标回标，按提交时间降序排列
                DynamicObject[] questionClarifies = BusinessDataServiceHelper.load(appId + "_questionclarify", String.join(",", "tenderprice", "submitdate")
                        , new QFilter[]{proFilter, openFilter, clarifyStatusFilter}, "submitdate desc");
                //业务洽谈已生效的
                QFilter busTalkStatusFilter = new QFilter("billstatus", "=", "C");
                // 获取当前工程下的所有业务洽谈标
                DynamicObject[] busTalks = BusinessDataServiceHelper.load(appId + "_bustalk", String.join(",", "auditdate")
                        , new QFilter[]{proFilter, busTalkStatusFilter}, "auditdate desc");

                // 询标回标的最新标书价格
                Map<String, BigDecimal> clarifyMap = new HashMap<>(16);
                // 业务洽谈的最新标书价格
                Map<String, BigDecimal> busTalkMap = new HashMap<>(16);
                // 上一次开标的标价
                Map<String, BigDecimal> lastOpenMap = new HashMap<>(16);
                // 默认0
                BigDecimal zero = BigDecimal.ZERO;
                // 询标
                if (questionClarifies.length > 0) {
                    // The newest clarification is checked first. If it is not after the previous
                    // opening, no older one can be, and the loop is skipped.
                    DynamicObject Clarify = questionClarifies[0];
                    Date clarifyDate = Clarify.getDate("submitdate");
                    // 如果该询标在上一场开标记录之后则进行处理
                    if (df.format(clarifyDate).compareTo(df.format(lastOpenDate)) > 0) {
                        for (DynamicObject clarify : questionClarifies) {
                            DynamicObject questionClarify = BusinessDataServiceHelper.loadSingle(clarify.getPkValue()
                                    , EntityMetadataCache.getDataEntityType(appId + "_questionclarify"));
                            Date questionClarifyDate = questionClarify.getDate("submitdate");
                            // 判断该询标是否在上一场开标之后、当前开标之前
                            if (df.format(questionClarifyDate).compareTo(df.format(lastOpenDate)) > 0 && df.format(questionClarifyDate).compareTo(df.format(auditDate)) < 0) {
                                // 获取询标分录
                                DynamicObjectCollection questionClarifyEntry = questionClarify.getDynamicObjectCollection("bidsection");
                                if (questionClarifyEntry != null) {
                                    for (DynamicObject clarifySection : questionClarifyEntry) {
                                        // 获取标段名称
                                        String clarifyName = clarifySection.getString("sectionname");
                                        // 供应商分录
                                        DynamicObjectCollection clarifySectionEntry = clarifySection.getDynamicObjectCollection("supplierdetail");
                                        if (clarifySectionEntry != null) {
                                            for (DynamicObject clarifySuppiler : clarifySectionEntry) {
                                                // 获取询标该供应商
                                                DynamicObject purSupplier = clarifySuppiler.getDynamicObject("pursupplier");
                                                // The price is read from the clarification header,
                                                // so every supplier in its detail rows gets the same
                                                // price. putIfAbsent keeps the newest one, because
                                                // the list is newest first. Only prices above zero
                                                // count.
                                                BigDecimal queryTenderPrice = questionClarify.getBigDecimal("tenderprice");
                                                if (purSupplier != null && queryTenderPrice != null && queryTenderPrice.compareTo(BigDecimal.ZERO) > 0) {
                                                    clarifyMap.putIfAbsent(clarifyName + "_" + purSupplier.getPkValue(), queryTenderPrice);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // 业务洽谈
                if (busTalks.length > 0) {
                    DynamicObject maxBusTalk = busTalks[0];
                    Date maxBusDate = maxBusTalk.getDate("auditdate");
                    // The business-talk check works the same way: skipped when even the newest
                    // talk is not after the previous opening.
                    if (df.format(maxBusDate).compareTo(df.format(lastOpenDate)) > 0) {
                        for (DynamicObject busTalk : busTalks) {
                            DynamicObject busTalkProject = BusinessDataServiceHelper.loadSingle(busTalk.getPkValue(), EntityMetadataCache.getDataEntityType(appId + "_bustalk"));
                            Date busDate = busTalkProject.getDate("auditdate");
                            // 判断该洽谈标书是否在上一场开标之后、当前开标之前
                            if (df.format(busDate).compareTo(df.format(lastOpenDate)) > 0 && df.format(busDate).compareTo(df.format(auditDate)) < 0) {
                                // 获取标段
                                DynamicObjectCollection busTalkSectionEntry = busTalkProject.getDynamicObjectCollection("bidsection");
                                if (busTalkSectionEntry != null) {
                                    for (DynamicObject busTalkSection : busTalkSectionEntry) {
                                        String bustalkSectionName = busTalkSection.getString("sectionname");
                                        // 获取供应商
                                        DynamicObjectCollection busTalkSupplierEntry = busTalkSection.getDynamicObjectCollection("supplierentry");
                                        if (busTalkSupplierEntry != null) {
                                            for (DynamicObject busTalkSupplier : busTalkSupplierEntry) {
                                                DynamicObject talkSupplier = busTalkSupplier.getDynamicObject("supplier");
                                                // Business-talk prices are per supplier row
                                                // ("new_price"). The null check keeps the first, and
                                                // so newest, talk's price for each section and
                                                // supplier.
                                                if (talkSupplier != null && busTalkMap.get(bustalkSectionName + "_" + talkSupplier.getPkValue()) == null) {
                                                    busTalkMap.put(bustalkSectionName + "_" + talkSupplier.getPkValue(), busTalkSupplier.getBigDecimal("new_price"));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // 获取上一场开标的报价信息
                DynamicObjectCollection lastSectEntry = lastDynamicObject.getDynamicObjectCollection("bidsection");
                for (DynamicObject lastSection : lastSectEntry) {
                    String lastSectionName = lastSection.getString("sectionname");
                    // 获取供应商
                    DynamicObjectCollection lastSupplierEntry = lastSection.getDynamicObjectCollection("supplierentry");
                    if (lastSupplierEntry != null) {
                        for (DynamicObject lastSupplier : lastSupplierEntry) {
                            DynamicObject lastSup = lastSupplier.getDynamicObject("supplier");
                            //是否投标
                            boolean invalidFlag = lastSupplier.getBoolean("supplier_istender");
                            // 是否无效
                            boolean isinvalidFlag = lastSupplier.getBoolean("supplier_isinvalid");
                            BigDecimal lastTenderPirce = lastSupplier.getBigDecimal("supplier_tenderprice");
                            // Only suppliers that tendered, are not invalid and have a price give
                            // a previous-opening reference.
                            if (lastSup != null && invalidFlag && !isinvalidFlag && lastTenderPirce != null) {
                                // 存储上一次有效的标价
                                lastOpenMap.put(lastSectionName + "_" + lastSup.getPkValue(), lastSupplier.getBigDecimal("supplier_tenderprice"));
                            }
                        }
                    }

                }
                EntryGrid entryGrid = this.getView().getControl("supplierentry");
                List<CellStyle> style1 = new ArrayList<>(10);
                int j = 0;
                // j counts sections. Only the section whose index text equals sectionRow is
                // coloured. All others are skipped.
                for (DynamicObject section : sectionEntry) {
                    // 只处理指定行号的标段
                    if (!sectionRow.equals(String.valueOf(j))) {
                        j++;
                        continue;
                    }
                    String sectionName = section.getString("sectionname");
                    // 获取供应商，并按投标时间排序
                    DynamicObjectCollection supplierEntry = section.getDynamicObjectCollection("supplierentry");
                    // Sorted the same way as setTenderDateSort, so style row i falls on the same
                    // supplier the grid shows at row i.
                    DynamicObjectCollection sortSupplierEntry = supplierEntry.stream()
                            .sorted(Comparator.comparing(item -> item.getDate("supplier_tenderdate"), Comparator.nullsLast(Comparator.naturalOrder())))
                            .collect(Collectors.toCollection(DynamicObjectCollection::new));
                    int i = 0;
                    for (DynamicObject openSupplier : sortSupplierEntry) {
                        DynamicObject sup = openSupplier.getDynamicObject("supplier");
                        // 标价
                        BigDecimal tender = openSupplier.getBigDecimal("supplier_tenderprice");
                        boolean invalidFlag = openSupplier.getBoolean("supplier_istender");
                        boolean isinvalidFlag = openSupplier.getBoolean("supplier_isinvalid");
                        CellStyle style = new CellStyle();
                        style.setRow(i);
                        // Example: current price 105 with a business-talk price of 100 turns red.
                        // With no talk price but a clarification price of 110, it turns black.
                        // Rows that did not tender or are invalid get a style with no field key.
                        if (invalidFlag && !isinvalidFlag) {
                            if (busTalkMap.get(sectionName + "_" + sup.getPkValue()) != null) {
                                if (tender != null && tender.compareTo(busTalkMap.get(sectionName + "_" + sup.getPkValue())) > 0) {
                                    style.setFieldKey("supplier_tenderprice");
                                    style.setForeColor("#ff0000");
                                } else {
                                    style.setFieldKey("supplier_tenderprice");
                                    style.setForeColor("#000000");
                                }
                            } else if (clarifyMap.get(sectionName + "_" + sup.getPkValue()) != null) {
                                if (tender != null && tender.compareTo(clarifyMap.get(sectionName + "_" + sup.getPkValue())) > 0) {
                                    style.setFieldKey("supplier_tenderprice");
                                    style.setForeColor("#ff0000");
                                } else {
                                    style.setFieldKey("supplier_tenderprice");
                                    style.setForeColor("#000000");
                                }
                            } else if (tender != null && lastOpenMap.get(sectionName + "_" + sup.getPkValue()) != null
                                    && (tender.compareTo(lastOpenMap.get(sectionName + "_" + sup.getPkValue())) > 0)) {
                                style.setFieldKey("supplier_tenderprice");
                                style.setForeColor("#ff0000");
                            } else {
                                style.setFieldKey("supplier_tenderprice");
                                style.setForeColor("#000000");
                            }
                        }
                        style1.add(style);
                        i++;
                    }
                    j++;
                }
                // Styles are applied to the supplier grid, which shows the currently selected
                // section.
                entryGrid.setCellStyle(style1);
            }
            return;
        }

    }

    /**
     * 刷新供应商分录的采购明细文字
     */

    public void updatePurDetailText() {
        // Writes "edit" when the form is not opened in VIEW and the bill is "A" or "D". Otherwise
        // it writes "view". The caption goes into the detail link cell of every supplier row in
        // every section.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        String text = "";
        DynamicObject data = this.getModel().getDataEntity(true);
        String billStatus = data.getString("billStatus");
        if(status.getValue() != OperationStatus.VIEW.getValue() && ("A".equals(billStatus) || "D".equals(billStatus))){
            text = ResManager.loadKDString("编辑", "BidOpenEditUI_0", "scm-bid-formplugin", new Object[0]);
        } else {
            text = ResManager.loadKDString("查看", "BidOpenEditUI_1", "scm-bid-formplugin", new Object[0]);
        }
        DynamicObject bidopen = this.getModel().getDataEntity(true);
        DynamicObjectCollection bidopenSections = bidopen.getDynamicObjectCollection("bidsection");
        int l = bidopenSections.size();
        for (int i = 0; i < l; i++) {
            DynamicObject bidopenSection = bidopenSections.get(i);//标段
            DynamicObjectCollection supplierentrys = bidopenSection.getDynamicObjectCollection("supplierentry");//供应商分录
            // setValue with a row index targets the supplier rows of the current section, so each
            // section is made current in turn. Section 0 is made current again at the end.
            this.getModel().setEntryCurrentRowIndex("bidsection", i);
            int ll = supplierentrys.size();
            for (int ii = 0; ii < ll; ii++) {
                this.getModel().setValue("purdetail", text, ii);
            }
        }
        this.getModel().setEntryCurrentRowIndex("bidsection", 0);
    }


    /**
     * 获取定标方式
     *
     * @return Long
     */

    public Long getDecideWay() {
        // Fixed id used as the default decide way for status "D" drafts in afterBindData.
        return 493255064807351296L;
    }


    /**
     * 界面关闭的时候，删除没有关联主表的附件记录
     *
     * @param e 事件源
     */

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Once the bill exists in the database, attachment records not linked to it are deleted
        // through the service and the group snapshot is dropped. Bills in the listed statuses
        // close without an unsaved-changes prompt.
        super.beforeClosed(e);
        String status = (String) this.getModel().getValue("billstatus");
        Long id = (Long) this.getModel().getValue("id");
        boolean isExists = QueryServiceHelper.exists("bid_bidopen", id);
        if (isExists) {
            // 单据已保存过
            boolean enable = SystemParamHelper.getSystemParameter(getOpenAppId(), OrgUnitHelper.ROOT_ORG_ID, "enable");
            bidOpenService.deleteUselessFile(id, enable);
            dataEntities = null;
        }
        // 关闭时，以下状态的单据不提示数据变更
        if (StringUtils.equals(status, BillStatusEnum.OPEN.getVal()) ||
                StringUtils.equals(status, BillStatusEnum.DISBEGIN.getVal())
                || StringUtils.equals(status, BillStatusEnum.SAVE.getVal())
                || StringUtils.equals(status, BillStatusEnum.SUBMIT.getVal())
                || StringUtils.equals(status, BillStatusEnum.AUDITED.getVal())
                || StringUtils.equals(status, "P")
        ) {
            this.getModel().setDataChanged(false);
        }
    }


    /**
     * 确认框关闭后的回调处理
     *
     * @param messageBoxClosedEvent 关闭事件
     */

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Each dialog's id matches a page-cache key. Yes stores "yes" under it and invokes the
        // operation again, where beforeDoOperation reads the key and skips the same check. No
        // clears the keys.
        super.confirmCallBack(messageBoxClosedEvent);
        if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), "submitMessage")) {
            // 提交操作，提醒是否需要上传提交
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // Read back by the all-suppliers-excluded check in submit.
                this.getPageCache().put("agreeSubmit", "yes");
                this.getView().invokeOperation("submit");
            } else {
                this.getPageCache().put("agreeHasNoFile", null);
                this.getPageCache().put("agreeSubmit", null);
            }
        } else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), "agreeHasNoFile")) {
            // 用户确认不需要上传提交
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // Read back by the missing-bid-file confirm in submit. Cancel clears both submit
                // keys, so the next submit asks again.
                this.getPageCache().put("agreeHasNoFile", "yes");
                this.getView().invokeOperation("submit");
            } else {
                this.getPageCache().put("agreeSubmit", null);
                this.getPageCache().put("agreeHasNoFile", null);
            }
        } else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), "agreeOpen")) {
            // 用户确认后才能开标
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // Read back by confirm-open's all-suppliers-excluded confirm, which then lets the
                // opening go ahead.
                this.getPageCache().put("agreeOpen", "yes");
                this.getView().invokeOperation("confirmopen");
            } else {
                this.getPageCache().put("agreeOpen", null);
            }
        } else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), "callback_proficient")) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.getView().invokeOperation("submit");
            }
        }
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Before submit, for MULTI documents with at least one expert row, at least one row must
        // have the technical flag and at least one the commercial flag. Different rows may supply
        // each. An empty expert list passes.
        if (StringUtils.equals("submit", evt.getOperationKey())) {
            DynamicObjectCollection proficientColl = getModel().getEntryEntity("bidopen_proficient");
            if (proficientColl.isEmpty()) {
                return;
            }
            DynamicObject bidproject = (DynamicObject) getModel().getValue("bidproject");
            String docType = bidproject.getString("doctype");
            if (!StringUtils.equals("MULTI", docType)) {
                return;
            }
            boolean hasTechnical = false;
            boolean hasCommercial = false;
            for (DynamicObject proficientOne : proficientColl) {
                // Stops once both flags are found. Example: expert A technical only and B
                // commercial only passes. Only technical experts shows the commercial-expert tip.
                if (hasCommercial && hasTechnical) {
                    break;
                }
                if (!hasTechnical) {
                    hasTechnical = proficientOne.getBoolean("proficient_technical");
                }
                if (!hasCommercial) {
                    hasCommercial = proficientOne.getBoolean("proficient_commercial");
                }
            }
            if (hasTechnical && hasCommercial) {
                return;
            }
            String confirmMessage = null;
            if (!hasTechnical && !hasCommercial) {
                confirmMessage = ResManager.loadKDString("存在未设置“评标内容”的专家分录，不允许提交。", "BidOpenEditUI_2", "scm-bid-formplugin", new Object[0]);
            } else if (!hasTechnical) {
                confirmMessage = ResManager.loadKDString("技术标评标专家不能为空", "BidOpenEditUI_3", "scm-bid-formplugin", new Object[0]);
            } else if (!hasCommercial) {
                confirmMessage = ResManager.loadKDString("商务标评标专家不能空", "BidOpenEditUI_4", "scm-bid-formplugin", new Object[0]);
            }

            if (StringUtils.isEmpty(confirmMessage)) {
                return;
            }
            this.getView().showTipNotification(confirmMessage);
            evt.setCancel(true);
            return;
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Sets operation options first: "isBidCenter" is "1" when the form was opened with a
        // BidCenter parameter and "0" otherwise, and "form" is always "edit".
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        if (formShowParameter != null) {
            String bidCenter = (String)formShowParameter.getCustomParam("BidCenter");
            if (StringUtils.isNotEmpty(bidCenter)) {
                operate.getOption().setVariableValue("isBidCenter", "1");
            } else {
                operate.getOption().setVariableValue("isBidCenter", "0");
            }
        }
        operate.getOption().setVariableValue("form", "edit");
        if (StringUtils.equals(operate.getOperateKey(), "save")) {
            // A save is cancelled when checkPay finds that payment status or amounts changed since
            // the rows were filled. The localized tip BidOpenEditUI_5 is shown.
            boolean ischange = checkPay();
            if (ischange) {
                getView().showTipNotification(
                    ResManager.loadKDString("\u7F34\u8D39\u6709\u53D8\u52A8\uFF0C\u5237\u65B0\u91CD\u65B0\u7F16\u8F91\u3002", "BidOpenEditUI_5",
                        "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
        DynamicObject data = this.getModel().getDataEntity(true);
        if ((StringUtils.equals(operate.getOperateKey(), "save")) || (StringUtils.equals(operate.getOperateKey(), "submit"))) {
            DynamicObject project = data.getDynamicObject("bidproject");
            String openType = null;
            if (project != null) {
                // openType is the project's opening order and opentype is this bill's stage. The
                // two names differ only by letter case.
                DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(project.getPkValue(), getOpenAppId() + "_project",
                    "bidmode,bidopentype");
                openType = bidProject.getString("bidopentype");
            }
            String opentype = data.getString("opentype");
            boolean cancel = false;
            DynamicObject lastStepOpen = null;
            // For the second stage, a save or submit is blocked while any supplier-elimination
            // bill for the first-stage opening is not in status "C". The first-stage bill must
            // exist, or reading its id fails.
            if (("TECHBUSINESS".equals(openType)) && ("BUSSINESS".equals(opentype))) {
                lastStepOpen = QueryServiceHelper.queryOne(getOpenAppId() + "_bidopen", "id",
                    new QFilter[] {new QFilter("bidproject", "=", project.getPkValue()),
                        new QFilter("opentype", "=", "TECHNICAL")});
                cancel = QueryServiceHelper.exists(getOpenAppId() + "_supplierinvalid",
                    new QFilter[] {new QFilter("bidopenid", "=", Long.valueOf(lastStepOpen.getLong("id"))),
                        new QFilter("billstatus", "!=", "C")});
            } else if (("BUSSINESSTECH".equals(openType))
                && ("TECHNICAL".equals(opentype))) {
                lastStepOpen = QueryServiceHelper.queryOne(getOpenAppId() + "_bidopen", "id",
                    new QFilter[] {new QFilter("bidproject", "=", project.getPkValue()),
                        new QFilter("opentype", "=", "BUSSINESS")});
                cancel = QueryServiceHelper.exists(getOpenAppId() + "_supplierinvalid",
                    new QFilter[] {new QFilter("bidopenid", "=", Long.valueOf(lastStepOpen.getLong("id"))),
                        new QFilter("billstatus", "!=", "C")});
            }
            if (cancel) {
                getView().showTipNotification(ResManager.loadKDString("\u5b58\u5728\u672a\u5904\u7406\u7684\u4f9b\u5e94\u5546\u6dd8\u6c70\u5355\uff0c\u8bf7\u5904\u7406\u5b8c\u6210\u540e\u518d\u8fdb\u884c\u6b64\u64cd\u4f5c",
                    "BidOpenEditUI_6", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
        // Submit checks payments again and then runs two checks on the supplier rows, each of
        // which can be passed through a confirm answer stored in the page cache.
        if (StringUtils.equals(operate.getOperateKey(), "submit")) {
            boolean ischange = checkPay();
            if (ischange) {
                getView().showTipNotification(
                    ResManager.loadKDString("\u7F34\u8D39\u6709\u53D8\u52A8\uFF0C\u5237\u65B0\u91CD\u65B0\u7F16\u8F91\u3002", "BidOpenEditUI_5",
                        "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            DynamicObjectCollection sections = this.getModel().getEntryEntity("bidsection");
            Boolean isFileNull = Boolean.valueOf(false);
            Boolean allNull = Boolean.valueOf(false);
            Boolean isAllThrough = Boolean.valueOf(true);

            boolean enable = SystemParamHelper.getSystemParameter(getOpenAppId(), OrgUnitHelper.ROOT_ORG_ID, "enable");
            boolean isBreak = false;
            String openType = (String)this.getModel().getValue("opentype");
            // isBreak is true only with the parameter on and an unpublished project. With the
            // parameter off it is always false.
            if ((enable) && (!data.getBoolean("bidProject.bidpublish")))
                isBreak = true;
            // A section with rows that are all invalid or not tendering sets allNull. Sections
            // without rows do not count. For example, one invalid row plus one non-tendering row
            // sets it.
            for (DynamicObject section : sections) {
                Boolean isAllNull = Boolean.valueOf(true);
                Boolean isSupplier = Boolean.valueOf(false);
                DynamicObjectCollection supps = section.getDynamicObjectCollection("supplierentry");
                for (DynamicObject supp : supps) {
                    isSupplier = Boolean.valueOf(true);
                    Boolean isInvalid = Boolean.valueOf(supp.getBoolean("supplier_isinvalid"));
                    Boolean isTender = Boolean.valueOf(supp.getBoolean("supplier_istender"));
                    if ((isInvalid.booleanValue()) || (!isTender.booleanValue()))
                        continue;
                    isAllNull = Boolean.valueOf(false);

                    DynamicObjectCollection techAttachs = supp.getDynamicObjectCollection("supplier_techattach");
                    DynamicObjectCollection comAttachs = supp.getDynamicObjectCollection("supplier_comattach");

                    // MULTI openings need both technical and business attachments. TECHNICAL
                    // openings need technical ones, and BUSSINESS openings business ones. Any
                    // tendering, valid supplier missing its files sets isFileNull.
                    if (BidOpenTypeEnum.MULTI.getValue().equals(openType)) {
                        if ((techAttachs.isEmpty()) || (comAttachs.isEmpty()))
                            isFileNull = Boolean.valueOf(true);
                        continue;
                    }
                    if ((techAttachs.isEmpty()) && (BidOpenTypeEnum.TECHNICAL.getValue().equals(openType))) {
                        isFileNull = Boolean.valueOf(true);
                        continue;
                    }
                    if ((!comAttachs.isEmpty()) || (!BidOpenTypeEnum.BUSSINESS.getValue().equals(openType)))
                        continue;
                    isFileNull = Boolean.valueOf(true);
                }

                if ((!isSupplier.booleanValue()) || (!isAllNull.booleanValue()))
                    continue;
                allNull = Boolean.valueOf(true);
            }
            // With allNull set, submit is cancelled with tip BidOpenEditUI_45 unless "agreeSubmit"
            // was stored by the submitMessage confirm. Errors reading the cache count as no
            // answer.
            if (allNull.booleanValue()) {
                String agreeSubmit = null;
                try {
                    agreeSubmit = getPageCache().get("agreeSubmit");
                } catch (Exception e) {
                }
                if (agreeSubmit == null) {
                    isAllThrough = Boolean.valueOf(false);
                    getView().showTipNotification(
                        ResManager.loadKDString("\u5B58\u5728\u6807\u6BB5\u4F9B\u5E94\u5546\u5747\u6DD8\u6C70\u6216\u672A\u6295\u6807\uFF0C\u4E0D\u5141\u8BB8\u63D0\u4EA4\u3002", "BidOpenEditUI_45",
                            "scm-bid-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            // Asks about missing bid files only with the parameter off. The first time, it shows
            // an OK/Cancel confirm with callback id "agreeHasNoFile" and cancels. The Yes answer
            // invokes submit again and passes here.
            if ((!enable) && (!isBreak) && (isFileNull.booleanValue()) && (isAllThrough.booleanValue())) {
                String agreeHasNoFile = null;
                try {
                    agreeHasNoFile = getPageCache().get("agreeHasNoFile");
                } catch (Exception e) {
                }
                if (agreeHasNoFile == null) {
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("agreeHasNoFile", this);
                    getView().showConfirm(
                        ResManager.loadKDString("\u5B58\u5728\u672A\u4E0A\u4F20\u6807\u4E66\u7684\u5206\u5F55\uFF0C\u8BF7\u786E\u8BA4\u662F\u5426\u63D0\u4EA4\uFF1F", "BidOpenEditUI_8",
                            "scm-bid-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBackListener);
                    args.setCancel(true);
                    isAllThrough = Boolean.valueOf(false);
                } else {
                    isAllThrough = Boolean.valueOf(true);
                }
            }
            // When submit passes, both keys are cleared so the next submit asks again.
            if (isAllThrough.booleanValue()) {
                getPageCache().put("agreeSubmit", null);
                getPageCache().put("agreeHasNoFile", null);
            }
        }

        if (StringUtils.equals("confirmopen", operate.getOperateKey())) {
            DynamicObject bidProject = this.getModel().getDataEntity().getDynamicObject("bidproject");

            // A publish bill that is not adjusting or invalid must be PUBLISHED before the opening
            // is confirmed. Projects without such a bill skip this check.
            DynamicObject bidPublish = BusinessDataServiceHelper.loadSingle("bid_bidpublish", "id,billstatus",
                new QFilter[] {new QFilter("billstatus", "not in", new String[] {BillStatusEnum.ADJUSTING.getVal(), BillStatusEnum.INVALID.getVal()}),
                    new QFilter("bidproject", "=", bidProject.getPkValue())});
            if (bidPublish != null) {
                String billStatus = bidPublish.getString("billstatus");
                if (!BillStatusEnum.PUBLISHED.getVal().equals(billStatus)) {
                    getView().showTipNotification(
                        ResManager.loadKDString("\u8BF7\u5148\u5904\u7406\u53D1\u6807\u4E1A\u52A1\u518D\u786E\u8BA4\u5F00\u6807\u3002", "BidOpenEditUI_9",
                            "scm-bid-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            boolean clarificaiton = bidProject.getBoolean("clarificaiton");
            // When the project's clarificaiton flag is set, any clarification bill in a status
            // other than "D" or "F" blocks the confirm.
            if (clarificaiton) {
                QFilter qFilter = new QFilter("billstatus", "not in", new String[] {"D", "F"});
                QFilter qFilter1 = new QFilter("bidproject", "=", bidProject.getPkValue());
                boolean exists = QueryServiceHelper.exists("bid_clarificaiton", new QFilter[] {qFilter, qFilter1});
                if (exists) {
                    getView().showTipNotification(ResManager.loadKDString("\u5B58\u5728\u8FDB\u884C\u4E2D\u72B6\u6001\u7684\u62DB\u6807\u4EA4\u5E95\u5355\uFF0C\u8BF7\u5148\u5904\u7406\u5B8C\u6210\u540E\uFF0C\u518D\u8FDB\u884C\u540E\u7EED\u4E1A\u52A1\u64CD\u4F5C\u3002",
                        "BidOpenEditUI_10", "scm-bid-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            DynamicObjectCollection sections = this.getModel().getEntryEntity("bidsection");
            Boolean allNull = Boolean.valueOf(false);
            Boolean isAllThrough = Boolean.valueOf(true);
            // The same all-suppliers-excluded scan as in submit, but here it asks for confirmation
            // (callback "agreeOpen") instead of refusing.
            for (DynamicObject section : sections) {
                Boolean isAllNull = Boolean.valueOf(true);
                Boolean isSupplier = Boolean.valueOf(false);
                DynamicObjectCollection supps = section.getDynamicObjectCollection("supplierentry");
                for (DynamicObject supp : supps) {
                    isSupplier = Boolean.valueOf(true);
                    Boolean isInvalid = Boolean.valueOf(supp.getBoolean("supplier_isinvalid"));
                    Boolean isTender = Boolean.valueOf(supp.getBoolean("supplier_istender"));
                    if ((isInvalid.booleanValue()) || (!isTender.booleanValue()))
                        continue;
                    isAllNull = Boolean.valueOf(false);
                }
                if ((!isSupplier.booleanValue()) || (!isAllNull.booleanValue()))
                    continue;
                allNull = Boolean.valueOf(true);
            }
            if (allNull.booleanValue()) {
                String agreeSubmit = null;
                try {
                    agreeSubmit = getPageCache().get("agreeOpen");
                } catch (Exception e) {
                }
                if (agreeSubmit == null) {
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("agreeOpen", this);
                    getView().showConfirm(
                        ResManager.loadKDString("\u5B58\u5728\u6807\u6BB5\u4F9B\u5E94\u5546\u5747\u6DD8\u6C70\u6216\u672A\u6295\u6807\uFF0C\u8BF7\u786E\u8BA4\u662F\u5426\u786E\u8BA4\u5F00\u6807\uFF1F", "BidOpenEditUI_11",
                            "scm-bid-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBackListener);
                    args.setCancel(true);
                    isAllThrough = Boolean.valueOf(false);
                }
            }
            if (isAllThrough.booleanValue()) {
                getPageCache().put("agreeOpen", null);
            }

            // 校验开标时间
            checkOpenTime(this.getModel().getDataEntity(true), args);
        }

        // 抽取专家
        if (StringUtils.equals("extractproficient", operate.getOperateKey())) {
            // Opens the expert-extraction form in a new main tab. pkId is the last extraction
            // record linked to this bill, when one exists.
            Map<String, Object> extractMap = new HashMap<>();
            extractMap.put("formId", FormTypeConstants.getFormConstant("proficient_extract", this.getClass()));
            boolean isExistProficientExtract = false;
            QFilter qFilter = new QFilter("bidopenname", "=", this.getModel().getValue("id"));
            DynamicObjectCollection result =
                QueryServiceHelper.query(FormTypeConstants.getFormConstant("proficient_extract", this.getClass()), "id", qFilter.toArray());
            for (DynamicObject dynamicObject : result) {
                if (dynamicObject != null) {
                    isExistProficientExtract = true;
                    extractMap.put("pkId", dynamicObject.get("id").toString());
                }
            }
            FormShowParameter extractPara = null;
            String extractId = String.valueOf(getModel().getValue("extractrecoid"));
            if (extractId.equals(" ")) {
                extractId = null;
            }
            extractPara = FormShowParameter.createFormShowParameter(extractMap);
            if (extractId != null) {
                extractPara.setCustomParam("oldExtractId", extractId);
            }
            // The status chosen here is replaced a few lines below: ADDNEW for "A" or "D" bills,
            // VIEW for all others.
            if (isExistProficientExtract) {
                extractPara.setStatus(OperationStatus.EDIT);
            } else {
                extractPara.setStatus(OperationStatus.ADDNEW);
            }
            extractPara.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // 获取已有专家
            ArrayList<String> existedProficientList = new ArrayList<>();
            int proficientCount = this.getModel().getEntryRowCount("bidopen_proficient");
            for (int i = 0; i < proficientCount; i++) {
                DynamicObject bidOpenProficient = this.getModel().getEntryRowEntity("bidopen_proficient", i);
                DynamicObject proficient = bidOpenProficient.getDynamicObject("proficient");
                if (proficient != null && proficient.getPkValue() != null) {
                    existedProficientList.add(proficient.getString("id"));
                }
            }
            String billStatus = this.getModel().getValue("billstatus").toString();
            if ("A".equals(billStatus) || "D".equals(billStatus)) {
                extractPara.setStatus(OperationStatus.ADDNEW);
            } else {
                extractPara.setStatus(OperationStatus.VIEW);
            }

            extractPara.setCustomParam("id", this.getModel().getValue("id").toString());
            extractPara.setCustomParam("existedProficient", existedProficientList);
            extractPara.setCustomParam("bidproject", ((DynamicObject)this.getModel().getValue("bidproject")).getPkValue());
            // The close callback id "extractproficient" is handled in closedCallBack, which
            // appends the returned experts.
            extractPara.setCloseCallBack(new CloseCallBack(this, "extractproficient"));
            this.getView().showForm(extractPara);
        }

        //供应商废标
        if ("supplierinval".equals(operate.getOperateKey())) {
            // Supplier invalidation is cancelled while the project has a re-bid bill that is not
            // yet finished, with tip key BidPublishEditUI_60.
            boolean exsitBackBid = new ReBackBidUtil(getOpenAppId()).checkBackBidFinished(((DynamicObject)this.getModel().getValue("bidproject")).getPkValue());
            if (exsitBackBid) {
                getView().showTipNotification(ResManager.loadKDString("存在未办理完成的重新回标单，请处理完后再进行在次发标。", "BidPublishEditUI_60", "scm-bid-formplugin"));
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * MULTI openings check the combined time, TECHNICAL the technical time and BUSSINESS the
     * business time. The operation is cancelled when that time is still in the future, and empty
     * times pass. Example: a technical opening with its time one hour ahead is cancelled.
     */
    public void checkOpenTime(DynamicObject dataEntity, BeforeDoOperationEventArgs args) {
        //校验开标时间：按开标类型校验对应的开标时间是否已到
        String opentype = dataEntity.getString("opentype");
        Date date = new Date();
        Date bidopentime = dataEntity.getDate("bidopentime");
        if (!(bidopentime == null)) {
            if (bidopentime.after(date) && "MULTI".equals(opentype)) {
                this.getView().showTipNotification(ResManager.loadKDString("未到开标时间，不可开标。", "BidOpenEditUI_42", "scm-bid-formplugin"));
                args.setCancel(true);
                return;
            }

        }

        Date techopenbidtime = dataEntity.getDate("techopenbidtime");
        if (!(techopenbidtime == null)) {
            if ("TECHNICAL".equals(opentype) && techopenbidtime.after(date)) {
                this.getView().showTipNotification(ResManager.loadKDString("技术标开标时间必须早于当前时间。", "BidOpenEditUI_43", "scm-bid-formplugin"));
                args.setCancel(true);
                return;
            }
        }

        Date busopenbidtime = dataEntity.getDate("busopenbidtime");
        if (!(busopenbidtime == null)) {
            if ("BUSSINESS".equals(opentype) && busopenbidtime.after(date)) {
                this.getView().showTipNotification(ResManager.loadKDString("商务标开标时间必须早于当前时间。", "BidOpenEditUI_44", "scm-bid-formplugin"));
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * 设置供应商分录列显示隐藏
     */
    private void setSupplierVisible(boolean visible) {
        // With the parameter on, the 14 listed supplier columns follow the visible argument. With
        // it off, only the operation column is hidden. setDataColStatus then applies the project
        // rules, which can change these again.
        boolean enable = SystemParamHelper.getSystemParameter(getOpenAppId(), OrgUnitHelper.ROOT_ORG_ID, "enable");
        if (enable) {
            this.getView().setVisible(visible,
                    new String[] {"supplier_manager", "supplier_techattach", "supplier_comattach", "supplier_tenattach", "supplier_otherattach",
                            "supplier_tenderprice", "supplier_taxrate", "supplier_pricevat", "supplier_exceptvat", "supplier_illustration",
                            "supplier_workday", "operationcolumnap", "supplier_rate", "float_scale"});
        } else {
            this.getView().setVisible(enable, new String[] {"operationcolumnap"});
        }
        setDataColStatus();
    }

    private DynamicObject getBidOpenByOpenType(BidOpenTypeEnum openType){
        // Finds this project's OPEN bill of the given stage by id, then reloads it with this
        // form's entity type so its entry structure matches the model. Returns null when there is
        // none.
        DynamicObject bidProject = this.getModel().getDataEntity().getDynamicObject("bidproject");
        QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.OPEN.getVal());
        qFilter = qFilter.and(new QFilter("opentype", "=", openType.getValue()));
        qFilter = qFilter.and(new QFilter("bidproject", "=", bidProject.getPkValue()));
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("bid_bidopen",
                "id",
                new QFilter[] {qFilter});
        if(null != obj){
           return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), this.getModel().getDataEntityType());
        }
        return null;
    }

	/**
	 * Copies nine base and evaluation fields from the first-stage bill. The evaluation fields are
	 * locked even when no source bill was found.
	 */
	private void updateBaseInfo(DynamicObject dataEntity) {
		if (null != dataEntity) {
			this.getModel().setValue("baseprice", dataEntity.getBigDecimal("baseprice"));
			this.getModel().setValue("evaluatedecideway", dataEntity.getDynamicObject("evaluatedecideway"));
			this.getModel().setValue("needflagnewsupplier", Boolean.valueOf(dataEntity.getBoolean("needflagnewsupplier")));
			this.getModel().setValue("isonlineeval", Boolean.valueOf(dataEntity.getBoolean("isonlineeval")));
			this.getModel().setValue("bidevaltemplate", dataEntity.getDynamicObject("bidevaltemplate"));
			this.getModel().setValue("scoretype", dataEntity.getString("scoretype"));
			this.getModel().setValue("scoremode", dataEntity.getString("scoremode"));
			this.getModel().setValue("techweight", dataEntity.getBigDecimal("techweight"));
			this.getModel().setValue("comweight", dataEntity.getBigDecimal("comweight"));
		}

		this.getView().setEnable(Boolean.FALSE, new String[] { "evaluatedecideway", "evaluatedmethod", "techweight", "comweight",
				"bidopenevaluateddate", "bidopenevaluatedplace", "isonlineeval" });
	}

	/**
	 * Rebuilds the supplier and detail rows of each section from another bill. For "D" bills only
	 * tendering, valid suppliers are copied, with rates multiplied by 100. Detail rows are always
	 * replaced.
	 */
	private void updateSupplierEntry(DynamicObject dataEntity) {
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		String text = "";
		DynamicObject model = this.getModel().getDataEntity(true);
		String billStatus = model.getString("billStatus");
		if (status.getValue() == OperationStatus.VIEW.getValue() || !"A".equals(billStatus) && !"D".equals(billStatus)) {
			text = ResManager.loadKDString("查看", "BidOpenEditUI_1", "scm-bid-formplugin", new Object[0]);
		} else {
			text = ResManager.loadKDString("编辑", "BidOpenEditUI_0", "scm-bid-formplugin", new Object[0]);
		}

		if (null != dataEntity) {
			DynamicObjectCollection bidSectionColl = dataEntity.getDynamicObjectCollection("bidsection");
			IEntryOperate operate = this.getModel();

			for (int i = 0; i < bidSectionColl.size(); ++i) {
				// Makes each section current, so the delete and create calls below work on that
				// section's child rows.
				operate.setEntryCurrentRowIndex("bidsection", i);
				DynamicObjectCollection supplierEntryColl = (bidSectionColl.get(i))
						.getDynamicObjectCollection("supplierentry");
				String billNo;
				if (this.getModel().getDataEntity(true).get("billstatus").equals("D")) {
					this.getModel().deleteEntryData("supplierentry");

					for (DynamicObject rowData : supplierEntryColl) {
						boolean istender = rowData.getBoolean("supplier_istender");
						boolean isinvalid = rowData.getBoolean("supplier_isinvalid");
						DynamicObject supplier = rowData.getDynamicObject("supplier");
						if (istender && !isinvalid && supplier != null) {
							int rowIndex = this.getModel().createNewEntryRow("supplierentry");
							this.getModel().setValue("supplier", rowData.getDynamicObject("supplier"), rowIndex);
							this.getModel().setValue("suppliercontact", rowData.getString("suppliercontact"), rowIndex);
							this.getModel().setValue("contactphone", rowData.getString("contactphone"), rowIndex);
							this.getModel().setValue("supplier_deposittype", rowData.getString("supplier_deposittype"), rowIndex);
							this.getModel().setValue("supplier_deposit", rowData.getBigDecimal("supplier_deposit"), rowIndex);
							this.getModel().setValue("supplier_istender", Boolean.valueOf(rowData.getBoolean("supplier_istender")), rowIndex);
							this.getModel().setValue("supplier_tenderdate", rowData.getDate("supplier_tenderdate"), rowIndex);
							this.getModel().setValue("supplier_manager", rowData.getString("supplier_manager"), rowIndex);
							this.getModel().setValue("supplier_workday", Integer.valueOf(rowData.getInt("supplier_workday")), rowIndex);
							this.getModel().setValue("supplier_tenderprice", rowData.getBigDecimal("supplier_tenderprice"), rowIndex);
							// Both rates are multiplied by 100 as showRateEntityDate does. Null
							// rates in the source would fail here.
							this.getModel().setValue("supplier_taxrate", rowData.getBigDecimal("supplier_taxrate").multiply(new BigDecimal("100")),
									rowIndex);
							this.getModel().setValue("supplier_pricevat", rowData.getBigDecimal("supplier_pricevat"), rowIndex);
							this.getModel().setValue("supplier_exceptvat", rowData.getBigDecimal("supplier_exceptvat"), rowIndex);
							this.getModel().setValue("supplier_rate", rowData.getBigDecimal("supplier_rate").multiply(new BigDecimal("100")), rowIndex);
							this.getModel().setValue("supplier_revokebidnumber", Integer.valueOf(rowData.getInt("supplier_revokebidnumber")),
									rowIndex);
							this.getModel().setValue("supplier_ip", rowData.getString("supplier_ip"), rowIndex);
							this.getModel().setValue("isnew", rowData.getString("isnew"), rowIndex);
							this.getModel().setValue("isfromproject", rowData.getString("isfromproject"), rowIndex);
							this.getModel().setValue("supplier_isfrombackbid", rowData.getString("supplier_isfrombackbid"), rowIndex);
							this.getModel().setValue("supplier_illustration", rowData.getString("supplier_illustration"), rowIndex);
							this.getModel().setValue("supplier_isinvalid", Boolean.valueOf(rowData.getBoolean("supplier_isinvalid")), rowIndex);
							this.getModel().setValue("supplier_invalidreason", rowData.getString("supplier_invalidreason"), rowIndex);
							this.getModel().setValue("supplier_comment", rowData.getString("supplier_comment"), rowIndex);
							this.getModel().setValue("purdetail", text, rowIndex);
						}
					}
				}

				DynamicObjectCollection supplierdetailColl = (bidSectionColl.get(i))
						.getDynamicObjectCollection("supplierdetail");
				this.getModel().deleteEntryData("supplierdetail");

				for (DynamicObject supplierdetailRowData : supplierdetailColl) {
					int rowIndex = this.getModel().createNewEntryRow("supplierdetail");
					this.getModel().setValue("pursupplier", supplierdetailRowData.getDynamicObject("pursupplier"), rowIndex);
					this.getModel().setValue("purentrycontent", supplierdetailRowData.getString("purentrycontent"), rowIndex);
					this.getModel().setValue("purentryproject", supplierdetailRowData.getDynamicObject("purentryproject"), rowIndex);
					this.getModel().setValue("materialid", supplierdetailRowData.getDynamicObject("materialid"), rowIndex);
					this.getModel().setValue("materialdes", supplierdetailRowData.getString("materialdes"), rowIndex);
					this.getModel().setValue("qty", supplierdetailRowData.getBigDecimal("qty"), rowIndex);
					this.getModel().setValue("inclutaxprice", supplierdetailRowData.getBigDecimal("inclutaxprice"), rowIndex);
					this.getModel().setValue("inclutaxamount", supplierdetailRowData.getBigDecimal("inclutaxamount"), rowIndex);
					this.getModel().setValue("taxrate", supplierdetailRowData.getBigDecimal("taxrate").multiply(new BigDecimal("100")), rowIndex);
					this.getModel().setValue("taxamount", supplierdetailRowData.getBigDecimal("taxamount"), rowIndex);
					this.getModel().setValue("excepttaxamount", supplierdetailRowData.getBigDecimal("excepttaxamount"), rowIndex);
					this.getModel().setValue("costrate", supplierdetailRowData.getBigDecimal("costrate").multiply(new BigDecimal("100")), rowIndex);
					billNo = "rebm";
					if (StringUtils.equals(billNo, this.getOpenAppId())) {
						this.getModel().setValue("listnumber", supplierdetailRowData.get("listnumber"), rowIndex);
						this.getModel().setValue("listname", supplierdetailRowData.get("listname"), rowIndex);
						this.getModel().setValue("resourceitem", supplierdetailRowData.get("resourceitem"), rowIndex);
					}
				}
			}

			// Section 0 is made current again after the loop. Then the supplier toolbar is hidden
			// and the tender-flag column locked.
			if (bidSectionColl.size() > 0) {
				operate.setEntryCurrentRowIndex("bidsection", 0);
			}
		}

		this.getView().setVisible(Boolean.FALSE, new String[] { "suppliertoolbarap" });
		EntryGrid entryGrid = (EntryGrid)this.getControl("supplierentry");
		entryGrid.setColumnProperty("supplier_istender", "l", 55);
		this.getView().updateView("supplierentry");
	}

	/**
	 * Disables adding, deleting and extracting experts, then replaces the expert rows with the
	 * source bill's rows and locks the grid.
	 */
	private void updateProficientEntry(DynamicObject dataEntity) {
		this.getView().setEnable(Boolean.FALSE, new String[] { "extractproficient" });
		this.getView().setEnable(Boolean.FALSE, new String[] { "addproficient" });
		this.getView().setEnable(Boolean.FALSE, new String[] { "deleteproficient" });
		if (null != dataEntity) {
			DynamicObjectCollection prociColl = dataEntity.getDynamicObjectCollection("bidopen_proficient");
			this.getModel().deleteEntryData("bidopen_proficient");

			for (DynamicObject prociRowData : prociColl) {
				int rowIndex = this.getModel().createNewEntryRow("bidopen_proficient");
				this.getModel().setValue("proficient", prociRowData.getDynamicObject("proficient"), rowIndex);
				this.getModel().setValue("proficient_technical", Boolean.valueOf(prociRowData.getBoolean("proficient_technical")), rowIndex);
				this.getModel().setValue("proficient_commercial", Boolean.valueOf(prociRowData.getBoolean("proficient_commercial")), rowIndex);
				this.getModel().setValue("proficient_comment", prociRowData.getString("proficient_comment"), rowIndex);
			}
		}

		this.getView().updateView("bidopen_proficient");
		this.getView().setEnable(Boolean.FALSE, new String[] { "bidopen_proficient" });
	}

	/**
	 * Disables the group row buttons first. An empty source list returns before any rows are
	 * replaced or the grids locked.
	 */
	private void updateEvalItemEntry(DynamicObject dataEntity) {
		this.getView().setEnable(Boolean.FALSE, new String[] { "addentry" });
		this.getView().setEnable(Boolean.FALSE, new String[] { "insertentry" });
		this.getView().setEnable(Boolean.FALSE, new String[] { "deleteentry" });
		if (null != dataEntity) {
			DynamicObjectCollection evaluItemColl = dataEntity.getDynamicObjectCollection("entryentity");
			IEntryOperate operate = this.getModel();
			if (null == evaluItemColl || evaluItemColl.size() <= 0) {
				return;
			}

			this.getModel().deleteEntryData("entryentity");

			for (int i = 0; i < evaluItemColl.size(); ++i) {
				DynamicObject evalRowData = evaluItemColl.get(i);
				int evalRowIndex = this.getModel().createNewEntryRow("entryentity");
				this.getModel().setValue("type1", evalRowData.get("type1"), evalRowIndex);
				// Each new group row is made current, so the evaluation items created next belong
				// to it.
				operate.setEntryCurrentRowIndex("entryentity", evalRowIndex);
				DynamicObjectCollection evalItemEntryColl = evalRowData.getDynamicObjectCollection("bidopen_evalitementry");

				for (DynamicObject evalItemRowData : evalItemEntryColl) {
					int rowIndex = this.getModel().createNewEntryRow("bidopen_evalitementry");
					this.getModel().setValue("type", evalItemRowData.getString("type"), rowIndex);
					this.getModel().setValue("item", evalItemRowData.getString("item"), rowIndex);
					this.getModel().setValue("standard", evalItemRowData.getString("standard"), rowIndex);
					this.getModel().setValue("score", evalItemRowData.getBigDecimal("score"), rowIndex);
					this.getModel().setValue("weight", evalItemRowData.getBigDecimal("weight"), rowIndex);
					this.getModel().setValue("quotationindex", evalItemRowData.get("quotationindex"), rowIndex);
				}
			}

			if (null != evaluItemColl && evaluItemColl.size() > 0) {
				operate.setEntryCurrentRowIndex("entryentity", 0);
			}

			this.getView().updateView("entryentity");
			this.getView().setEnable(Boolean.FALSE, new String[] { "entryentity" });
			this.getView().setEnable(Boolean.FALSE, new String[] { "bidopen_evalitementry" });
		}
	}

    /**
     * Shows, hides and locks supplier, expert and evaluation columns. Status and source status
     * come from the bill freshly reloaded from the service, not from the model, so values changed
     * on screen do not count.
     */
    private void setDataColStatus() {

        Long id = (Long) this.getModel().getValue("id");
        DynamicObject bidopen = bidOpenService.getBidOpenById(id);
        DynamicObject bidProject = bidopen.getDynamicObject("bidproject");
        DynamicObject data = getModel().getDataEntity(true);
        data = bidOpenService.getBidOpenById(data.getLong("id"));
        String billStatus = data.getString("billStatus");
        String sourcebillStatus = data.getString("sourcebillstatus");
        DynamicObject bidProjectdata = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), "bid_project");
        boolean isMaterialPur = bidProject.getBoolean("ismaterialpur");// 物资采购项目
        int bidtype = bidProjectdata.getInt("bidtype");//招标种类
        boolean isratebidding = bidProject.getBoolean("isratebidding");//利率招标
        boolean enable = SystemParamHelper.getSystemParameter(this.getOpenAppId(), OrgUnitHelper.ROOT_ORG_ID, "enable");
        String openType = (String) this.getModel().getValue("opentype");
        String openSelctType = bidProject.getString("bidopentype");
        String docTypeStr = bidProject.getString("doctype");
        EntryGrid supdetailGrid = (EntryGrid) this.getControl("supplierentry");
        EntryGrid proficientGrid = (EntryGrid) this.getControl("bidopen_proficient");
        EntryGrid evalitemEntry = (EntryGrid) this.getControl("bidopen_evalitementry");
        // Parameter on, bid type 1: the work-day, manager and rate columns hide, and price columns
        // show only once opened and not in a technical stage. Other bid types pick rate columns or
        // price columns by rate bidding, and show them by stage only once opened.
        if (enable) {
            if (bidtype == 1) {
                this.getView().setVisible(false, new String[]{"supplier_workday", "supplier_manager", "supplier_rate"});
                if ("O".equals(billStatus) || "O".equals(sourcebillStatus)) {
                    if (BidOpenTypeEnum.TECHNICAL.getValue().equals(openType)) {
                    } else {
                        this.getView().setVisible(true, new String[]{"supplier_tenderprice", "supplier_taxrate", "supplier_pricevat", "supplier_exceptvat", "purdetail", "float_scale"});
                    }
                } else {
                    this.getView().setVisible(false, new String[]{"supplier_tenderprice", "supplier_taxrate", "supplier_pricevat", "supplier_exceptvat", "purdetail", "float_scale"});
                }
            } else {
                if (isratebidding) {
                    this.getView().setVisible(false, new String[]{"supplier_tenderprice", "supplier_taxrate", "supplier_pricevat", "supplier_exceptvat", "float_scale"});
                    if ("O".equals(billStatus) || "O".equals(sourcebillStatus)) {
                        if (BidOpenTypeEnum.TECHNICAL.getValue().equals(openType)) {
                            this.getView().setVisible(true, new String[]{"supplier_workday", "supplier_manager"});
                        } else if (BidOpenTypeEnum.BUSSINESS.getValue().equals(openType)) {
                            this.getView().setVisible(true, new String[]{"supplier_rate", "purdetail"});
                        } else {
                            this.getView().setVisible(true, new String[]{"supplier_rate", "purdetail", "supplier_workday", "supplier_manager"});
                        }
                    } else {
                        this.getView().setVisible(false, new String[]{"supplier_rate", "purdetail", "supplier_workday", "supplier_manager"});
                    }
                } else {
                    this.getView().setVisible(false, new String[]{"supplier_rate"});
                    if ("O".equals(billStatus) || "O".equals(sourcebillStatus)) {
                        if (BidOpenTypeEnum.TECHNICAL.getValue().equals(openType)) {
                            this.getView().setVisible(true, new String[]{"supplier_workday", "supplier_manager"});
                        } else if (BidOpenTypeEnum.BUSSINESS.getValue().equals(openType)) {
                            this.getView().setVisible(true, new String[]{"supplier_tenderprice", "supplier_taxrate", "supplier_pricevat", "supplier_exceptvat", "purdetail", "float_scale"});
                        } else {
                            this.getView().setVisible(true, new String[]{"supplier_tenderprice", "supplier_taxrate", "supplier_pricevat", "supplier_exceptvat", "purdetail", "supplier_workday", "supplier_manager", "float_scale"});
                        }
                    } else {
                        this.getView().setVisible(false, new String[]{"supplier_tenderprice", "supplier_taxrate", "supplier_pricevat", "supplier_exceptvat", "purdetail", "supplier_workday", "supplier_manager", "float_scale"});
                    }
                }
            }
            supdetailGrid.setColumnProperty("supplier_workday", "l", 55);
            supdetailGrid.setColumnProperty("supplier_manager", "l", 55);
            supdetailGrid.setColumnProperty("supplier_tenderprice", "l", 55);
            supdetailGrid.setColumnProperty("supplier_taxrate", "l", 55);
            DynamicObject bidOpen = getModel().getDataEntity(true);
            // The same lock as in afterBindData: rows from before publication cannot change their
            // tender flag or date.
            boolean bidpublish = bidProject.getBoolean("bidpublish");
            DynamicObjectCollection sectionColl = bidOpen.getDynamicObjectCollection("bidsection");
            for (int i = 0; i < sectionColl.size(); i++) {
                DynamicObjectCollection entry = sectionColl.get(i).getDynamicObjectCollection("supplierentry");
                for (int j = 0; j < entry.size(); j++) {
                    boolean isnew = entry.get(j).getBoolean("isnew");
                    if (bidpublish && !isnew) {
                        this.getView().setEnable(false, j, new String[]{"supplier_istender"});
                        this.getView().setEnable(false, j, new String[]{"supplier_tenderdate"});
                    }
                }
            }

        } else {
            // With the parameter off, the same bid-type and stage rules apply, but without waiting
            // for the opening, and the detail column always shows.
            this.getView().setVisible(true, new String[]{"purdetail"});
            if (bidtype == 1) {
                this.getView().setVisible(false, new String[]{"supplier_workday", "supplier_manager", "supplier_rate"});
                if (BidOpenTypeEnum.TECHNICAL.getValue().equals(openType)) {
                } else {
                    this.getView().setVisible(true, new String[]{"supplier_tenderprice", "supplier_taxrate", "supplier_pricevat", "supplier_exceptvat", "float_scale"});
                }
            } else {
                if (isratebidding) {
                    this.getView().setVisible(false, new String[]{"supplier_tenderprice", "supplier_taxrate", "supplier_pricevat", "supplier_exceptvat", "float_scale"});
                    if (BidOpenTypeEnum.TECHNICAL.getValue().equals(openType)) {
                        this.getView().setVisible(true, new String[]{"supplier_workday", "supplier_manager"});
                    } else if (BidOpenTypeEnum.BUSSINESS.getValue().equals(openType)) {
                        this.getView().setVisible(true, new String[]{"supplier_rate", "purdetail"});
                    } else {
                        this.getView().setVisible(true, new String[]{"supplier_rate", "purdetail", "supplier_workday", "supplier_manager"});
                    }
                } else {
                    this.getView().setVisible(false, new String[]{"supplier_rate"});
                    if (BidOpenTypeEnum.TECHNICAL.getValue().equals(openType)) {
                        this.getView().setVisible(true, new String[]{"supplier_workday", "supplier_manager"});
                    } else if (BidOpenTypeEnum.BUSSINESS.getValue().equals(openType)) {
                        this.getView().setVisible(true, new String[]{"supplier_tenderprice", "supplier_taxrate", "supplier_pricevat", "supplier_exceptvat", "float_scale"});
                    } else {
                        this.getView().setVisible(true, new String[]{"supplier_tenderprice", "supplier_taxrate", "supplier_pricevat", "supplier_exceptvat", "supplier_workday", "supplier_manager", "float_scale"});
                    }
                }
            }
            if (StringUtils.equals(BillStatusEnum.DISBEGIN.getVal(),
                    (String) this.getModel().getValue("billstatus")) ||
                    StringUtils.equals(BillStatusEnum.SAVE.getVal(),
                            (String) this.getModel().getValue("billstatus"))) {
                // The rate column gets property "l" 0 in DISBEGIN and SAVE and 55 in other
                // statuses.
                supdetailGrid.setColumnProperty("supplier_rate", "l", 0);
            } else {
                supdetailGrid.setColumnProperty("supplier_rate", "l", 55);
            }

            // Takes the third segment of the runtime class's package name. For this class that is
            // "kd.scm.bid.formplugin.bill", which gives "bid", and then the price and tax columns
            // are locked.
            Package packageT = this.getClass().getPackage();
            String packageIDstr = packageT.getName();
            String[] packageIDstrArr = packageIDstr.split("\\.");
            String str = "bid";
            if (str.equals(packageIDstrArr[2])) {
                supdetailGrid.setColumnProperty("supplier_tenderprice", "l", 55);
                supdetailGrid.setColumnProperty("supplier_taxrate", "l", 55);

            }

        }

        // Second-stage drafts (DISBEGIN or SAVE) lock the evaluation, expert and evaluation-item
        // controls, which come from the first stage, and hide the file columns and the supplier
        // toolbar.
        if (StringUtils.equals(BillStatusEnum.DISBEGIN.getVal(),
                (String) this.getModel().getValue("billstatus")) ||
                StringUtils.equals(BillStatusEnum.SAVE.getVal(),
                        (String) this.getModel().getValue("billstatus"))) {
            if (StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(), openSelctType)) {
                if (StringUtils.equals(BidOpenTypeEnum.BUSSINESS.getValue(), openType)) {
                    this.getView().setEnable(Boolean.FALSE, new String[]{"isonlineeval", "evaluatedecideway",
                            "evaluatedmethod", "techweight", "comweight", "bidopenevaluateddate", "bidopenevaluatedplace"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"supplier_tenfile"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"supplier_otherfile"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"suppliertoolbarap"});
                    supdetailGrid.setColumnProperty("supplier_istender", "l", 55);
                    supdetailGrid.setColumnProperty("suppliercontact", "l", 55);
                    supdetailGrid.setColumnProperty("contactphone", "l", 55);
                    this.getView().setEnable(Boolean.FALSE, new String[]{"extractproficient"});
                    this.getView().setEnable(Boolean.FALSE, new String[]{"addproficient"});
                    this.getView().setEnable(Boolean.FALSE, new String[]{"deleteproficient"});
                    this.getView().setEnable(Boolean.FALSE, new String[]{"bidopen_proficient"});
                    this.getView().setEnable(Boolean.FALSE, new String[]{"addentry"});
                    this.getView().setEnable(Boolean.FALSE, new String[]{"insertentry"});
                    this.getView().setEnable(Boolean.FALSE, new String[]{"deleteentry"});
                    this.getView().setEnable(Boolean.FALSE, new String[]{"entryentity"});
                    this.getView().setEnable(Boolean.FALSE, new String[]{"bidopen_evalitementry"});
                }

            } else if (StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(), openSelctType)) {
                if (StringUtils.equals(BidOpenTypeEnum.TECHNICAL.getValue(), openType)) {
                    this.getView().setEnable(Boolean.FALSE, new String[]{"fs_baseinfo"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"supplier_tenfile"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"supplier_otherfile"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"suppliertoolbarap"});
                    supdetailGrid.setColumnProperty("supplier_istender", "l", 55);
                    supdetailGrid.setColumnProperty("suppliercontact", "l", 55);
                    supdetailGrid.setColumnProperty("contactphone", "l", 55);
                    this.getView().setEnable(Boolean.FALSE, new String[]{"extractproficient"});
                    this.getView().setEnable(Boolean.FALSE, new String[]{"addproficient"});
                    this.getView().setEnable(Boolean.FALSE, new String[]{"deleteproficient"});
                    this.getView().setEnable(Boolean.FALSE, new String[]{"bidopen_proficient"});
                    this.getView().setEnable(Boolean.FALSE, new String[]{"addentry"});
                    this.getView().setEnable(Boolean.FALSE, new String[]{"insertentry"});
                    this.getView().setEnable(Boolean.FALSE, new String[]{"deleteentry"});
                    this.getView().setEnable(Boolean.FALSE, new String[]{"entryentity"});
                    this.getView().setEnable(Boolean.FALSE, new String[]{"bidopen_evalitementry"});
                }
            }
        }

        // Any second-stage bill hides the file, deposit and tender columns. Single-stage projects
        // instead follow their document type: TECHNICAL fixes technical weight at 1, BUSSINESS
        // fixes business weight at 1, and each hides the other side's columns.
        if (StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(), openSelctType)) {
            if (StringUtils.equals(BidOpenTypeEnum.BUSSINESS.getValue(), openType)) {
                this.getView().setVisible(Boolean.FALSE,
                        new String[]{"supplier_tenfile", "supplier_otherfile", "supplier_deposittype", "supplier_deposit", "supplier_istender", "supplier_tenderdate"});
            }
        } else if (StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(), openSelctType)) {
            if (StringUtils.equals(BidOpenTypeEnum.TECHNICAL.getValue(), openType)) {
                this.getView().setVisible(Boolean.FALSE,
                        new String[]{"supplier_tenfile", "supplier_otherfile", "supplier_deposittype", "supplier_deposit", "supplier_istender", "supplier_tenderdate"});
            }
        } else {
            // 设置技术商务区别隐藏控件
            if (BidOpenTypeEnum.MULTI.getValue().equals(docTypeStr)) {

            } else if (BidOpenTypeEnum.TECHNICAL.getValue().equals(docTypeStr)) {

                this.getModel().setValue("techweight", new BigDecimal(1));
                this.getView().setEnable(Boolean.FALSE, new String[]{"techweight"});

                this.getView().setVisible(Boolean.FALSE, new String[]{"comweight", "proficient_commercial"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"supplier_comfile", "supplier_tenderprice", "supplier_rate",
                        "supplier_taxrate", "supplier_pricevat", "supplier_exceptvat", "purdetail", "supplier_illustration", "float_scale"});

                proficientGrid.setColumnProperty("proficient_technical", "l", 55);
            } else if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docTypeStr)) {
                this.getModel().setValue("comweight", new BigDecimal(1));
                this.getView().setEnable(Boolean.FALSE, new String[]{"comweight"});

                this.getView().setVisible(Boolean.FALSE, new String[]{"techweight", "proficient_technical"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"supplier_manager", "supplier_techattach", "supplier_workday"});

                evalitemEntry.setColumnProperty("type", "l", 55);
                proficientGrid.setColumnProperty("proficient_commercial", "l", 55);
            }
        }

        // The bill's own stage has the last word: a technical stage hides every price column, and
        // a business stage hides the manager, technical attachment and work-day columns.
        if (StringUtils.equals(BidOpenTypeEnum.TECHNICAL.getValue(), openType)) {
            this.getView().setVisible(Boolean.FALSE,
                    new String[]{"supplier_comfile", "supplier_tenderprice", "supplier_rate",
                            "supplier_taxrate", "supplier_pricevat", "supplier_exceptvat", "purdetail", "supplier_illustration", "float_scale"});
        } else if (StringUtils.equals(BidOpenTypeEnum.BUSSINESS.getValue(), openType)) {
            this.getView().setVisible(Boolean.FALSE,
                    new String[]{"supplier_manager", "supplier_techattach", "supplier_workday"});
        }
        supdetailGrid.setColumnProperty("supplier_pricevat", "l", 55);
        supdetailGrid.setColumnProperty("supplier_exceptvat", "l", 55);


    }

    /**
     * 获取当前单据所属业务AppId
     */
    private String getOpenAppId() {
        // Prefixes app-specific form ids such as appId + "_bidopen", and picks the "rebm"
        // branches.
        return this.getView().getFormShowParameter().getServiceAppId();
    }
    /**
     * 拦截invalid类型单据
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e){
        // Opening in edit or add-new mode with a primary key reads that bill's status. An INVALID
        // or INVALIDXX bill is switched to VIEW before the form shows.
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        OperationStatus operationStatus = formShowParameter.getStatus();
        if(OperationStatus.EDIT.equals(operationStatus) || OperationStatus.ADDNEW.equals(operationStatus)){
            //在修改或新增状态
            Object id = ((BillShowParameter) formShowParameter).getPkId();
            if (id == null) {
                return;
            }
            QFilter qFilter = new QFilter("id", "=", Long.parseLong(String.valueOf(id)));
            DynamicObject object = QueryServiceHelper.queryOne("bid_bidopen", "billstatus", new QFilter[]{qFilter});
            if (object == null) {
                return;
            }
            boolean eFlag = BillStatusEnum.INVALID.getVal().equals(object.get("billstatus"));
            boolean xxFlag = BillStatusEnum.INVALIDXX.getVal().equals(object.get("billstatus"));
            if(eFlag || xxFlag){
                formShowParameter.setStatus(OperationStatus.VIEW);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Delete returns at once, since the bill no longer exists to be reloaded.
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        if(StringUtils.equals("delete",key)){
            return;
        }

        DynamicObject data = this.getModel().getDataEntity(true);
        data.get("id");
        // Reloaded from the database so billStatus reflects the result of the operation and not
        // the model's state.
        data = BusinessDataServiceHelper.loadSingle(data.getLong("id"), FormTypeConstants.getFormConstant("bidopen", this.getClass()));
        String billStatus = data.getString("billStatus");

        if (StringUtils.equals("proficientadjust", key)) {
            doProficientadjust();
        }

        // A successful confirm-open refreshes the form and hides every editing button. An opened
        // bill ("O") then shows the price columns and sends opening messages.
        if (StringUtils.equals(key, "confirmopen")) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                afterDoOperationEventArgs.getOperationResult().setShowMessage(true);
                getView().invokeOperation("refresh");
                // 更改按钮状态
                getView().setVisible(Boolean.FALSE, "bar_confirmopen", "bar_submit", "bar_unsubmit", "bar_save", "bar_audit",
                        "bar_unaudit");
                getModel().setDataChanged(false);
            }

            if ("O".equals(billStatus)) {
                setSupplierVisible(true);
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    // Reads a fresh copy from the database. The rate multiplication below changes
                    // that copy, held in a local variable.
                    dataEntity = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), FormTypeConstants.getFormConstant("bidopen", this.getClass()));
                    DynamicObjectCollection bidSectionColl = dataEntity.getDynamicObjectCollection("bidsection");
                    if (bidSectionColl != null && bidSectionColl.size() > 0) {
                        for (int i = 0; i < bidSectionColl.size(); i++) {
                            DynamicObjectCollection supplierColl = bidSectionColl.get(i).getDynamicObjectCollection("supplierentry");
                            DynamicObjectCollection supplierDetailColl = bidSectionColl.get(i)
                                    .getDynamicObjectCollection("supplierdetail");
                            if (supplierColl != null && supplierColl.size() > 0) {
                                for (int j = 0; j < supplierColl.size(); j++) {
                                    supplierColl.get(j).set("supplier_taxrate",
                                            supplierColl.get(j).getBigDecimal("supplier_taxrate").multiply(new BigDecimal("100")));
                                    supplierColl.get(j).set("supplier_rate",
                                            supplierColl.get(j).getBigDecimal("supplier_rate").multiply(new BigDecimal("100")));
                                }
                            }
                            if (supplierDetailColl != null && supplierDetailColl.size() > 0) {
                                for (int m = 0; m < supplierDetailColl.size(); m++) {
                                    supplierDetailColl.get(m).set("taxrate",
                                            supplierDetailColl.get(m).getBigDecimal("taxrate").multiply(new BigDecimal("100")));
                                    supplierDetailColl.get(m).set("costrate",
                                            supplierDetailColl.get(m).getBigDecimal("costrate").multiply(new BigDecimal("100")));
                                }
                            }
                        }

                    }
                    this.getView().updateView("supplierentry");
                    this.getView().updateView("supplierdetail");
                    IEntryOperate entryOperate = getModel();
                    DynamicObjectCollection sectionColl = this.getModel().getEntryEntity("bidsection");
                    if (!CollectionUtils.isEmpty(sectionColl)) {
                        for (int i = 0; i < sectionColl.size(); i++) {
                            DynamicObject section = sectionColl.get(i);
                            // Each section is made current so its supplier rows get the "view"
                            // caption. The previously selected section row is made current again
                            // afterwards.
                            entryOperate.setEntryCurrentRowIndex("bidsection", i);
                            DynamicObjectCollection entryEntity = section.getDynamicObjectCollection("supplierentry");
                            if (entryEntity != null && entryEntity.size() > 0) {
                                for (int j = 0; j < entryEntity.size(); j++) {
                                    getModel().setValue("purdetail",
                                            ResManager.loadKDString("查看", "BidOpenEditUI_1", "scm-bid-formplugin", new Object[0]), j);
                                }
                            }
                        }
                    }
                    EntryGrid entryEntityGrid = getControl("bidsection");
                    int[] rows = entryEntityGrid.getSelectRows();
                    if (sectionColl != null && sectionColl.size() > 0 && rows != null && rows.length > 0) {
                        entryOperate.setEntryCurrentRowIndex("bidsection", rows[0]);
                    }
                }
                BidMessageUtil.sendMsgByBidOpen(getOpenAppId(), data);
            }

            String appId = getOpenAppId();
            DynamicObject bidOpen = this.getModel().getDataEntity();
            String sectionRow = "0";
            // Colours the first section's prices against earlier bargaining rounds.
            compareTenderPrice(bidOpen, appId, sectionRow);

            writeToTenderInfo(bidOpen);
            this.getView().updateView("supplierentry");
        } else if (StringUtils.equals(key, "audit")) {
            // After a successful audit the confirm-open button becomes available, detail links
            // read "view", and the model's rates are multiplied by 100 as on load.
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                getView().setVisible(Boolean.TRUE, "bar_confirmopen");
                getView().setEnable(Boolean.TRUE, "bar_confirmopen");
                IEntryOperate entryOperate = getModel();
                DynamicObjectCollection sectionColl = this.getModel().getEntryEntity("bidsection");
                if (sectionColl != null) {
                    for (int i = 0; i < sectionColl.size(); i++) {
                        DynamicObject section = sectionColl.get(i);
                        entryOperate.setEntryCurrentRowIndex("bidsection", i);
                        DynamicObjectCollection entryEntity = section.getDynamicObjectCollection("supplierentry");
                        if (entryEntity != null && entryEntity.size() > 0) {
                            for (int j = 0; j < entryEntity.size(); j++) {
                                getModel().setValue("purdetail",
                                        ResManager.loadKDString("查看", "BidOpenEditUI_1", "scm-bid-formplugin", new Object[0]), j);
                            }
                        }
                    }
                }
                EntryGrid entryEntityGrid = getControl("bidsection");
                int[] rows = entryEntityGrid.getSelectRows();
                if (sectionColl != null && sectionColl.size() > 0 && rows != null && rows.length > 0) {
                    entryOperate.setEntryCurrentRowIndex("bidsection", rows[0]);
                }
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                DynamicObjectCollection bidSectionColl = dataEntity.getDynamicObjectCollection("bidsection");
                if (bidSectionColl != null && bidSectionColl.size() > 0) {
                    for (int i = 0; i < bidSectionColl.size(); i++) {
                        DynamicObjectCollection supplierColl = bidSectionColl.get(i).getDynamicObjectCollection("supplierentry");
                        DynamicObjectCollection supplierDetailColl = bidSectionColl.get(i)
                                .getDynamicObjectCollection("supplierdetail");
                        if (supplierColl != null && supplierColl.size() > 0) {
                            for (int j = 0; j < supplierColl.size(); j++) {
                                supplierColl.get(j).set("supplier_taxrate",
                                        supplierColl.get(j).getBigDecimal("supplier_taxrate").multiply(new BigDecimal("100")));
                                supplierColl.get(j).set("supplier_rate",
                                        supplierColl.get(j).getBigDecimal("supplier_rate").multiply(new BigDecimal("100")));
                            }
                        }
                        if (supplierDetailColl != null && supplierDetailColl.size() > 0) {
                            for (int m = 0; m < supplierDetailColl.size(); m++) {
                                supplierDetailColl.get(m).set("taxrate",
                                        supplierDetailColl.get(m).getBigDecimal("taxrate").multiply(new BigDecimal("100")));
                                supplierDetailColl.get(m).set("costrate",
                                        supplierDetailColl.get(m).getBigDecimal("costrate").multiply(new BigDecimal("100")));
                            }
                        }
                    }
                }
                this.getView().updateView("supplierentry");
                this.getView().updateView("supplierdetail");
            }

        } else if (StringUtils.equals(key, "save")) {
            // After a successful save the model's rates are multiplied by 100, the captions are
            // redone, status is set to SAVE and the model marked unchanged, so closing gives no
            // prompt.
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                DynamicObjectCollection bidSectionColl = dataEntity.getDynamicObjectCollection("bidsection");
                if (bidSectionColl != null && bidSectionColl.size() > 0) {
                    for (int i = 0; i < bidSectionColl.size(); i++) {
                        DynamicObjectCollection supplierColl = bidSectionColl.get(i).getDynamicObjectCollection("supplierentry");
                        DynamicObjectCollection supplierDetailColl = bidSectionColl.get(i)
                                .getDynamicObjectCollection("supplierdetail");
                        if (supplierColl != null && supplierColl.size() > 0) {
                            for (int j = 0; j < supplierColl.size(); j++) {
                                supplierColl.get(j).set("supplier_taxrate",
                                        supplierColl.get(j).getBigDecimal("supplier_taxrate").multiply(new BigDecimal("100")));
                                supplierColl.get(j).set("supplier_rate",
                                        supplierColl.get(j).getBigDecimal("supplier_rate").multiply(new BigDecimal("100")));
                            }
                        }
                        if (supplierDetailColl != null && supplierDetailColl.size() > 0) {
                            for (int m = 0; m < supplierDetailColl.size(); m++) {
                                supplierDetailColl.get(m).set("taxrate",
                                        supplierDetailColl.get(m).getBigDecimal("taxrate").multiply(new BigDecimal("100")));
                                supplierDetailColl.get(m).set("costrate",
                                        supplierDetailColl.get(m).getBigDecimal("costrate").multiply(new BigDecimal("100")));
                            }
                        }
                    }
                }
                updatePurDetailText();
                this.getView().updateView("supplierentry");
                this.getView().updateView("supplierdetail");
                this.getModel().setValue("billstatus", BillStatusEnum.SAVE.getVal());
                getModel().setDataChanged(false);
            }
        } else if (StringUtils.equals(key, "addproficient")) {
            // Opens the multi-select expert list. Its close callback id is the list form id, which
            // closedCallBack matches.
            ListShowParameter para = createF7(FormTypeConstants.getFormConstant("proficient_f7", this.getClass()),
                    "bidopen_proficient", "proficient");
            getView().showForm(para);
        } else if (StringUtils.equals("addevalitementry", key) || StringUtils.equals("insertentry", key)) {
            String scoreType = getModel().getValue("scoretype") == null ? ""
                    : getModel().getValue("scoretype").toString();
            // For PART scoring, the new item row gets a type from the selected group row:
            // technical for the first group or no selection, commercial otherwise. Example: adding
            // to 3 rows sets row 2. Inserting at selected row 2 sets row 1.
            if (ScoreType.PART.getVal().equals(scoreType)) {
                EntryGrid detailType = getControl("bidopen_evalitementry");
                IEntryOperate operate = detailType.getModel();
                int activeRow = operate.getEntryRowCount("bidopen_evalitementry");
                if (StringUtils.equals("insertentry", key)) {
                    int[] selects = detailType.getSelectRows();
                    if (selects.length == 0) {
                        return;
                    } else {
                        activeRow = selects[0];
                    }
                }
                EntryGrid entryEntityGrid = getControl("entryentity");
                int[] selects = entryEntityGrid.getSelectRows();
                String detailTypeSValue = EvalItemType.DEFAULT.getVal();
                if (selects == null || selects.length == 0) {
                    detailTypeSValue = EvalItemType.TECHNICAL.getVal();
                } else {
                    if (selects[0] == 0) {
                        detailTypeSValue = EvalItemType.TECHNICAL.getVal();
                    } else {
                        detailTypeSValue = EvalItemType.COMMERCIAL.getVal();
                    }
                }
                if (activeRow > 0) {
                    getModel().setValue("type", detailTypeSValue, activeRow - 1);
                }
            }
        } else if (StringUtils.equals(key, "submit")) {
            // After a successful submit, links read "view" and rates are multiplied by 100, as
            // after audit, but the confirm-open button is left alone.
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                IEntryOperate entryOperate = getModel();
                DynamicObjectCollection sectionColl = this.getModel().getEntryEntity("bidsection");
                if (sectionColl != null && sectionColl.size() > 0) {
                    for (int i = 0; i < sectionColl.size(); i++) {
                        DynamicObject section = sectionColl.get(i);
                        entryOperate.setEntryCurrentRowIndex("bidsection", i);
                        DynamicObjectCollection entryEntity = section.getDynamicObjectCollection("supplierentry");
                        if (entryEntity != null && entryEntity.size() > 0) {
                            for (int j = 0; j < entryEntity.size(); j++) {
                                getModel().setValue("purdetail",
                                        ResManager.loadKDString("查看", "BidOpenEditUI_1", "scm-bid-formplugin", new Object[0]), j);
                            }
                        }
                    }
                }
                EntryGrid entryEntityGrid = getControl("bidsection");
                int[] rows = entryEntityGrid.getSelectRows();
                if (sectionColl != null && sectionColl.size() > 0 && rows != null && rows.length > 0) {
                    entryOperate.setEntryCurrentRowIndex("bidsection", rows[0]);
                }
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                DynamicObjectCollection bidSectionColl = dataEntity.getDynamicObjectCollection("bidsection");
                if (bidSectionColl != null && bidSectionColl.size() > 0) {
                    for (int i = 0; i < bidSectionColl.size(); i++) {
                        DynamicObjectCollection supplierColl = bidSectionColl.get(i).getDynamicObjectCollection("supplierentry");
                        DynamicObjectCollection supplierDetailColl = bidSectionColl.get(i)
                                .getDynamicObjectCollection("supplierdetail");
                        if (supplierColl != null && supplierColl.size() > 0) {
                            for (int j = 0; j < supplierColl.size(); j++) {
                                supplierColl.get(j).set("supplier_taxrate",
                                        supplierColl.get(j).getBigDecimal("supplier_taxrate").multiply(new BigDecimal("100")));
                                supplierColl.get(j).set("supplier_rate",
                                        supplierColl.get(j).getBigDecimal("supplier_rate").multiply(new BigDecimal("100")));
                            }
                        }
                        if (supplierDetailColl != null && supplierDetailColl.size() > 0) {
                            for (int m = 0; m < supplierDetailColl.size(); m++) {
                                supplierDetailColl.get(m).set("taxrate",
                                        supplierDetailColl.get(m).getBigDecimal("taxrate").multiply(new BigDecimal("100")));
                                supplierDetailColl.get(m).set("costrate",
                                        supplierDetailColl.get(m).getBigDecimal("costrate").multiply(new BigDecimal("100")));
                            }
                        }
                    }
                }
                this.getView().updateView("supplierentry");
                this.getView().updateView("supplierdetail");
            }
        } else if (StringUtils.equals(key, "unsubmit") || StringUtils.equals(key, "unaudit")) {
            // Taking back a submit or audit sets every detail link back to "edit".
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                IEntryOperate entryOperate = getModel();
                DynamicObjectCollection sectionColl = this.getModel().getEntryEntity("bidsection");
                if (!CollectionUtils.isEmpty(sectionColl)) {
                    for (int i = 0; i < sectionColl.size(); i++) {
                        DynamicObject section = sectionColl.get(i);
                        entryOperate.setEntryCurrentRowIndex("bidsection", i);
                        DynamicObjectCollection entryEntity = section.getDynamicObjectCollection("supplierentry");
                        if (entryEntity != null && entryEntity.size() > 0) {
                            for (int j = 0; j < entryEntity.size(); j++) {
                                getModel().setValue("purdetail",
                                        ResManager.loadKDString("编辑", "BidOpenEditUI_0", "scm-bid-formplugin", new Object[0]), j);
                            }
                        }
                    }
                }
                EntryGrid entryEntityGrid = getControl("bidsection");
                int[] rows = entryEntityGrid.getSelectRows();
                if (sectionColl != null && sectionColl.size() > 0 && rows != null && rows.length > 0) {
                    entryOperate.setEntryCurrentRowIndex("bidsection", rows[0]);
                }
            }
        } else if (StringUtils.equals(key, "refresh")) {
            String appId = getOpenAppId();
            DynamicObject bidOpen = this.getModel().getDataEntity();
            String setcionRow = "0";
            compareTenderPrice(bidOpen, appId, setcionRow);
            getView().updateView("supplierentry");
        }
        // These steps run after every operation except delete, so columns, colours, deposit
        // fields, buttons and invalid-flag enablement match the new state.
        setDataColStatus();
        updateBackCroundColour();
        setDeposittype(Boolean.FALSE);
        controlListBtnStatus();
        setDisableSupplierInvalid();
        this.getView().updateView("supplierdetail");
        this.getView().updateView("supplierentry");
    }

    /**
     * 收集各包件下未作废供应商的ID
     *
     * @param bidOpen
     */
    private void writeToTenderInfo(DynamicObject bidOpen) {
        // 供应商ID集合
        List<Object> supplierIdList = new ArrayList<>();
        // 包件信息
        DynamicObjectCollection bidSectionColl = bidOpen.getDynamicObjectCollection("bidsection");
        // Collects the supplier ids of all non-invalid rows across sections. Every such row must
        // have a supplier.
        if (!bidSectionColl.isEmpty()) {
            for (int i = 0; i < bidSectionColl.size(); i++) {
                DynamicObject bidSection = bidSectionColl.get(i);

                // 获取包件下供应商信息
                DynamicObjectCollection supplierentry = bidSection.getDynamicObjectCollection("supplierentry");
                for (DynamicObject item : supplierentry) {
                    boolean isInvalid = item.getBoolean("supplier_isinvalid");
                    if (!isInvalid) {
                        Object supplierId = item.getDynamicObject("supplier").getPkValue();
                        if (supplierId != null) {
                            supplierIdList.add(supplierId);
                        }
                    }
                }
            }
        }
    }

	/**
	 * 控制列表按钮
	 */
	private void controlListBtnStatus() {
		// The delete button shows only while the bill is in SAVE status. The expert-adjust button
		// is always visible.
		DynamicObject src = getModel().getDataEntity();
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
		// When canProficientadjust allows it, opens the expert-adjust form modally for this bill
		// id. Its close callback "proficientadjust" refreshes the form.
		if (!canProficientadjust(true).booleanValue())
			return;
		DynamicObject src = getModel().getDataEntity();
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
		DynamicObject src = getModel().getDataEntity();

		Long id = (Long) src.getPkValue();

		DynamicObject bidOpen = this.bidOpenService.getBidOpenById(id);

		// Loads the project through the saved bill, so the check uses stored values rather than
		// unsaved edits.
		Long projectId = Long.valueOf(bidOpen.getLong("bidproject.id"));

		DynamicObject project = this.bidProjectService.getBidProjectAllById(projectId);
		String status = bidOpen.getString("billstatus");

		// True when the step after bid opening has not yet started for the project.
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
		// In a two-stage project, experts are adjusted only on the first-stage bill. The second
		// stage refuses, with a tip when showTip is true.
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

		// Only AUDITED, OPEN or "P" bills may adjust experts.
		if (!StringUtils.equals(status, BillStatusEnum.AUDITED.getVal())
				&& !StringUtils.equals(status, BillStatusEnum.OPEN.getVal()) && !StringUtils.equals(status, "P")) {
			if (showTip) {
				getView().showTipNotification(String.format(ResManager.loadKDString(
						"%1$s：单据状态为%2$s，不允许评标专家调整。", "BidOpenEditUI_14", "scm-bid-formplugin", new Object[0]),
						new Object[] { billno, BillStatusEnum.getAliasByVal(status) }));
			}
			return Boolean.FALSE;
		}
		// Allowed only when the next step has not started and the online-evaluation query finds no
		// bill. Otherwise a tip is shown when showTip is true.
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
		// Builds a modal multi-select list of audited, enabled records with quick filter, leaving
		// out ids already in the given entry. The expert list is further limited to the orgs of
		// view "02".
		ListShowParameter para = ShowFormHelper.createShowListForm(formName, true);
		EntryGrid proficientEntrys = (EntryGrid) getView().getControl(entryName);
		IEntryOperate operate = (IEntryOperate) proficientEntrys.getModel();
		IDataModel model = getView().getModel();
		int rowCount = operate.getEntryRowCount(entryName);
		Long[] ids = new Long[rowCount];
		for (int i = 0; i < rowCount; i++) {
			DynamicObject entity = (DynamicObject) model.getValue(entryEntityName, i);
			// Every row must already have the basedata value set, because its id is read for the
			// exclusion filter.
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
		// The callback id is the form name, so closedCallBack can tell which list was closed.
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
		// Handles every child form by action id, then always refreshes deposit fields at the end.
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();

		if ("proficientadjust".equals(actionId)) {
			// 刷新
			getView().invokeOperation("refresh");
		}
		// 评标专家选择回调
		if (FormTypeConstants.getFormConstant("proficient_f7", getClass()).equals(actionId)
				&& closedCallBackEvent.getReturnData() != null) {
			// New expert rows go after the existing ones. With 2 existing rows and 3 picked, rows
			// 2, 3 and 4 get picks 0, 1 and 2, each marked "add".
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
			// The upload form returns the clicked field, row and new file count, which is written
			// into that cell.
			Map<String, Object> map = (Map<String, Object>) closedCallBackEvent.getReturnData();
			String clickFieldName = (String) map.get("clickFieldName");
			Integer clickRow = (Integer) map.get("clickRow");
			Integer size = (Integer) map.get("size");
			IDataModel model = getModel();
			Integer oldSize = (Integer) model.getValue(clickFieldName, clickRow.intValue());

			Boolean isNew = (Boolean) model.getValue("isnew", clickRow.intValue());
			if (isNew.booleanValue());

			model.setValue(clickFieldName, size, clickRow.intValue());

			// When the count did not change, the stored count is updated through the service, and
			// only for a non-zero supplier id.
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
			// Only extracted experts not already on the bill are added. Extract condition and
			// method "extract" are set, and the technical and commercial flags follow the returned
			// eval type TECHNICAL, BUSSINESS or MULTI.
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
			DynamicObject dataEntity = getModel().getDataEntity(true);
			DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("bidopen_proficient");
			for (int j = 0; j < returnData.size(); j++) {
				Map map = (Map) returnData.get(j);
				DynamicObject proficient = (DynamicObject) map.get("proficient");
				if (!proficientMap.containsKey(String.valueOf(proficient.getPkValue()))) {
					// Rows are added straight to the data entity, so the model cache and the grid
					// are refreshed explicitly afterwards.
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
			Object[] resultObject = (Object[]) closedCallBackEvent.getReturnData();

			// The detail form returns one map with the section row index, the supplier id and the
			// edited detail rows.
			HashMap<String, Object> resultMap = (HashMap<String, Object>) resultObject[0];

			int entryCurrentRowIndex = ((Integer) resultMap.get("entryCurrentRowIndex")).intValue();
			String supplierid = (String) resultMap.get("supplierid");
			ArrayList resultList = (ArrayList) resultMap.get("resultList");

			IDataModel model = getModel();
			DynamicObject dataEntity = model.getDataEntity(true);
			dataEntity.getString("billstatus");
			ResManager.loadKDString("编辑", "BidOpenEditUI_0", "scm-bid-formplugin", new Object[0]);
			// Makes the returned section current, so setValue with a row index targets that
			// section's detail and supplier rows.
			model.setEntryCurrentRowIndex("bidsection", entryCurrentRowIndex);
			DynamicObject currencySection = model.getEntryRowEntity("bidsection", entryCurrentRowIndex);
			DynamicObjectCollection parentPurDetails = currencySection
					.getDynamicObjectCollection("supplierdetail");
			DynamicObjectCollection parentPurEntrys = currencySection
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
				// Matches this supplier's detail rows to returned rows by content, project id,
				// material id and description, with empty strings for missing parts. Each match
				// copies six values and adds to the totals.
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
						// With several rows, the tax rate is tax / amount before tax, to 4 places,
						// half-up (mode 4), times 100. Example: 13 over 100 gives 0.1300, shown as
						// 13.00. A single row copies its own rate.
						taxrate = pricevat.divide(exceptvat, 4, 4);
						model.setValue("supplier_taxrate", taxrate.multiply(new BigDecimal("100")), i);
					}
					// In "rebm" a zero total rate or zero total price writes 0. The tender price
					// set below always wins.
					if (StringUtils.equals("rebm", getOpenAppId())) {
						if (taxrateSum.compareTo(new BigDecimal(0)) == 0)
							model.setValue("supplier_taxrate", new BigDecimal(0), i);
						if (tenderprice.compareTo(new BigDecimal(0)) == 0)
							model.setValue("supplier_tenderprice", new BigDecimal(0), i);
					}
					// With the parameter on and a non-zero sum, the supplier rate is the average
					// cost rate, to 4 places. Example: 3 and 5 give 4.0000.
					if (supplierRateSum.compareTo(new BigDecimal(0)) != 0
							&& SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable")) {
						model.setValue("supplier_rate", supplierRateSum.divide(supplierRateCount, 4, 4), i);
					}

					// The tender price is the sum of the matched rows' tax-inclusive amounts.
					model.setValue("supplier_tenderprice", tenderprice, i);
				}
			}
		}
		setDeposittype(Boolean.valueOf(false));
	}

    private DynamicObjectType getEntryType(String parentBillId, String entryId) {
        // Builds an empty parent object only to read the dynamic type of one of its entries, which
        // is needed to create entry rows directly.
        DynamicObjectType parentDT = EntityMetadataCache.getDataEntityType(parentBillId);
        DynamicObject parent = new DynamicObject(parentDT);
        DynamicObjectCollection entryCol = parent.getDynamicObjectCollection(entryId);
        DynamicObjectType entryDT = entryCol.getDynamicObjectType();
        return entryDT;
    }

    public void registerListener(EventObject e) {
        // Registers upload, toolbar, cell-click and F7 listeners. Without these, cellClick,
        // beforeF7Select and the upload callbacks would never fire.
        super.registerListener(e);
        AttachmentPanel panel = (AttachmentPanel) this.getView().getControl("attachmentpanel");
        panel.addUploadListener(this);
        this.addItemClickListeners(new String[]{"proficient_list", "tbmain"});
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("supplierentry");
        entryGrid.addCellClickListener(this);
        EntryGrid sectionGrid = (EntryGrid) this.getView().getControl("bidsection");
        sectionGrid.addCellClickListener(this);
        BasedataEdit bidevalTemplate = (BasedataEdit) this.getView().getControl("bidevaltemplate");
        bidevalTemplate.addBeforeF7SelectListener(this);
        BasedataEdit quotationscoresch = (BasedataEdit) this.getView().getControl("quotationscoresch");
        quotationscoresch.addBeforeF7SelectListener(this);
    }

    protected boolean needHandleSupplier() {
        return true;
    }

    protected boolean needFlagNewSupplier() {
        // An empty needflagnewsupplier counts as false, so new suppliers are not highlighted.
        Boolean needflagnewsupplier = (Boolean) this.getModel().getDataEntity(true).get("needflagnewsupplier");
        if (needflagnewsupplier != null && needflagnewsupplier.booleanValue()) {
            return true;
        }
        return false;
    }

    protected boolean needContact() {
        return true;
    }

    /**
     * Handles three kinds of click: the operation column downloads a supplier's files, the detail
     * and tender-record links open child forms, and section name or seq clicks refresh the
     * selected section.
     */
    public void cellClick(CellClickEvent paramCellClickEvent) {
        String itemName = paramCellClickEvent.getFieldKey();
        int rowCount = paramCellClickEvent.getRow();
        if ("operationcolumnap".equals(itemName)) {
            List<String> exportFails = new ArrayList(10);
            EntryGrid sectionGrid = (EntryGrid) this.getView().getControl("bidsection");
            IEntryOperate sectionOperate = sectionGrid.getModel();
            String sectionId = "";
            String sectionName = "";
            // The current section row gives the section id and name. A supplier clicked with no
            // section id returns without downloading.
            int sectionRow = sectionOperate.getEntryCurrentRowIndex("bidsection");
            DynamicObject sectionEntry = sectionOperate.getEntryRowEntity("bidsection", sectionRow);
            if (sectionEntry != null) {
                sectionId = sectionEntry.getString("id");
                sectionName = sectionEntry.getString("sectionname");
            }
            EntryGrid grid = (EntryGrid) paramCellClickEvent.getSource();
            IEntryOperate operate = grid.getModel();
            int row = paramCellClickEvent.getRow();
            DynamicObject supplierEntry = operate.getEntryRowEntity(grid.getKey(), row);
            String supplierId = "";
            String supplierName = "";
            if (supplierEntry != null) {
                DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                supplierId = supplier.getString("id");
                supplierName = supplier.getString("name");
                if (sectionId.equals("")) {
                    return;
                }
                if (supplierId.equals("")) {
                    return;
                }
                String fileName = supplierName + sectionName + String.format(ResManager.loadKDString("投标文件", "BidOpenEditUI_28", "scm-bid-formplugin", new Object[0]));
                DynamicObjectCollection techAttach = supplierEntry.getDynamicObjectCollection("supplier_techattach");
                DynamicObjectCollection comAttach = supplierEntry.getDynamicObjectCollection("supplier_comattach");
                DynamicObjectCollection tenAttach = supplierEntry.getDynamicObjectCollection("supplier_tenattach");
                DynamicObjectCollection otherAttach = supplierEntry.getDynamicObjectCollection("supplier_otherattach");
                ArrayList<Long> attachmentIds = new ArrayList();
                // Collects attachment ids from the technical, business, tender and other
                // attachment fields into one bundle named supplier name + section name + localized
                // suffix.
                if (!techAttach.isEmpty()) {
                    (techAttach).forEach((attachment) -> {
                        Long id = (Long) attachment.getDynamicObject("fbasedataid").get("id");
                        attachmentIds.add(id);
                    });
                }
                if (!comAttach.isEmpty()) {
                    (comAttach).forEach((attachment) -> {
                        Long id = (Long) attachment.getDynamicObject("fbasedataid").get("id");
                        attachmentIds.add(id);
                    });
                }
                if (!tenAttach.isEmpty()) {
                    (tenAttach).forEach((attachment) -> {
                        Long id = (Long) attachment.getDynamicObject("fbasedataid").get("id");
                        attachmentIds.add(id);
                    });
                }
                if (!otherAttach.isEmpty()) {
                    (otherAttach).forEach((attachment) -> {
                        Long id = (Long) attachment.getDynamicObject("fbasedataid").get("id");
                        attachmentIds.add(id);
                    });
                }
                this.getView().download(BidFileHelper.downloadByAttachmentIds(fileName, attachmentIds));
                // The download is started before the count is checked. With no attachments, an
                // error tip shows instead of the success count.
                if (attachmentIds.size() == 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("没有可下载的文件。", "BidOpenEditUI_27", "scm-bid-formplugin", new Object[0]));
                } else {
                    this.getView().showSuccessNotification(String.format(ResManager.loadKDString("%1$s个文件下载成功。", "BidOpenEditUI_28", "scm-bid-formplugin", new Object[0]), attachmentIds.size()));
                }
            }
        } else {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            if (!"sectionname".equals(itemName) && !"seq".equals(itemName)) {
                if ("purdetail".equals(itemName)) {
                    Long id = (Long) this.getModel().getValue("id");
                    DynamicObject bidopen = this.bidOpenService.getBidOpenById(id);
                    DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidopen.getDynamicObject("bidproject").getPkValue(), this.getOpenAppId() + "_project");
                    boolean isMaterialpur = bidProject.getBoolean("ismaterialpur");
                    boolean isratebidding = bidProject.getBoolean("isratebidding");
                    int bidType = bidProject.getInt("bidType");
                    EntryGrid grid = (EntryGrid) paramCellClickEvent.getSource();
                    IEntryOperate operate = grid.getModel();
                    int row = paramCellClickEvent.getRow();
                    DynamicObject supplierEntry = operate.getEntryRowEntity(grid.getKey(), row);
                    String supplierid = "";
                    DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                    supplierid = supplier.getString("id");
                    Object isNew = supplierEntry.get("isnew");
                    IEntryOperate operation = this.getModel();
                    // Makes the section the model reports current again, so the current supplier
                    // row index read next belongs to it.
                    operation.setEntryCurrentRowIndex("bidsection", this.getModel().getEntryCurrentRowIndex("bidsection"));
                    int currentSupplierIndex = operation.getEntryCurrentRowIndex("supplierentry");
                    EntryGrid sectionGrid = (EntryGrid) this.getView().getControl("bidsection");
                    IEntryOperate sectionOperate = sectionGrid.getModel();
                    String sectionId = "";
                    int sectionRow = sectionOperate.getEntryCurrentRowIndex("bidsection");
                    DynamicObject sectionEntry = sectionOperate.getEntryRowEntity("bidsection", sectionRow);
                    sectionId = sectionEntry.getString("id");
                    DynamicObjectCollection purAllDetails = sectionEntry.getDynamicObjectCollection("supplierdetail");
                    MainEntityType bidOpenType = EntityMetadataCache.getDataEntityType(FormTypeConstants.getFormConstant("bidopen", this.getClass()));
                    EntityType supplierDetailType = bidOpenType.getAllEntities().get("supplierdetail");
                    DynamicObjectCollection purDetails = new DynamicObjectCollection(supplierDetailType, sectionEntry);
                    // Only this supplier's detail rows from the current section are passed to the
                    // detail form. Rows without a supplier are skipped.
                    for (DynamicObject purDetail : purAllDetails) {
                        DynamicObject pursupplierOb = purDetail.getDynamicObject("pursupplier");
                        if (pursupplierOb == null) {
                            continue;
                        }
                        if (StringUtils.equals(supplierid, pursupplierOb.getString("id"))) {
                            purDetails.add(purDetail);
                        }
                    }
                    FormShowParameter para = new FormShowParameter();
                    para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    String appId = this.getOpenAppId();
                    boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");
                    // With the parameter on, the detail form is always view-only. With it off, "A"
                    // and "D" bills pass on this form's own status.
                    if (enable) {
                        para.setStatus(OperationStatus.VIEW);
                    } else {
                        DynamicObject data = dataEntity;
                        String billStatus = data.getString("billStatus");
                        if (billStatus.equals("A") || billStatus.equals("D")) {
                            para.setStatus(this.getView().getFormShowParameter().getStatus());
                        } else {
                            para.setStatus(OperationStatus.VIEW);
                        }
                    }
                    para.setFormId(this.getOpenAppId() + "_bidopen_purdetail");
                    para.setCustomParam("entryCurrentRowIndex", this.getModel().getEntryCurrentRowIndex("bidsection"));
                    para.setCustomParam("billStatus", bidopen.getString("billstatus"));
                    para.setCustomParam("supplierid", supplierid);
                    para.setCustomParam("sectionId", sectionId);
                    para.setCustomParam("purDetails", purDetails);
                    para.setCustomParam("isMaterialpur", isMaterialpur);
                    para.setCustomParam("isratebidding", Boolean.valueOf(isratebidding));
                    para.setCustomParam("bidType", bidType);
                    para.setCustomParam("currentSupplierIndex", currentSupplierIndex);
                    para.setCustomParam("isNew", isNew);
                    para.setCustomParam("id", id);
                    para.setCustomParam("bidProject", bidProject.getPkValue());
                    para.setCustomParam("opentype", bidopen.get("opentype"));
                    para.setCustomParam("rounds", bidopen.getInt("rounds"));
                    para.setCustomParam("sectionName", sectionEntry.getString("sectionname"));
                    // The callback id is the detail form id. closedCallBack uses it to write
                    // returned prices back into the rows.
                    CloseCallBack callBack = new CloseCallBack(this, this.getOpenAppId() + "_bidopen_purdetail");
                    para.setCloseCallBack(callBack);
                    this.getView().showForm(para);
                } else if ("tenderrecord".equals(itemName)) {
                    EntryGrid grid = (EntryGrid) this.getView().getControl("supplierentry");
                    int curRow = grid.getModel().getEntryCurrentRowIndex("supplierentry");
                    DynamicObject supplierEntry = grid.getModel().getEntryRowEntity("supplierentry", curRow);
                    String downrecord = supplierEntry.getString("tenderrecord");
                    // Only rows whose record cell has a caption, set by setTenRecordData, open the
                    // record list.
                    if (downrecord == null || downrecord.isEmpty()) {
                        return;
                    }
                    EntryGrid sectionGrid = (EntryGrid) this.getView().getControl("bidsection");
                    IEntryOperate sectionOperate = sectionGrid.getModel();
                    int sectionRow = sectionOperate.getEntryCurrentRowIndex("bidsection");
                    DynamicObject sectionEntry = sectionOperate.getEntryRowEntity("bidsection", sectionRow);
                    Object bidprojectId = dataEntity.getDynamicObject("bidproject").getPkValue();
                    Object supplierId = supplierEntry.getDynamicObject("supplier").getPkValue();
                    Object openId = dataEntity.getPkValue();
                    FormShowParameter fromShowParameter = new FormShowParameter();
                    fromShowParameter.setFormId(this.getOpenAppId() + "_record_show");
                    fromShowParameter.setCustomParam("bidprojectId", bidprojectId);
                    fromShowParameter.setCustomParam("supplierId", supplierId);
                    fromShowParameter.setCustomParam("sectionName", sectionEntry.getString("sectionname"));
                    fromShowParameter.setCustomParam("appId", this.getOpenAppId());
                    fromShowParameter.setCustomParam("bill", "open");
                    List<String> bidpublishid = this.getNeedReTenSupplier(dataEntity.getLong("bidpublishid"));
                    // A supplier that must tender again sees only this bill's records. Others see
                    // every opening of the project of the same type, or of all types for a MULTI
                    // bill, and fall back to this bill when none is found.
                    if (bidpublishid.contains(sectionEntry.getString("sectionname") + supplierId)) {
                        fromShowParameter.setCustomParam("openid", Collections.singletonList(openId));
                    } else {
                        String opentype = dataEntity.getString("opentype");
                        List<QFilter> qFilters = new ArrayList(16);
                        if (!"MULTI".equals(opentype)) {
                            qFilters.add(new QFilter("opentype", "=", opentype));
                        }
                        qFilters.add(new QFilter("bidproject", "=", bidprojectId));
                        DynamicObjectCollection query = QueryServiceHelper.query(FormTypeConstants.getFormConstant("bidopen", this.getClass()), "id", qFilters.toArray(new QFilter[0]));
                        if (query.size() != 0) {
                            List<Long> id = (List) query.stream().map((m) -> {
                                return m.getLong("id");
                            }).collect(Collectors.toList());
                            fromShowParameter.setCustomParam("openid", id);
                        } else {
                            fromShowParameter.setCustomParam("openid", Collections.singletonList(openId));
                        }
                    }

                    fromShowParameter.setCaption(ResManager.loadKDString("供应商投标&撤标记录", "BidPublishListUI_66", "scm-bid-formplugin", new Object[0]));
                    fromShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    fromShowParameter.setStatus(OperationStatus.VIEW);
                    this.getView().showForm(fromShowParameter);
                }
            } else {
                // Clicking a section name or seq locks pre-publication rows again, refreshes
                // deposit fields and colours prices for the clicked section. The row index is kept
                // in the page cache as "sectionrow".
                DynamicObject bidOpen = dataEntity;
                DynamicObject bidProject = bidOpen.getDynamicObject("bidproject");
                boolean bidpublish = bidProject.getBoolean("bidpublish");
                DynamicObjectCollection sectionColl = bidOpen.getDynamicObjectCollection("bidsection");
                boolean enable = SystemParamHelper.getSystemParameter(this.getOpenAppId(), OrgUnitHelper.ROOT_ORG_ID, "enable");
                for (int i = 0; i < sectionColl.size(); ++i) {
                    DynamicObjectCollection entry = sectionColl.get(i).getDynamicObjectCollection("supplierentry");
                    if (enable) {
                        for (int j = 0; j < entry.size(); ++j) {
                            boolean isnew = entry.get(j).getBoolean("isnew");
                            if (bidpublish && !isnew) {
                                this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_istender"});
                                this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_tenderdate"});
                            }
                        }
                    }
                }
                this.setDeposittype(Boolean.FALSE);
                String setcionRow = String.valueOf(rowCount);
                String appId = this.getOpenAppId();
                this.compareTenderPrice(bidOpen, appId, setcionRow);
                this.getPageCache().put("sectionrow", String.valueOf(rowCount));
                this.getView().updateView("supplierentry");
            }
        }
        // Runs for every click, so row colours follow the section now shown.
        this.updateBackCroundColour();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs propertychangedargs) {
        super.propertyChanged(propertychangedargs);
        
        String filedName = propertychangedargs.getProperty().getName();
        // Unboxing needs isonlineeval to be non-null.
        boolean isonlineeval = (boolean) this.getModel().getValue("isonlineeval");
        //验证权重是否在 0-100%之间
        Boolean isTech = StringUtils.equals(filedName, "techweight");
        Boolean isCom = StringUtils.equals(filedName, "comweight");
        // For online evaluation with SUM scoring, weights are computed from item scores by
        // changeDetailData, so direct edits are ignored.
        if(isTech||isCom){
        	if(isonlineeval){
        		String scoreType = this.getModel().getValue("scoretype") == null ? "" : this.getModel().getValue("scoretype").toString();
        		if(ScoreType.SUM.getVal().equals(scoreType))
        			return;
        	}
        	ChangeData[] datas = propertychangedargs.getChangeSet();
        	ChangeData data = datas[0];
        	BigDecimal newValue = (BigDecimal) data.getNewValue();
        	String field = null;
        	// 另一方权重 = 1 - 当前权重
        	BigDecimal another = BigDecimal.valueOf(1.0 - newValue.floatValue());
        	if(isTech){
        		field = ResManager.loadKDString("技术标权重", "BidOpenEditUI_29", "scm-bid-formplugin", new Object[0]);
        		this.getModel().setValue("comweight", another.doubleValue());
        	}
        	else if(isCom){
        		field = ResManager.loadKDString("商务标权重", "BidOpenEditUI_30", "scm-bid-formplugin", new Object[0]);
        		this.getModel().setValue("comweight", newValue.doubleValue());
        		this.getModel().setValue("techweight", another.doubleValue());
        	}
        	// The range check runs after the other weight is written and only shows a tip. The
        	// entered value stays.
        	if(newValue.floatValue() < 0){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s不能<0。", "BidOpenEditUI_31", "scm-bid-formplugin", new Object[0]), field));
                return;
            }
            if(newValue.floatValue() > 1.0f){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s不能>100%%。", "BidOpenEditUI_32", "scm-bid-formplugin", new Object[0]), field));
                return;
            }
        }else
        if (StringUtils.equals(filedName, "supplier_isinvalid")) {
            ChangeData[] datas = propertychangedargs.getChangeSet();
            ChangeData data = datas[0];
            Boolean isInvalid = (Boolean) data.getNewValue();
            DynamicObject entity = data.getDataEntity();
            Integer seq = data.getRowIndex();
            EntryGrid grid = (EntryGrid) this.getView().getControl(SUPPLIER_ENTRY_ENTITY);
            String billstatus = (String) this.getModel().getValue("billstatus");
            // An invalid row turns grey. A valid row turns yellow when it is new and highlighting
            // is on, and white in SAVE or DISBEGIN otherwise.
            if (isInvalid) {
                grid.setRowBackcolor("#EAEAEA", new int[] {seq});
            } else {
                Boolean isFlag = (Boolean) this.getModel().getValue("needflagnewsupplier");
                if(isFlag) {
                    Boolean isNew = entity.getBoolean("isnew");
                    if(isNew) {
                        grid.setRowBackcolor("#ffffdd", new int[] {seq});
                    }else {
                        if(StringUtils.equals(billstatus, BillStatusEnum.SAVE.getVal()) || StringUtils.equals(billstatus, BillStatusEnum.DISBEGIN.getVal())) {
                            grid.setRowBackcolor("#ffffff", new int[] {seq});
                        }
                    }
                }else {
                    if(StringUtils.equals(billstatus, BillStatusEnum.SAVE.getVal()) || StringUtils.equals(billstatus, BillStatusEnum.DISBEGIN.getVal())) {
                        grid.setRowBackcolor("#ffffff", new int[] {seq});
                    }
                }
            }
            setDisableSupplierInvalid();
        } else if (StringUtils.equals(filedName, "evaluatedecideway")) {
        	
        } else if (StringUtils.equals(filedName, "isonlineeval")) {
            ChangeData[] datas = propertychangedargs.getChangeSet();
            isonlineeval = (boolean) datas[0].getNewValue();
            // true means the user changed the field, so the quotation scheme is cleared as well
            // when online evaluation is switched off.
            setTemplateVisible(isonlineeval,true);
        } else if (StringUtils.equals(filedName, "bidevaltemplate")) {
            ChangeData[] datas = propertychangedargs.getChangeSet();
            ChangeData data = datas[0];
            DynamicObject entity = (DynamicObject)data.getNewValue();
            if(entity == null)
            	return;
            // Copies score mode and type from the picked template, then rebuilds the group rows
            // and their evaluation items from the template's entries.
            this.getModel().setValue("scoremode", entity.get("scoremode"));
            this.getModel().setValue("scoretype", entity.get("scoretype"));
            Long id = entity.getLong("id");
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(
            		FormTypeConstants.getFormConstant("bidevaltemplate", getClass()));
            DynamicObject coll = BusinessDataServiceHelper.loadSingle(id, mainType);
            DynamicObjectCollection dataEntities = coll.getDynamicObjectCollection("entryentity");
            this.getModel().deleteEntryData("entryentity");
            for (DynamicObject dataEntity : dataEntities) {
            	int j = this.getModel().createNewEntryRow("entryentity");
				this.getModel().setValue("type1", dataEntity.get("type1"),j);
			}
            
            DynamicObjectCollection entryentitys = this.getModel().getEntryEntity("entryentity");
            // Template group i feeds row i, which relies on the rows just created in the same
            // order. seq starts at 1 for each group.
            for (int i=0;i<entryentitys.size();i++) {
            	DynamicObject dataEntry = dataEntities.get(i);
            	DynamicObjectCollection dataSub = dataEntry.getDynamicObjectCollection("subentryentity");
            	DynamicObject entryentity = entryentitys.get(i);
            	DynamicObjectCollection sub = entryentity.getDynamicObjectCollection("bidopen_evalitementry");
                for (int j=0;j<dataSub.size();j++) {
                	DynamicObject object = dataSub.get(j);
                	DynamicObject newObject = new DynamicObject(sub.getDynamicObjectType());
                	newObject.set("seq", j+1);
                	newObject.set("type", object.get("type"));
                	newObject.set("item", object.get("item"));
                	newObject.set("standard", object.get("standard"));
                	newObject.set("score", object.get("score"));
                	newObject.set("weight", object.get("weight"));
                	newObject.set("quotationindex", object.get("quotationindex"));
                	sub.add(newObject);
                }
			}
            clickFristRows();
            // Recomputes weights from the copied item scores, then refreshes the items grid and
            // deposit fields.
            this.changeDetailData();
            getView().updateView("bidopen_evalitementry");
            setDeposittype(false);
        }else if (StringUtils.equals(filedName, "scoremode")) {
            ChangeData[] datas = propertychangedargs.getChangeSet();
            ChangeData data = datas[0];
            String scoreMode = (String) data.getNewValue();
            setEntryVisibleByType(scoreMode);
        }else if (StringUtils.equals(filedName, "scoretype")) {
            ChangeData[] datas = propertychangedargs.getChangeSet();
            ChangeData data = datas[0];
            // A new score type rebuilds the groups from the snapshot, selects the first row and
            // clears the template.
            String type = (String) data.getNewValue();
            setFlexStatusByType(type);
            clickFristRows();
            this.getModel().setValue("bidevaltemplate", null);
        }else if (StringUtils.equals(filedName, "type")) {
        	this.changeDetailData();
        }else if (StringUtils.equals(filedName, "score")) {
        	this.changeDetailData();
        }else if (StringUtils.equals(filedName, "weight")) {
        	this.changeDetailData();
        }else if(StringUtils.equals(filedName, "declareamount")){
            // Copies each bottom row's declared amount into its final audited amount and sums them
            // into the base price. Amounts 100 and 250 give 350.
            BigDecimal basePrice = BigDecimal.ZERO;
            DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
            DynamicObjectCollection bottomSectionColl = dataEntity.getDynamicObjectCollection("bottomsection");
            for(int i = 0; i < bottomSectionColl.size(); i++){
                DynamicObject bidBottomSection = bottomSectionColl.get(i);
                DynamicObjectCollection openBottomEntryColl = bidBottomSection.getDynamicObjectCollection("bottomentry");
                for(int j = 0; j < openBottomEntryColl.size(); j++){
                    DynamicObject openBottomEntry = openBottomEntryColl.get(j);
                    openBottomEntry.set("finalauditamount", openBottomEntry.getBigDecimal("declareamount"));
                    basePrice = basePrice.add(openBottomEntry.getBigDecimal("declareamount"));
                }
            }
            dataEntity.set("baseprice", basePrice);
            this.getView().updateView("baseprice");
            this.getView().updateView("bottomentry");
        }else if("bidopentime".equals(filedName)){
            ChangeData[] datas = propertychangedargs.getChangeSet();
            ChangeData data = datas[0];
            // A new combined open time is copied to both the technical and the business open time.
            this.getModel().setValue("techopenbidtime", data.getNewValue());
            this.getModel().setValue("busopenbidtime", data.getNewValue());
        }
    }
    
    private void clickFristRows() {
        IDataModel dataModel = this.getModel();
        // Selects the first section row and adds this plugin as row-click listener on each call.
        // Nothing happens when there are no sections.
        int sectionRowCount = dataModel.getEntryRowCount("bidsection");
        if(sectionRowCount > 0){
            EntryGrid entryEntityGrid = (EntryGrid) this.getControl("bidsection");
            entryEntityGrid.addRowClickListener(this);
            entryEntityGrid.selectRows(0, true);
        }
        
        
    }
    
    /**
     * 设置线上评审界面控件是否可见、可编辑
     * 
     * @param isonlineeval
     */
    protected void setTemplateVisible(boolean isonlineeval){
    	setTemplateVisible(isonlineeval, false);
    }
    /**
     * Online evaluation shows the template, score and scheme controls, locks the weights and
     * expands the left panel. Turning it off hides them, resets to SUM and STANDARD, clears the
     * template and deletes all evaluation items.
     */
    protected void setTemplateVisible(boolean isonlineeval, boolean isPropChanged) {
        if(isonlineeval) {
        	this.getView().setVisible(Boolean.TRUE, new String [] { "bidevaltemplate", "scoremode", "scoretype", "bidopenevalitementry" ,"bidopenevalitementry1"});
        	this.getView().setVisible(Boolean.TRUE, new String [] {"quotationscoresch"});
            this.getView().setEnable(Boolean.FALSE, new String [] {"techweight","comweight"});
            this.getView().setEnable(Boolean.FALSE, new String [] {"comweight"});
            // 展开评分项详情拆分面板的左侧
            final SplitContainer splitContainer = (SplitContainer) this.getControl("purdetailsplitcontainer");
            splitContainer.changeFlexStatus(SplitDirection.left, true);
            this.getView().setVisible(Boolean.TRUE, new String [] {"type"});
        } else {
        	this.getView().setVisible(Boolean.FALSE, new String [] { "bidevaltemplate", "scoremode", "scoretype", "bidopenevalitementry" ,"bidopenevalitementry1"});
        	this.getView().setVisible(Boolean.FALSE, new String [] {"quotationscoresch"});
        	this.getModel().setValue("bidevaltemplate", null);
        	this.getModel().setValue("scoretype", ScoreType.SUM.getVal());
        	this.getModel().setValue("scoremode", ScoreMode.STANDARD.getVal());
        	// The quotation scheme is cleared only on a user change, not when the form loads.
        	if(isPropChanged)
        		this.getModel().setValue("quotationscoresch", null);
        	DynamicObjectCollection evalitementry = this.getModel().getEntryEntity("bidopen_evalitementry");
            if(evalitementry != null) {
                this.getModel().deleteEntryData("bidopen_evalitementry");
            }
            
            BigDecimal techValue = getModel().getDataEntity().getBigDecimal("techweight");
            BigDecimal comValue = getModel().getDataEntity().getBigDecimal("comweight");
            DynamicObject bidProject = (DynamicObject) this.getModel().getValue("bidproject");
        	String docType = bidProject.getString("doctype");
            // Default weights 0.40 and 0.60 are applied only when a weight is empty and the
            // document type is not BUSSINESS.
            if((comValue == null || techValue == null) && (!BidOpenTypeEnum.BUSSINESS.getValue().equals(docType))) {
            	// 如果项目文件类型是非商务，且权重为空，则需要设置默认权重
                this.getModel().setValue("techweight",techWeightValue);
                this.getModel().setValue("comweight",comWeightValue);
            }
            if(BidOpenTypeEnum.BUSSINESS.getValue().equals(docType)) {
            	this.getView().setEnable(Boolean.FALSE, new String [] {"comweight"});
            }else {
            	this.getView().setEnable(Boolean.TRUE, new String [] {"techweight","comweight"});
            }
        }
    }
    private void setEntryVisibleByType(String type) {
        // An empty type changes nothing. STANDARD makes score required and hides weight, and any
        // other mode does the opposite. Type is always required.
        if(type == null)
            return;
        FieldEdit scoreControl = (FieldEdit) this.getView().getControl("score");
        FieldEdit weightControl = (FieldEdit) this.getView().getControl("weight");
        if(ScoreMode.STANDARD.getVal().equals(type)) {
            this.getView().setVisible(Boolean.TRUE, new String [] {"score"});
            this.getView().setVisible(Boolean.FALSE, new String [] {"weight"});
            scoreControl.setMustInput(true);
            weightControl.setMustInput(false);
        }
        else {
            this.getView().setVisible(Boolean.FALSE, new String [] {"score"});
            this.getView().setVisible(Boolean.TRUE, new String [] {"weight"});
            scoreControl.setMustInput(false);
            weightControl.setMustInput(true);
        }
        
        FieldEdit typeControl = (FieldEdit) this.getView().getControl("type");
        typeControl.setMustInput(true);
        setScoreTypeItem(type);
    }
    
    /**
     * Rebuilds the two score-type options with captions for the score mode and document type.
     * Single-sided documents lock the choice because both captions are the same.
     */
    private void setScoreTypeItem(String type) {
        if(type == null)
            return;
        DynamicObject bidProject = (DynamicObject)this.getModel().getValue("bidproject");
        String docTypeStr = bidProject.getString("doctype");
        String sumCaption = ResManager.loadKDString("技术标加商务标满分100分", "BidOpenEditUI_33", "scm-bid-formplugin", new Object[0]);
        String partCaption = ResManager.loadKDString("技术标和商务标满分各100分", "BidOpenEditUI_34", "scm-bid-formplugin", new Object[0]);
        if(BidOpenTypeEnum.TECHNICAL.getValue().equals(docTypeStr)) {
            sumCaption = ResManager.loadKDString("技术标满分100分", "BidOpenEditUI_35", "scm-bid-formplugin", new Object[0]);
            partCaption = ResManager.loadKDString("技术标满分100分", "BidOpenEditUI_35", "scm-bid-formplugin", new Object[0]);
        } else if(BidOpenTypeEnum.BUSSINESS.getValue().equals(docTypeStr)) {
            sumCaption = ResManager.loadKDString("商务标满分100分", "BidOpenEditUI_36", "scm-bid-formplugin", new Object[0]);
            partCaption = ResManager.loadKDString("商务标满分100分", "BidOpenEditUI_36", "scm-bid-formplugin", new Object[0]);
        }
        if(ScoreMode.WEIGHT.getVal().equals(type)) {
            sumCaption = ResManager.loadKDString("技术标加商务标权重100%", "BidOpenEditUI_37", "scm-bid-formplugin", new Object[0]);
            partCaption = ResManager.loadKDString("技术标和商务标权重各100%", "BidOpenEditUI_38", "scm-bid-formplugin", new Object[0]);
            if(BidOpenTypeEnum.TECHNICAL.getValue().equals(docTypeStr)) {
                sumCaption = ResManager.loadKDString("技术标权重100%", "BidOpenEditUI_39", "scm-bid-formplugin", new Object[0]);
                partCaption = ResManager.loadKDString("技术标权重100%", "BidOpenEditUI_39", "scm-bid-formplugin", new Object[0]);
            } else if(BidOpenTypeEnum.BUSSINESS.getValue().equals(docTypeStr)) {
                sumCaption = ResManager.loadKDString("商务标权重100%", "BidOpenEditUI_40", "scm-bid-formplugin", new Object[0]);
                partCaption = ResManager.loadKDString("商务标权重100%", "BidOpenEditUI_40", "scm-bid-formplugin", new Object[0]);
            }
        }
        List<ComboItem> items = new ArrayList<>();
        ScoreType sumEnum = ScoreType.SUM;
        ScoreType partEnum = ScoreType.PART;
        ComboItem sumItem = new ComboItem();
        sumItem.setCaption(new LocaleString(sumCaption));
        sumItem.setValue(sumEnum.getVal());
        ComboItem partItem = new ComboItem();
        partItem.setCaption(new LocaleString(partCaption));
        partItem.setValue(partEnum.getVal());
        items.add(sumItem);
        items.add(partItem);
        ComboEdit scoreType = (ComboEdit) this.getView().getControl("scoretype");
        scoreType.setComboItems(items);
        if(BidOpenTypeEnum.TECHNICAL.getValue().equals(docTypeStr)||BidOpenTypeEnum.BUSSINESS.getValue().equals(docTypeStr)) {
            this.getView().setEnable(Boolean.FALSE, new String [] {"scoretype"});
        }
    }
    
    private void setFlexStatusByType(String type) {
        // Group rows are deleted even when type is null, which then returns with no groups.
        this.getModel().deleteEntryData("entryentity");
        
        if(type == null)
            return;
        boolean isAddNew = false;
        // SUM copies the snapshot's DEFAULT groups until the first other group, then adds one
        // DEFAULT. Example: snapshot [TECHNICAL, COMMERCIAL] gives a single DEFAULT row, and
        // [DEFAULT] gives just that row.
        if(ScoreType.SUM.getVal().equals(type)) {
            if(dataEntities != null && !(dataEntities.isEmpty())) {
                for (DynamicObject dataEntity : dataEntities) {
                    if(EvalItemType.DEFAULT.getVal().equals(dataEntity.getString("type1"))) {
                        int i = this.getModel().createNewEntryRow("entryentity");
                        this.getModel().setValue("type1", dataEntity.get("type1"),i);
                    }
                    else {
                        isAddNew = true;
                        break;
                    }
                }
            }
            else {
                isAddNew = true;
            }
            if(isAddNew) {
                int i = this.getModel().createNewEntryRow("entryentity");
                this.getModel().setValue("type1",EvalItemType.DEFAULT.getVal(), i);
            }
        }
        else {
            // Other types copy non-DEFAULT groups until the first DEFAULT, then add TECHNICAL and
            // COMMERCIAL. Example: [DEFAULT] gives those two rows, and [TECHNICAL, COMMERCIAL] is
            // copied as is.
            if(dataEntities != null && !(dataEntities.isEmpty())) {
                for (DynamicObject dataEntity : dataEntities) {
                    if(EvalItemType.DEFAULT.getVal().equals(dataEntity.getString("type1"))) {
                        isAddNew = true;
                        break;
                    }
                    else {
                        int i = this.getModel().createNewEntryRow("entryentity");
                        this.getModel().setValue("type1", dataEntity.get("type1"),i);
                    }
                }
            }
            else {
                isAddNew = true;
            }
            if(isAddNew) {
                int i = this.getModel().createNewEntryRow("entryentity");
                this.getModel().setValue("type1", EvalItemType.TECHNICAL.getVal(), i);
                i = this.getModel().createNewEntryRow("entryentity");
                this.getModel().setValue("type1", EvalItemType.COMMERCIAL.getVal(), i);
            }
            this.getModel().setValue("techweight", techWeightValue);
            this.getModel().setValue("comweight", comWeightValue);
        }
        setTypeVisible(type);
    }

	private void setTypeVisible(String type) {
		// PART calls changeFlexStatus(left, false), hides the type column and enables both
		// weights. SUM shows type and locks the weights. Any other value shows type and enables
		// them.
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
		// Only SUM scoring derives weights from items. STANDARD mode sums scores per type and
		// divides by 100. Example: technical 30 + 30 and business 40 give 0.6 and 0.4. Weight mode
		// sums weights directly.
		if (ScoreType.SUM.getVal().equals(scoreType)) {
			BigDecimal techWeightValue = BigDecimal.ZERO;
			BigDecimal comWeightValue = BigDecimal.ZERO;
			DynamicObjectCollection evalitementry = getModel()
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
		// Recognises the comprehensive scoring method by its Chinese name under Chinese languages
		// or its English name otherwise. Only then do the weight and online-evaluation fields
		// show. Any other method hides them and turns the template off.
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
		// Row indices refer to the supplier rows of the current section. Grey marks invalid rows.
		// Yellow marks new, valid rows only when needFlagNewSupplier is true.
		DynamicObjectCollection supllierEntry = getModel().getEntryEntity(SUPPLIER_ENTRY_ENTITY);
		EntryGrid grid = (EntryGrid) getView().getControl(SUPPLIER_ENTRY_ENTITY);
		if (supllierEntry != null && supllierEntry.size() > 0) {
			List<Integer> isNewList = new ArrayList<>();
			List<Integer> isInvalidList = new ArrayList<>();
			for (int i = 0; i < supllierEntry.size(); i++) {
				DynamicObject supplier = supllierEntry.get(i);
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
		// Clicking supplier row i selects row i in the section grid, and clicking section row i
		// selects row i in the supplier grid. Invalid rows are then painted grey.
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
		DynamicObjectCollection supllierEntry = getModel().getEntryEntity(SUPPLIER_ENTRY_ENTITY);
		if (supllierEntry != null && supllierEntry.size() > 0) {
			List<Integer> isNewList = new ArrayList<>();
			for (int i = 0; i < supllierEntry.size(); i++) {
				DynamicObject supplier = supllierEntry.get(i);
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
	/**
	 * Same rules as setSupplierInvalid, but for the selected section, or section 0, read from the
	 * section grid's own data. Suppliers the publish bill marked invalid can be edited only with
	 * strategy NEEDBID.
	 */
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
			int selectRow = (selectRows != null && selectRows.length > 0) ? selectRows[0] : 0;
			// When the selected index is past the grid's data, only the grid refresh runs.
			if (dataEntityCol.length <= selectRow) {
				getView().updateView("supplierentry");
				return;
			}
			DynamicObject bidSection = dataEntityCol[selectRow];
			DynamicObjectCollection supplierEntryCol = bidSection.getDynamicObjectCollection("supplierentry");
			for (int j = 0; j < supplierEntryCol.size(); j++) {
				String key = bidSection.getString("sectionname") + "_" + supplierEntryCol.get(j).getDynamicObject("supplier").getPkValue();
				if (null != publishMap.get(key) && publishMap.get(key).booleanValue() && !isfromreback) {
					String tenderStrategy = publishTenderStrategyMap.get(key);
					if (StringUtils.isNotEmpty(tenderStrategy) && tenderStrategy.equals("NEEDBID")) {
						 getView().setEnable(Boolean.TRUE, j, new String[] { "supplier_isinvalid" });
					} else {
						getView().setEnable(Boolean.FALSE, j, new String[] { "supplier_isinvalid" });
					}
				} else {
					supplierEntryCol.get(j).getBoolean("supplier_istender");
				}
			}
		}
		getView().updateView("supplierentry");	
		
	}

	/**
	 * Compares each supplier row's deposit type and amount with the payment service and returns
	 * true at the first difference. A project with no payment records always gives false.
	 */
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
				DynamicObject section = sections.get(i);
				DynamicObjectCollection supplierEntry = section.getDynamicObjectCollection("supplierentry");
				for(int j = 0; j < supplierEntry.size(); j++){
					DynamicObject entry = supplierEntry.get(j);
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
						// An empty deposit type counts as UNPAY. Example: status "2" with paid sum
						// 5000 against a row marked PAID 5000 is unchanged, while a row still
						// UNPAY 0 is a change.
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
		// The evaluation template list is limited to templates whose evaltype equals the project's
		// document type when that type is TECHNICAL, BUSSINESS or MULTI.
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
			// The quotation scheme list needs a purchasing org. Without one, a tip is shown and
			// selection cancelled. With one, the list is limited to that org.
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

	/**
	 * Empty because double clicks do nothing here. The method exists to fulfil the cell-click
	 * listener interface.
	 */
	@Override
	public void cellDoubleClick(CellClickEvent arg0) {
	}
	
}
