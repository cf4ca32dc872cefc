package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.bill.IBidPayService;
import kd.scm.bid.business.bill.serviceImpl.BidPayServiceImpl;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.SystemParamHelper;

public class BidOpenEditUI extends BidBillEdit implements BeforeF7SelectListener, UploadListener, CellClickListener {

    private IBidPayService bidPayService = new BidPayServiceImpl();

    /**
     * 控制供应商那一块的按钮
     */
    private void setDeposittype(Boolean isInit) {
        DynamicObject bidOpen = this.getModel().getDataEntity(true);
        String billstatus = bidOpen.getString("billstatus");
        DynamicObject bidProject = (DynamicObject) bidOpen.getDynamicObject("bidproject");

        // 查询项目的保证金与收费阶段设置
        QFilter qFilter1 = new QFilter("id", "=", bidProject.getPkValue());
        DynamicObject tempBidProject = QueryServiceHelper.queryOne("bid_project"
                , "id, isdeposit,chargingstage,enablemultisection,issupplierget"
                , new QFilter[]{qFilter1});
        String chargingstage = tempBidProject.getString("chargingstage");
        Boolean isNotStageFlag = !"notstage".equals(chargingstage);

        // 按缴费单状态回填供应商的缴费情况与保证金
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection sectionCollection = dataEntity.getDynamicObjectCollection("bidsection");
        Map<String, String> sMap = bidPayService.getPayListStatusByBidProjectId(tempBidProject.getLong("id"));
        Map<String, BigDecimal> pMap = bidPayService.getPayListRealsumByBidProjectId(tempBidProject.getLong("id"));
        boolean isdeposit = false;
        if (isNotStageFlag) {
            isdeposit = tempBidProject.getBoolean("isdeposit");
            if (!isdeposit) {
                boolean enablemultisection = tempBidProject.getBoolean("enablemultisection");
                boolean issupplierget = tempBidProject.getBoolean("issupplierget");
                isdeposit = enablemultisection && issupplierget;
            }

        }
        for (int i = 0; sMap.size() > 0 && i < sectionCollection.size(); i++) {
            DynamicObject sectionEntry = (DynamicObject) sectionCollection.get(i);
            DynamicObjectCollection supplierEntry = sectionEntry.getDynamicObjectCollection("supplierentry");

            for (int j = 0; j < supplierEntry.size(); j++) {
                DynamicObject entry = (DynamicObject) supplierEntry.get(j);
                DynamicObject supplier = (DynamicObject) entry.getDynamicObject("supplier");
                if (supplier != null) {
                    String key = "-" + supplier.getPkValue();
                    if (isdeposit) {
                        key = sectionEntry.get("sectionname") + "-" + supplier.getPkValue();
                    }
                    String payStatus = sMap.get(key);
                    if (payStatus != null) {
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
        if(enable){
            this.getView().setVisible(Boolean.FALSE, new String[]{"addsupplier"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"delsupplier"});
            EntryGrid supdetailGrid = this.getControl("supplierentry");
            supdetailGrid.setColumnProperty("supplier_istender","l",55);
            supdetailGrid.setColumnProperty("supplier_tenderdate","l",55);
            supdetailGrid.setColumnProperty("supplier_deposittype","l",55);
            supdetailGrid.setColumnProperty("supplier_deposit","l",55);

            if (!"A".equals(billstatus) && !"C".equals(billstatus) && !"D".equals(billstatus)) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"supplier_deposittype"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"supplier_deposit"});
            } else {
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
                            DynamicObject sectionEntry = (DynamicObject) sectionCollection.get(i);
                            DynamicObjectCollection supplierEntry = sectionEntry.getDynamicObjectCollection("supplierentry");

                            for (int j = 0; j < supplierEntry.size(); j++) {
                                DynamicObject entry = (DynamicObject) supplierEntry.get(j);
                                boolean isInvalid = entry.getBoolean("supplier_isinvalid");
                                if (isInvalid) {
                                    this.getView().setEnable(Boolean.TRUE, j, new String[]{"supplier_invalidreason"});
                                } else {
                                    this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_invalidreason"});
                                }
                            }
                        }
                    } else {
                        DynamicObject sectionEntry = (DynamicObject) sectionCollection.get(0);
                        DynamicObjectCollection supplierEntry = sectionEntry.getDynamicObjectCollection("supplierentry");

                        for (int j = 0; j < supplierEntry.size(); j++) {
                            DynamicObject entry = (DynamicObject) supplierEntry.get(j);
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
                            DynamicObject sectionEntry = (DynamicObject) sectionCollection.get(i);
                            DynamicObjectCollection supplierEntry = sectionEntry.getDynamicObjectCollection("supplierentry");

                            for (int j = 0; j < supplierEntry.size(); j++) {
                                this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_isinvalid"});
                                this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_invalidreason"});
                                this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_deposittype"});
                                this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_deposit"});
                            }
                        }
                    } else {
                        DynamicObject sectionEntry = (DynamicObject) sectionCollection.get(0);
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
                            DynamicObject sectionEntry = (DynamicObject) sectionCollection.get(i);
                            DynamicObjectCollection supplierEntry = sectionEntry.getDynamicObjectCollection("supplierentry");

                            for (int j = 0; j < supplierEntry.size(); j++) {
                                DynamicObject entry = (DynamicObject) supplierEntry.get(j);
                                boolean isInvalid = entry.getBoolean("supplier_isinvalid");
                                if (isInvalid) {
                                    this.getView().setEnable(Boolean.TRUE, j, new String[]{"supplier_invalidreason"});
                                } else {
                                    this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_invalidreason"});
                                }
                            }
                        }
                    } else {
                        DynamicObject sectionEntry = (DynamicObject) sectionCollection.get(0);
                        DynamicObjectCollection supplierEntry = sectionEntry.getDynamicObjectCollection("supplierentry");

                        for (int j = 0; j < supplierEntry.size(); j++) {
                            DynamicObject entry = (DynamicObject) supplierEntry.get(j);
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
                                DynamicObject sectionEntry = (DynamicObject) sectionCollection.get(i);
                                DynamicObjectCollection supplierEntry = sectionEntry.getDynamicObjectCollection("supplierentry");

                                for (int j = 0; j < supplierEntry.size(); j++) {
                                    this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_isinvalid"});
                                    this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_invalidreason"});
                                    this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_deposittype"});
                                    this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_deposit"});
                                }
                            }
                        } else {
                            DynamicObject sectionEntry = (DynamicObject) sectionCollection.get(0);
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
                                DynamicObject sectionEntry = (DynamicObject) sectionCollection.get(i);
                                DynamicObjectCollection supplierEntry = sectionEntry.getDynamicObjectCollection("supplierentry");

                                for (int j = 0; j < supplierEntry.size(); j++) {
                                    DynamicObject entry = (DynamicObject) supplierEntry.get(j);
                                    boolean isInvalid = entry.getBoolean("supplier_isinvalid");
                                    if (isInvalid) {
                                        this.getView().setEnable(Boolean.TRUE, j, new String[]{"supplier_invalidreason"});
                                    } else {
                                        this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_invalidreason"});
                                    }
                                }
                            }
                        } else {
                            DynamicObject sectionEntry = (DynamicObject) sectionCollection.get(i);
                            DynamicObjectCollection supplierEntry = sectionEntry.getDynamicObjectCollection("supplierentry");

                            for (int j = 0; j < supplierEntry.size(); j++) {
                                DynamicObject entry = (DynamicObject) supplierEntry.get(j);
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
                            DynamicObject sectionEntry = (DynamicObject) sectionCollection.get(i);
                            DynamicObjectCollection supplierEntry = sectionEntry.getDynamicObjectCollection("supplierentry");

                            for (int j = 0; j < supplierEntry.size(); j++) {
                                this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_isinvalid"});
                                this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_invalidreason"});
                                this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_deposittype"});
                                this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_deposit"});
                            }
                        }
                    } else {
                        DynamicObject sectionEntry = (DynamicObject) sectionCollection.get(0);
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
                            DynamicObject sectionEntry = (DynamicObject) sectionCollection.get(i);
                            DynamicObjectCollection supplierEntry = sectionEntry.getDynamicObjectCollection("supplierentry");

                            for (int j = 0; j < supplierEntry.size(); j++) {
                                DynamicObject entry = (DynamicObject) supplierEntry.get(j);
                                boolean isInvalid = entry.getBoolean("supplier_isinvalid");
                                if (isInvalid) {
                                    this.getView().setEnable(Boolean.TRUE, j, new String[]{"supplier_invalidreason"});
                                } else {
                                    this.getView().setEnable(Boolean.FALSE, j, new String[]{"supplier_invalidreason"});
                                }
                            }
                        }
                    } else {
                        DynamicObject sectionEntry = (DynamicObject) sectionCollection.get(i);
                        DynamicObjectCollection supplierEntry = sectionEntry.getDynamicObjectCollection("supplierentry");

                        for (int j = 0; j < supplierEntry.size(); j++) {
                            DynamicObject entry = (DynamicObject) supplierEntry.get(j);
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
}
