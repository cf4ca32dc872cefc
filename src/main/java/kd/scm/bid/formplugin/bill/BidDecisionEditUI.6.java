package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.bill.IBidAnnocumentService;
import kd.scm.bid.business.bill.serviceImpl.BidAnnocumentServiceImpl;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.SystemParamHelper;
import kd.scm.bid.formplugin.bill.util.NumberUtil;


/**
 * 评标、定标编辑界面插件
 *
 */
public class BidDecisionEditUI extends BidBillEdit implements UploadListener, CellClickListener {

    private IBidAnnocumentService annocumentService = new BidAnnocumentServiceImpl();

    /**
     * 校验推荐供应商的定标金额是否超过采购控制金额、标底最终金额
     */
    protected Set<String> checkPurEntryData() {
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
            if (null == controlAmountList && null == finalAmountList) {
                return null;
            }
            BigDecimal finalAmount = BigDecimal.ZERO;
            amountMap.clear();
            //记录推荐供应商及其定标价格
            DynamicObjectCollection supplierentry = section.getDynamicObjectCollection("supplierentry");
            for (int i = 0; i < supplierentry.size(); i++) {
                DynamicObject entry = (DynamicObject) supplierentry.get(i);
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
                        lincluTaxAmountMap.put(sb.toString(), finalprice);
                    } else {
                        linclutaxamount = NumberUtil.add(linclutaxamount, finalprice);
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

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        Lang lang = RequestContext.get().getLang();
        String billstatus = dataEntity.getString("billstatus");
        EntryGrid supplierEntryGrid = (EntryGrid)getControl("supplierentry");
        if (!StringUtils.equals("A", billstatus) && !StringUtils.equals("D", billstatus)) {
            supplierEntryGrid.setColumnProperty("score", "l", 55);
        } else {
            supplierEntryGrid.setColumnProperty("score", "l", 0);
        }
        if(StringUtils.equals(operateKey,"releasedescacco")){
            itemClickAnnouncementProMsg();
        }else if(StringUtils.equals(operateKey,"checkdescacco")){
            itemClickCheckAnnouncement();
        }else if(StringUtils.equals(operateKey,"revokedescacco")){
            itemClickRevokeAnnouncement();
        }
        if (StringUtils.equals(operate.getOperateKey(), "submit")) {
            billstatus = (String) this.getModel().getValue("billstatus");
            if (!billstatus.equals("A") && !billstatus.equals("D")) {
                DynamicObjectCollection bidSectionCollection = dataEntity.getDynamicObjectCollection("bidsection");
                for(int i = 0; i < bidSectionCollection.size(); ++i) {
                    DynamicObjectCollection supplierCollection = ((DynamicObject)bidSectionCollection.get(i)).getDynamicObjectCollection("supplierentry");
                    Iterator<DynamicObject> supplierIterator = supplierCollection.iterator();

                    while(supplierIterator.hasNext()) {
                        DynamicObject supplier = (DynamicObject)supplierIterator.next();
                        if (!Lang.zh_CN.equals(lang) && !Lang.zh_TW.equals(lang)) {
                            supplier.set("commentdetail", "View");
                        } else {
                            supplier.set("commentdetail", ResManager.loadKDString("查看", "BidDecisionEditUI_1", "scm-bid-formplugin", new Object[0]));
                        }
                    }
                }

                this.getView().updateView("supplierentry");
            }

            if (args.getOperationResult().isSuccess()) {
                DynamicObjectCollection bidSectionColl = dataEntity.getDynamicObjectCollection("bidsection");
                if (null != bidSectionColl && bidSectionColl.size() > 0) {
                    for(int i = 0; i < bidSectionColl.size(); ++i) {
                        DynamicObjectCollection supplierColl = ((DynamicObject)bidSectionColl.get(i)).getDynamicObjectCollection("supplierentry");
                        DynamicObjectCollection supplierFinalColl = ((DynamicObject)bidSectionColl.get(i)).getDynamicObjectCollection("supfinaldetail");
                        DynamicObjectCollection supplierBackColl = ((DynamicObject)bidSectionColl.get(i)).getDynamicObjectCollection("supbackdetail");
                        if (null != supplierColl && supplierColl.size() > 0) {
                            for(int j = 0; j < supplierColl.size(); ++j) {
                                ((DynamicObject)supplierColl.get(j)).set("finaltaxrate", ((DynamicObject)supplierColl.get(j)).getBigDecimal("finaltaxrate").multiply(new BigDecimal("100")));
                                ((DynamicObject)supplierColl.get(j)).set("tendertaxrate", ((DynamicObject)supplierColl.get(j)).getBigDecimal("tendertaxrate").multiply(new BigDecimal("100")));
                                ((DynamicObject)supplierColl.get(j)).set("finalrate", ((DynamicObject)supplierColl.get(j)).getBigDecimal("finalrate").multiply(new BigDecimal("100")));
                                ((DynamicObject)supplierColl.get(j)).set("rate", ((DynamicObject)supplierColl.get(j)).getBigDecimal("rate").multiply(new BigDecimal("100")));
                            }
                        }

                        if (null != supplierFinalColl && supplierFinalColl.size() > 0) {
                            for(int j = 0; j < supplierFinalColl.size(); ++j) {
                                ((DynamicObject)supplierFinalColl.get(j)).set("ltaxrate", ((DynamicObject)supplierFinalColl.get(j)).getBigDecimal("ltaxrate").multiply(new BigDecimal("100")));
                                ((DynamicObject)supplierFinalColl.get(j)).set("lcostrate", ((DynamicObject)supplierFinalColl.get(j)).getBigDecimal("lcostrate").multiply(new BigDecimal("100")));
                            }
                        }

                        if (null != supplierBackColl && supplierBackColl.size() > 0) {
                            for(int j = 0; j < supplierBackColl.size(); ++j) {
                                ((DynamicObject)supplierBackColl.get(j)).set("taxrate", ((DynamicObject)supplierBackColl.get(j)).getBigDecimal("taxrate").multiply(new BigDecimal("100")));
                                ((DynamicObject)supplierBackColl.get(j)).set("costrate", ((DynamicObject)supplierBackColl.get(j)).getBigDecimal("costrate").multiply(new BigDecimal("100")));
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
                        supplierColl = ((DynamicObject)bidSectionColl.get(i)).getDynamicObjectCollection("supplierentry");
                        DynamicObjectCollection supplierFinalColl = ((DynamicObject)bidSectionColl.get(i)).getDynamicObjectCollection("supfinaldetail");
                        DynamicObjectCollection supplierBackColl = ((DynamicObject)bidSectionColl.get(i)).getDynamicObjectCollection("supbackdetail");
                        if (null != supplierColl && supplierColl.size() > 0) {
                            for(int j = 0; j < supplierColl.size(); ++j) {
                                ((DynamicObject)supplierColl.get(j)).set("finaltaxrate", ((DynamicObject)supplierColl.get(j)).getBigDecimal("finaltaxrate").multiply(new BigDecimal("100")));
                                ((DynamicObject)supplierColl.get(j)).set("tendertaxrate", ((DynamicObject)supplierColl.get(j)).getBigDecimal("tendertaxrate").multiply(new BigDecimal("100")));
                                ((DynamicObject)supplierColl.get(j)).set("finalrate", ((DynamicObject)supplierColl.get(j)).getBigDecimal("finalrate").multiply(new BigDecimal("100")));
                                ((DynamicObject)supplierColl.get(j)).set("rate", ((DynamicObject)supplierColl.get(j)).getBigDecimal("rate").multiply(new BigDecimal("100")));
                            }
                        }

                        if (null != supplierFinalColl && supplierFinalColl.size() > 0) {
                            for(int j = 0; j < supplierFinalColl.size(); ++j) {
                                ((DynamicObject)supplierFinalColl.get(j)).set("ltaxrate", ((DynamicObject)supplierFinalColl.get(j)).getBigDecimal("ltaxrate").multiply(new BigDecimal("100")));
                                ((DynamicObject)supplierFinalColl.get(j)).set("lcostrate", ((DynamicObject)supplierFinalColl.get(j)).getBigDecimal("lcostrate").multiply(new BigDecimal("100")));
                            }
                        }

                        if (null != supplierBackColl && supplierBackColl.size() > 0) {
                            for(int j = 0; j < supplierBackColl.size(); ++j) {
                                ((DynamicObject)supplierBackColl.get(j)).set("taxrate", ((DynamicObject)supplierBackColl.get(j)).getBigDecimal("taxrate").multiply(new BigDecimal("100")));
                                ((DynamicObject)supplierBackColl.get(j)).set("costrate", ((DynamicObject)supplierBackColl.get(j)).getBigDecimal("costrate").multiply(new BigDecimal("100")));
                            }
                        }
                    }
                }

                this.getView().updateView("supplierentry");
                this.getView().updateView("supfinaldetail");
                this.getView().updateView("supbackdetail");
            }
        } else if (StringUtils.equals(operate.getOperateKey(), "deletesupplierentry")) {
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
                MainEntityType type = EntityMetadataCache.getDataEntityType("bid_decision");
                DynamicObject bidDecision = this.getModel().getDataEntity(true);
                DynamicObject temp = BusinessDataServiceHelper.loadSingleFromCache(bidDecision.getPkValue(), type);
                this.getModel().setValue("modifytime", temp.get("modifytime"));
                DynamicObjectCollection bidSectionColl = dataEntity.getDynamicObjectCollection("bidsection");
                DynamicObjectCollection supplierColl;
                int i;
                if (null != bidSectionColl && bidSectionColl.size() > 0) {
                    for(i = 0; i < bidSectionColl.size(); ++i) {
                        supplierColl = ((DynamicObject)bidSectionColl.get(i)).getDynamicObjectCollection("supplierentry");
                        DynamicObjectCollection supplierFinalColl = ((DynamicObject)bidSectionColl.get(i)).getDynamicObjectCollection("supfinaldetail");
                        DynamicObjectCollection supplierBackColl = ((DynamicObject)bidSectionColl.get(i)).getDynamicObjectCollection("supbackdetail");
                        if (null != supplierColl && supplierColl.size() > 0) {
                            for(int j = 0; j < supplierColl.size(); ++j) {
                                ((DynamicObject)supplierColl.get(j)).set("finaltaxrate", ((DynamicObject)supplierColl.get(j)).getBigDecimal("finaltaxrate").multiply(new BigDecimal("100")));
                                ((DynamicObject)supplierColl.get(j)).set("tendertaxrate", ((DynamicObject)supplierColl.get(j)).getBigDecimal("tendertaxrate").multiply(new BigDecimal("100")));
                                ((DynamicObject)supplierColl.get(j)).set("finalrate", ((DynamicObject)supplierColl.get(j)).getBigDecimal("finalrate").multiply(new BigDecimal("100")));
                                ((DynamicObject)supplierColl.get(j)).set("rate", ((DynamicObject)supplierColl.get(j)).getBigDecimal("rate").multiply(new BigDecimal("100")));
                            }
                        }

                        if (null != supplierFinalColl && supplierFinalColl.size() > 0) {
                            for(int j = 0; j < supplierFinalColl.size(); ++j) {
                                ((DynamicObject)supplierFinalColl.get(j)).set("ltaxrate", ((DynamicObject)supplierFinalColl.get(j)).getBigDecimal("ltaxrate").multiply(new BigDecimal("100")));
                                ((DynamicObject)supplierFinalColl.get(j)).set("lcostrate", ((DynamicObject)supplierFinalColl.get(j)).getBigDecimal("lcostrate").multiply(new BigDecimal("100")));
                            }
                        }

                        if (null != supplierBackColl && supplierBackColl.size() > 0) {
                            for(int j = 0; j < supplierBackColl.size(); ++j) {
                                ((DynamicObject)supplierBackColl.get(j)).set("taxrate", ((DynamicObject)supplierBackColl.get(j)).getBigDecimal("taxrate").multiply(new BigDecimal("100")));
                                ((DynamicObject)supplierBackColl.get(j)).set("costrate", ((DynamicObject)supplierBackColl.get(j)).getBigDecimal("costrate").multiply(new BigDecimal("100")));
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
        if ((StringUtils.equals(operate.getOperateKey(), "unsubmit") || StringUtils.equals(operate.getOperateKey(), "unaudit")) && args.getOperationResult().isSuccess()) {
            this.getView().invokeOperation("refresh");
        }

    }

}
