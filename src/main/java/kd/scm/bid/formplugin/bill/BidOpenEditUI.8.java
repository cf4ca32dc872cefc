package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.EvalItemType;
import kd.scm.bid.common.enums.ScoreType;
import kd.scm.bid.common.util.BidMessageUtil;

public class BidOpenEditUI extends BidBillEdit implements BeforeF7SelectListener, UploadListener, CellClickListener {


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        if(StringUtils.equals("delete",key)){
            return;
        }

        DynamicObject data = this.getModel().getDataEntity(true);
        data.get("id");
        data = BusinessDataServiceHelper.loadSingle(data.getLong("id"), FormTypeConstants.getFormConstant("bidopen", this.getClass()));
        String billStatus = data.getString("billStatus");

        if (StringUtils.equals("proficientadjust", key)) {
            doProficientadjust();
        }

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
            compareTenderPrice(bidOpen, appId, sectionRow);

            writeToTenderInfo(bidOpen);
            this.getView().updateView("supplierentry");
        } else if (StringUtils.equals(key, "audit")) {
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
            ListShowParameter para = createF7(FormTypeConstants.getFormConstant("proficient_f7", this.getClass()),
                    "bidopen_proficient", "proficient");
            getView().showForm(para);
        } else if (StringUtils.equals("addevalitementry", key) || StringUtils.equals("insertentry", key)) {
            String scoreType = getModel().getValue("scoretype") == null ? ""
                    : getModel().getValue("scoretype").toString();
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

}
