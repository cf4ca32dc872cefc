package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.helper.BidStepInteractiveHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.ScoreMode;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.SystemParamHelper;

public class BidOpenEditUI extends BidBillEdit implements BeforeF7SelectListener, UploadListener, CellClickListener {

    private static DynamicObjectCollection dataEntities = null;

    /** 技术标权重默认值 */
    private static BigDecimal techWeightValue = BigDecimal.valueOf(0.4);

    /** 商务标权重默认值 */
    private static BigDecimal comWeightValue = BigDecimal.valueOf(0.6);

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        controlListBtnStatus();
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        String status = (String) this.getModel().getValue("billstatus");
        boolean enable = SystemParamHelper.getSystemParameter(getOpenAppId(), OrgUnitHelper.ROOT_ORG_ID, "enable");
        if (enable) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"isillegalbid", "supplier_ip", "tender", "tenderrecord"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"rebackbid"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"rebackbid"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"isillegalbid", "supplier_ip", "tender", "tenderrecord"});
        }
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
            DynamicObject bidProject = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("bidproject");
            if (bidProject != null) {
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

        this.getModel().setDataChanged(false);
        // 获取页面数据实体
        DynamicObject dataEntity = (DynamicObject) this.getModel().getDataEntity(true);
        DynamicObject bidproject = dataEntity.getDynamicObject("bidproject");
        String opentype = dataEntity.getString("opentype");
        if (bidproject != null) {
            String bidopentype = bidproject.getString("bidopentype");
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

        this.dataEntities = this.getModel().getEntryEntity("entryentity");

        String sourceBillstatus = (String) this.getModel().getValue("sourcebillstatus");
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

        DynamicObject bidOpen = (DynamicObject) this.getModel().getDataEntity(true);
        DynamicObject bidProject = bidOpen.getDynamicObject("bidproject");
        boolean bidpublish = bidProject.getBoolean("bidpublish");
        DynamicObjectCollection sectionColl = bidOpen.getDynamicObjectCollection("bidsection");
        for (int i = 0; i < sectionColl.size(); i++) {
            DynamicObjectCollection entry = sectionColl.get(i).getDynamicObjectCollection("supplierentry");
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
        if (!BidStepInteractiveHelper.checkContainStep(bidProject, BidStepEnum.BidEvaluation)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"isonlineeval"});
        }

        updatePurDetailText();
        if (BillStatusEnum.DISBEGIN.getVal().equals(status) || BillStatusEnum.SAVE.getVal().equals(status)) {
            String openType = (String) this.getModel().getValue("opentype");// 开标类型
            String openSelctType = bidProject.getString("bidopentype");// 选择开标的类型
            // 后一环节开标从前一环节开标单带出基础信息及相关分录
            if (StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(), openSelctType)) {// 如果是先技后商的开标类型
                if (StringUtils.equals(BidOpenTypeEnum.BUSSINESS.getValue(), openType)) {//商务环节开标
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
        String setcionRow = "0";
        compareTenderPrice(bidOpen, appId, setcionRow);

        this.getView().updateView("supplierentry");
        this.getView().updateView("supplierdetail");
        this.getView().updateView("advconap");
        clickFristRows();
        setSupplierInvalid();
        setTotalFinalAuditAmount();
        setSectionVisible();
        setOpenTimeVisiable();
        setPurTypeModelStatus();
        updateBackCroundColour();
        setSubEntryIsTenderVisiable();

        setFileVisible(opentype, bidproject);
        this.getView().setEnable(Boolean.TRUE, new String[]{"bidopentime","techopenbidtime","busopenbidtime"});
    }

    /**
     * 子分录的参与投标设置条件
     */
    protected void setSubEntryIsTenderVisiable() {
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
        if ("TECHNICAL".equals(opentype)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"supplier_comattach"});
        } else if ("BUSSINESS".equals(opentype)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"supplier_techattach"});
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
            DynamicObject bidOpen = (DynamicObject) this.getModel().getDataEntity(true);
            String billStatus = bidOpen.getString("billstatus");
            boolean isfromreback = bidOpen.getBoolean("isfromreback");
            String appId = getOpenAppId();
            Object bidpublishid = bidOpen.get("bidpublishid");
            if (!bidpublishid.toString().equals("0")){
                DynamicObject bidpublishObj = BusinessDataServiceHelper.loadSingle(bidpublishid, appId + "_bidpublish");
                Map<String, Boolean> publishMap = new HashMap<>();
                Map<String, String> publishTenderStrategyMap = new HashMap<>();
                if (null != bidpublishObj) {
                     DynamicObjectCollection bidsections = bidpublishObj.getDynamicObjectCollection("bidsection");
                    bidsections.stream().forEach(bidsection -> {
                            DynamicObjectCollection supplierEntrys = bidsection.getDynamicObjectCollection("supplierentry");
                            supplierEntrys.stream().forEach(supplierEntry1 -> {
                            String key1 = bidsection.getString("sectionname") + "_" + ((DynamicObject)supplierEntry1.getDynamicObject("supplier")).getPkValue();
                            publishMap.put(key1, supplierEntry1.getBoolean("invalidflag"));
                            publishTenderStrategyMap.put(key1,supplierEntry1.getString("tenderstrategy"));
                            });
                    });
                }
                DynamicObjectCollection bidSections = bidOpen.getDynamicObjectCollection("bidsection");
                DynamicObjectCollection supplierEntryCol  = bidSections.get(0).getDynamicObjectCollection("supplierentry");
                for (int j = 0; j < supplierEntryCol.size(); j++) {
                    //key：标段名称_供应商id
                    String key = ((DynamicObject) bidSections.get(0)).getString("sectionname") + "_" + ((DynamicObject) supplierEntryCol.get(j)).getDynamicObject("supplier").getPkValue();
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
                        boolean billStatusFlag = StringUtils.isNotEmpty(billStatus) && billStatus.equals("D");
                        if (unNeedBidFlag && billStatusFlag){
                            //设置已作废
                            ((DynamicObject) supplierEntryCol.get(j)).set("supplier_isinvalid", Boolean.TRUE);
                        }
                    //未作废
                    }else{
                        ((DynamicObject) supplierEntryCol.get(j)).getBoolean("supplier_istender");
                    }
                }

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
        DynamicObject dataEntity = (this.getModel().getDataEntity(true));
        DynamicObjectCollection bidSections = dataEntity.getDynamicObjectCollection("bidsection");
        for (DynamicObject bidSection : bidSections) {
            DynamicObjectCollection supplierEntry = bidSection.getDynamicObjectCollection("supplierentry");
            DynamicObjectCollection collect = supplierEntry.stream().sorted(Comparator.comparing(a -> a.getDate("supplier_tenderdate"), Comparator.nullsLast(Comparator.naturalOrder())))
                    .collect(Collectors.toCollection(DynamicObjectCollection::new));
            bidSection.set("supplierentry",collect);
        }
        this.getView().updateView("supplierentry");
    }


    /**
     * 设置开标记录标段分录可见与否
     */
    public void setSectionVisible() {
        // 获取页面数据实体
        DynamicObject dataEntity = (DynamicObject) this.getModel().getDataEntity(true);
        DynamicObject bidProjectData = dataEntity.getDynamicObject("bidproject");
        boolean enableMultiSec = bidProjectData.getBoolean("enablemultisection");
        SplitContainer splitContainer = this.getControl("purdetailsplitcontainer1");
        if(splitContainer == null){
            return;
        }

        EntryGrid enGrid = this.getControl("bottomsection");
        enGrid.selectRows(0, true);
        if (!enableMultiSec) {
            splitContainer.hidePanel(SplitDirection.left, true);
        }
    }

}
