package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.bill.IBidOpenService;
import kd.scm.bid.business.bill.serviceImpl.BidOpenServiceImpl;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.SystemParamHelper;

/**
 * 开标记录表编辑插件
 */

public class BidOpenEditUI extends BidBillEdit implements BeforeF7SelectListener, UploadListener, CellClickListener {
    /**
     * 开标记录服务类
     */
    private IBidOpenService bidOpenService = new BidOpenServiceImpl();
    private static DynamicObjectCollection dataEntities = null;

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
                for (DynamicObject section : sectionEntry) {
                    // 只处理指定行号的标段
                    if (!sectionRow.equals(String.valueOf(j))) {
                        j++;
                        continue;
                    }
                    String sectionName = section.getString("sectionname");
                    // 获取供应商，并按投标时间排序
                    DynamicObjectCollection supplierEntry = section.getDynamicObjectCollection("supplierentry");
                    DynamicObjectCollection sortSupplierEntry = supplierEntry.stream()
                            .sorted(Comparator.comparing(item -> ((DynamicObject) item).getDate("supplier_tenderdate"), Comparator.nullsLast(Comparator.naturalOrder())))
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
                entryGrid.setCellStyle(style1);
            }
            return;
        }

    }

    /**
     * 刷新供应商分录的采购明细文字
     */

    public void updatePurDetailText() {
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
            DynamicObject bidopenSection = (DynamicObject)bidopenSections.get(i);//标段
            DynamicObjectCollection supplierentrys = bidopenSection.getDynamicObjectCollection("supplierentry");//供应商分录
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
        return 493255064807351296L;
    }


    /**
     * 界面关闭的时候，删除没有关联主表的附件记录
     *
     * @param e 事件源
     */

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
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
        super.confirmCallBack(messageBoxClosedEvent);
        if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), "submitMessage")) {
            // 提交操作，提醒是否需要上传提交
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.getPageCache().put("agreeSubmit", "yes");
                this.getView().invokeOperation("submit");
            } else {
                this.getPageCache().put("agreeHasNoFile", null);
                this.getPageCache().put("agreeSubmit", null);
            }
        } else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), "agreeHasNoFile")) {
            // 用户确认不需要上传提交
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.getPageCache().put("agreeHasNoFile", "yes");
                this.getView().invokeOperation("submit");
            } else {
                this.getPageCache().put("agreeSubmit", null);
                this.getPageCache().put("agreeHasNoFile", null);
            }
        } else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), "agreeOpen")) {
            // 用户确认后才能开标
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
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
}
