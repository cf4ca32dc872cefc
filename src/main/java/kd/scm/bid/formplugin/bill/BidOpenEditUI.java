package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.bill.IBidOpenService;
import kd.scm.bid.business.bill.IBidPayService;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.bill.serviceImpl.BidOpenServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidPayServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.util.BidOpenUtil;

/**
 * 开标单编辑界面的插件类
 */
public class BidOpenEditUI extends BidBillEdit implements BeforeF7SelectListener, UploadListener, CellClickListener {

	private IBidOpenService bidOpenService = new BidOpenServiceImpl();

	private IBidProjectService projectService = new BidProjectServiceImpl();

	private IBidProjectService bidProjectService = new BidProjectServiceImpl();

	private static final String CALLBACK_MESSAGESUBMIT = "submitMessage";

	private static DynamicObjectCollection dataEntities = null;

	private static BigDecimal techWeightValue = BigDecimal.valueOf(0.40);
	private static BigDecimal comWeightValue = BigDecimal.valueOf(0.60);

	private static final String CALLBACK_PROFICIENT = "callback_proficient";

	private IBidPayService bidPayService = new BidPayServiceImpl();

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		this.setTenderDateSort();
		// 附件
		AttachmentPanel attachmentPanel = (AttachmentPanel) this.getView().getControl("attachmentpanel");
		attachmentPanel.getAttachmentData();
		String status = (String) this.getModel().getValue("billstatus");
		if (StringUtils.equals(status, BillStatusEnum.OPEN.getVal())
				|| StringUtils.equals(status, BillStatusEnum.INVALID.getVal())
				|| StringUtils.equals(status, BillStatusEnum.AUDITING.getVal())
				|| StringUtils.equals(status, "P")) {
			((IBillView) this.getView()).setBillStatus(BillOperationStatus.VIEW);
		}

