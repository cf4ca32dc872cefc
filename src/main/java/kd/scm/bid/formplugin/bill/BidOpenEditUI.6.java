package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.BeforeF7SelectListener;

// 开标管理
public class BidOpenEditUI extends BidBillEdit implements BeforeF7SelectListener, UploadListener, CellClickListener {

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
				operate.setEntryCurrentRowIndex("bidsection", i);
				DynamicObjectCollection supplierEntryColl = ((DynamicObject)bidSectionColl.get(i))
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

				DynamicObjectCollection supplierdetailColl = ((DynamicObject)bidSectionColl.get(i))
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

			if (bidSectionColl.size() > 0) {
				operate.setEntryCurrentRowIndex("bidsection", 0);
			}
		}

		this.getView().setVisible(Boolean.FALSE, new String[] { "suppliertoolbarap" });
		EntryGrid entryGrid = (EntryGrid)this.getControl("supplierentry");
		entryGrid.setColumnProperty("supplier_istender", "l", 55);
		this.getView().updateView("supplierentry");
	}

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
				DynamicObject evalRowData = (DynamicObject)evaluItemColl.get(i);
				int evalRowIndex = this.getModel().createNewEntryRow("entryentity");
				this.getModel().setValue("type1", evalRowData.get("type1"), evalRowIndex);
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
}