		String purdetailText = ResManager.loadKDString("编辑", "BidOpenEditUI_0", "scm-bid-formplugin",
				new Object[0]);
		DynamicObject bidOpen = (DynamicObject) this.getModel().getDataEntity(true);
		DynamicObject bidProject = (DynamicObject) bidOpen.get("bidproject");
		DynamicObject bidProjectData = null;
		if (bidProject != null) {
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
					supplierDetail = this.projectService
							.getMaDetailCollectionByProjectAndSec(bidProjectData,
									((DynamicObject) sectionColl.get(k)).getString("sectionname"));
				}
				DynamicObjectCollection purDeatils = ((DynamicObject) sectionColl.get(k))
						.getDynamicObjectCollection("supplierdetail");
				supplierEntry = ((DynamicObject) sectionColl.get(k))
						.getDynamicObjectCollection("supplierentry");
				if (supplierEntry != null && supplierEntry.size() > 0) {
					for (int k1 = 0; k1 < supplierEntry.size(); ++k1) {
						int m;
						DynamicObject newSupplierDetail;
						DynamicObject supplier = (DynamicObject) ((DynamicObject) supplierEntry.get(k1))
								.get("supplier");
						((DynamicObject) supplierEntry.get(k1)).set("purdetail", purdetailText);
						if (!status.equals(OperationStatus.VIEW.getValue() + "")
								&& ("A".equals(status) || "D".equals(status))) {
						} else {
							purdetailText = ResManager.loadKDString("查看", "BidOpenEditUI_1",
									"scm-bid-formplugin",
									new Object[0]);

							((DynamicObject) supplierEntry.get(k1)).set("purdetail", purdetailText);
						}

						boolean isInit = false;
						for (m = 0; m < purDeatils.size(); ++m) {
							if (supplier != null &&
									((DynamicObject) purDeatils.get(m)).get("pursupplier") != null
									&& ((DynamicObject) purDeatils.get(m)).getDynamicObject("pursupplier")
									.getPkValue().equals(supplier.getPkValue())) {
								isInit = true;
								break;
							}
						}
						if (!isInit) {
							if (supplierDetail != null && supplierDetail.size() > 0) {
								for (m = 0; m < supplierDetail.size(); ++m) {
									newSupplierDetail = purDeatils.addNew();
									newSupplierDetail.set("seq", Integer.valueOf(purDeatils.size()));
									newSupplierDetail.set("pursupplier", supplier);
									newSupplierDetail.set("purentrycontent",
											((DynamicObject) supplierDetail.get(m)).get("purentrycontent"));
									newSupplierDetail.set("purentryproject",
											((DynamicObject) supplierDetail.get(m)).get("purentryproject"));
									newSupplierDetail.set("materialid",
											((DynamicObject) supplierDetail.get(m)).get("materialid"));
									newSupplierDetail.set("materialdes",
											((DynamicObject) supplierDetail.get(m)).get("materialdes"));
									newSupplierDetail.set("qty",
											((DynamicObject) supplierDetail.get(m)).get("qty"));
									if (StringUtils.equals("rebm", getOpenAppId())) {
										newSupplierDetail.set("listnumber", ((DynamicObject) supplierDetail.get(m))
												.get("listnumber"));
										newSupplierDetail.set("listname", ((DynamicObject) supplierDetail.get(m))
												.get("listname"));
										newSupplierDetail.set("resourceitem", ((DynamicObject) supplierDetail.get(m))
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
		DynamicObject bidOpenEdit = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), dataEntity.getDataEntityType().getName());
		showRateEntityDate(dataEntity, bidOpenEdit);
		// 开标记录节点的数据填写
		this.setTenRecordData(dataEntity, bidProject);
		dataEntity.set("bidprojectname", dataEntity.getString("bidproject.name"));

		setOpenTimeValue(dataEntity);
		setDeposittype(Boolean.TRUE);
		this.getView().updateView("bidsection");
		this.getView().updateView("supplierentry");
	}

	protected void setOpenTimeValue(DynamicObject dataEntity) {
		String billstatus = dataEntity.getString("billstatus");
		if (!"D".equals(billstatus)) {
			return;
		}

		Object bidProjectId = dataEntity.getDynamicObject("bidproject").getPkValue();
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
				Object supplier1 = s.getDynamicObject("supplier").getPkValue();
				boolean isTen = s.getBoolean("supplier_istender");
				DynamicObject row = map.get(sectionname + supplier1);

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
		List<String> supplierIds = new ArrayList<>(16);
		if (publishId == 0) {
			return supplierIds;
		}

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


	public void setTotalFinalAuditAmount() {

		DynamicObject dataEntity = (DynamicObject) this.getModel().getDataEntity(true);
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
		DynamicObjectCollection bidSectionColl = obj.getDynamicObjectCollection("bidsection");
		DynamicObjectCollection oldBidSectionColl = now.getDynamicObjectCollection("bidsection");
		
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
					oldTaxRateMap.put(rateKey, oldSupplierEntry.getBigDecimal("supplier_rate"));
				}
			}

			DynamicObjectCollection oldSupplierDetailList = oldBidSectionColl.get(i)
					.getDynamicObjectCollection("supplierdetail");
			for (DynamicObject oldSupplierDetail : oldSupplierDetailList) {
				DynamicObject supplier = oldSupplierDetail.getDynamicObject("pursupplier");
				if (supplier != null) {
					DynamicObject biddingDetailMaterial = oldSupplierDetail.getDynamicObject("materialid");
					String key = sectionName + supplier.getString("id") + '|'
							+ oldSupplierDetail.getString("purentrycontent") + '|'
							+ (biddingDetailMaterial == null ? "" : biddingDetailMaterial.getPkValue()) + '|'
							+ (oldSupplierDetail.getDynamicObject("purentryproject") == null ? ""
									: oldSupplierDetail.getDynamicObject("purentryproject").getString("id"))
							+ '|'
							+ (oldSupplierDetail.getString("materialdes") == null ? ""
									: oldSupplierDetail.getString("materialdes"));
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
						supplierEntry.get(j).set("supplier_taxrate",
								oldTaxRateMap.get(taxRateKey).multiply(new BigDecimal("100")));
						supplierEntry.get(j).set("supplier_rate",
								oldTaxRateMap.get(rateKey).multiply(new BigDecimal("100")));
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
						if ("rebm".equals(getOpenAppId())) {
							key = key + '|' + (supplierDetailEntry.getDynamicObject("resourceitem") == null ? ""
									: supplierDetailEntry.getDynamicObject("resourceitem").getPkValue().toString());
						}
						String detailTaxRateKey = key + "detailTaxRate";
						String detailRateKey = key + "detailRate";
						supplierDetail.get(m).set("taxrate",
								oldTaxRateMap.get(detailTaxRateKey).multiply(new BigDecimal("100")));
						supplierDetail.get(m).set("costrate",
								oldTaxRateMap.get(detailRateKey).multiply(new BigDecimal("100")));
					}
				}
			}
		}
	}
	
}
