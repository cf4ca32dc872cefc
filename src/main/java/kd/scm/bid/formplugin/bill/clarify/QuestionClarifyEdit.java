/*
 * Drives the edit form of a clarification bill tied to a bid project. beforeBindData loads the
 * project's organization and supplier choices and scales stored rates by 100 for display;
 * afterBindData then sets panels, buttons and field visibility, and compareTenderPrice colours the
 * tender price against the latest earlier bid opening. beforeDoOperation guards send, unsubmit,
 * cancel and submit, and it also performs the import of a supplier's latest clarified or
 * bid-opening figures; afterDoOperation rescales rates and switches the view status after success.
 * A system parameter named enable, read at the root organization, splits behaviour throughout. The
 * page cache key mianOrgPageCache, filled while binding, is read by the later send permission
 * check, and the clarifysupplier combo value id&&name&&section is split apart wherever it is read.
 */
package kd.scm.bid.formplugin.bill.clarify;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.bill.IQuestionClarifyService;
import kd.scm.bid.business.bill.serviceImpl.QuestionClarifyServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.ClarifyReplyStatusEnum;
import kd.scm.bid.common.enums.ClarifyStatusEnum;
import kd.scm.bid.formplugin.bill.helper.OrgUnitHelper;
import kd.scm.bid.formplugin.bill.helper.SystemParamHelper;
import kd.scm.bid.formplugin.bill.util.PermissionUtils;
import kd.scm.bid.formplugin.bill.util.QuestionClarifyUtil;

/**
 * Form plugin whose handlers share state only through the model, the view and the page cache.
 * Nothing is kept in instance fields besides the two helpers below, so every event re-reads bill
 * values such as billstatus, bidproject and clarifytype from the model.
 */
public class QuestionClarifyEdit extends AbstractBillPlugIn {
    /**
     * Used in propertyChanged when the enable parameter is on. A true result from
     * checkRepeatedSupplier means the chosen supplier already has an open clarification, so the
     * field is cleared again.
     */
    protected IQuestionClarifyService questionClarifyService = new QuestionClarifyServiceImpl();
    /**
     * Used by beforeDoOperation for the send and unsubmit operations. A non-null return is the tip
     * text to show, and the operation is then cancelled.
     */
    protected QuestionClarifyUtil questionClarifyUtil = new QuestionClarifyUtil();

    /**
     * Toolbar item keys. ControlBtnByEnable shows either the send/unsubmit pair or the
     * save/submit/import set, depending on the enable parameter, and later steps in afterBindData
     * may hide them again. BAR_UNCANCEL holds the key bar_cancel.
     */
    public static final String BAR_SEND = "bar_send";
    public static final String BAR_UNSUBMIT = "bar_unsubmit";
    public static final String BAR_UNCANCEL = "bar_cancel";
    public static final String BAR_SAVE = "bar_save";
    public static final String BAR_SUBMIT = "bar_submit";

    /**
     * BTN_IMPORTDATA sits in the same visibility group as save and submit. KEY_IMPORTDATA has the
     * same text as the operation key that beforeDoOperation compares as a literal.
     */
    public static final String BTN_IMPORTDATA = "btn_importdata";
    public static final String KEY_IMPORTDATA = "importlatestdata";

    public static final String NEEDCLARIFYINFO_PANEL = "needclarifyinfopanel";

    /**
     * Panel holding the supplier's clarification answer. afterBindData enables or hides it by the
     * enable parameter, the bill status and the reply status.
     */
    public static final String SUPCLARIFYINFO_PANEL = "supclarifyinfopanel";

    /**
     * Prepares the data entity before it is bound to controls. It fills the description tag, fills
     * the supplier dropdown and caches the project's organization. It then multiplies rates by 100
     * so they show as percents, for example a stored 0.13 becomes 13. Finally it clears the
     * changed flag so these in-memory edits do not count as user changes.
     */
    @Override
    public void beforeBindData(EventObject e) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        OperationStatus status = showParameter.getStatus();
        String billstatus = (String) this.getModel().getValue("billstatus");
        String appId = this.getModel().getDataEntityType().getAppId();
        // The same root-organization parameter is read again in afterBindData and propertyChanged,
        // so all three handlers agree on which mode the form is in.
        boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");
        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
        String bigquestiondescription = dataEntity.getString("bigquestiondescription_tag");
        // Falls back to the plain questiondescription when the tag field is blank. Both the field
        // and its tag are refreshed so the large description box shows the text.
        if (StringUtils.isBlank(bigquestiondescription)) {
            String questiondescription = dataEntity.getString("questiondescription");
            dataEntity.set("bigquestiondescription_tag", questiondescription);
            this.getView().updateView("bigquestiondescription");
            this.getView().updateView("bigquestiondescription_tag");
        }
        if (enable) {
            // 启用SRM2BID
            if (OperationStatus.VIEW.equals(status) && !StringUtils.equals(ClarifyStatusEnum.CLARIFIED.getValue(), billstatus) && !StringUtils.equals(ClarifyStatusEnum.INVALID.getValue(), billstatus)) {
                this.getModel().setValue("tenderprice", null);
                this.getModel().setValue("pricevat", null);
                this.getModel().setValue("tax", null);
                this.getModel().setValue("notaxtenderprice", null);
            }
        } else {
            // With the parameter off, send and unsubmit are disabled here. ControlBtnByEnable also
            // hides them later in afterBindData.
            this.getView().setEnable(Boolean.FALSE, BAR_SEND, BAR_UNSUBMIT);
        }
        BizLog.log(ResManager.loadKDString("质疑定位01", "QuestionClarifyEdit_0", "scm-bid-formplugin"));
        // All three branches do the same two things: they fill the supplier dropdown and cache the
        // project's organization id. Only the new-bill branch takes the project and open type from
        // the caller's custom parameters instead of from the saved bill.
        if (StringUtils.equals(ClarifyStatusEnum.CLARIFIED.getValue(), billstatus)) {
            // 有变更的时候一定是已澄清的单据
            BizLog.log(ResManager.loadKDString("质疑定位02", "QuestionClarifyEdit_1", "scm-bid-formplugin"));
            DynamicObject bidProject = (DynamicObject) this.getModel().getValue("bidproject");
            // The dropdown builder reads opentype from the model. A saved bill already holds it,
            // so no value needs to be set first in this branch.
            this.setComboEditValuesByBidProjectId(Long.parseLong(bidProject.getPkValue().toString()));

            // Loads only the org field of the project. The form id comes from FormTypeConstants
            // for this plugin class, so the bid and rebm apps each read their own project form.
            DynamicObject project = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), FormTypeConstants.getFormConstant("project", this.getClass()), "org");//项目单据加载
            DynamicObject org = project.getDynamicObject("org");
            if (org != null) {
                // This cached id is later turned into the bill's org below and used as the
                // organization for the send permission check.
                this.getPageCache().put("mianOrgPageCache", org.getPkValue().toString());
            }
        } else if (OperationStatus.ADDNEW.equals(status)) {
            BizLog.log(ResManager.loadKDString("质疑定位03", "QuestionClarifyEdit_2", "scm-bid-formplugin"));
            // The opener must pass both the bidproject and opentype custom parameters. A missing
            // bidproject makes the toString call fail before anything is set.
            String opentype = (String) showParameter.getCustomParam("opentype");
            Long bidPrjoctId = Long.parseLong(showParameter.getCustomParam("bidproject").toString());
            this.getModel().setValue("bidproject", bidPrjoctId);
            this.getModel().setValue("clarifytype", opentype);
            // opentype must be in the model before setComboEditValuesByBidProjectId runs, because
            // that method filters the bid opening by the model's opentype.
            this.getModel().setValue("opentype", opentype);
            this.setComboEditValuesByBidProjectId(bidPrjoctId);

            DynamicObject project = BusinessDataServiceHelper.loadSingle(bidPrjoctId, FormTypeConstants.getFormConstant("project", this.getClass()), "org");//项目单据加载
            DynamicObject org = project.getDynamicObject("org");
            if (org != null) {
                this.getPageCache().put("mianOrgPageCache", org.getPkValue().toString());
            }
        } else {
            BizLog.log(ResManager.loadKDString("质疑定位04", "QuestionClarifyEdit_3", "scm-bid-formplugin"));
            DynamicObject bidProject = (DynamicObject) this.getModel().getValue("bidproject");
            this.setComboEditValuesByBidProjectId(Long.parseLong(bidProject.getPkValue().toString()));

            DynamicObject project = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), FormTypeConstants.getFormConstant("project", this.getClass()), "org");//项目单据加载
            DynamicObject org = project.getDynamicObject("org");
            if (org != null) {
                this.getPageCache().put("mianOrgPageCache", org.getPkValue().toString());
            }
        }

        BizLog.log(ResManager.loadKDString("质疑定位05", "QuestionClarifyEdit_4", "scm-bid-formplugin"));
        // The cached id is empty when the project has no org. In that case the bill's org field is
        // left as it is.
        String orgId = this.getPageCache().get("mianOrgPageCache");
        if (StringUtils.isNotBlank(orgId)) {
            DynamicObject bos_org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
            dataEntity.set("org", bos_org);
        }
        // 临时存储
        BigDecimal pricevat = dataEntity.getBigDecimal("pricevat");
        BigDecimal rate = dataEntity.getBigDecimal("rate");
        // 乘100处理
        dataEntity.set("pricevat", pricevat.multiply(new BigDecimal("100")));
        dataEntity.set("rate", rate.multiply(new BigDecimal("100")));
        // Each supplier detail row of every section gets the same ×100 treatment for taxrate and
        // costrate. The same steps are repeated in afterDoOperation after save and submit.
        DynamicObjectCollection bidSectionColl = dataEntity.getDynamicObjectCollection("bidsection");
        if (bidSectionColl != null && bidSectionColl.size() > 0) {
            for (int i = 0; i < bidSectionColl.size(); i++) {
                DynamicObjectCollection supplierDetailColl = bidSectionColl.get(i).getDynamicObjectCollection("supplierdetail");
                BizLog.log(ResManager.loadKDString("质疑定位20", "QuestionClarifyEdit_5", "scm-bid-formplugin"));
                if (supplierDetailColl != null && supplierDetailColl.size() > 0) {
                    for (int m = 0; m < supplierDetailColl.size(); m++) {
                        supplierDetailColl.get(m).set("taxrate", supplierDetailColl.get(m).getBigDecimal("taxrate").multiply(new BigDecimal("100")));
                        supplierDetailColl.get(m).set("costrate", supplierDetailColl.get(m).getBigDecimal("costrate").multiply(new BigDecimal("100")));
                        BizLog.log(ResManager.loadKDString("质疑定位21", "QuestionClarifyEdit_6", "scm-bid-formplugin"));
                    }
                }
            }
        }
        BizLog.log(ResManager.loadKDString("质疑定位22", "QuestionClarifyEdit_7", "scm-bid-formplugin"));
        // Refreshes the whole form under the bid_questionclarify key, then the supplier grid, so
        // the rescaled values are shown.
        this.getView().updateView("bid_questionclarify");
        BizLog.log(ResManager.loadKDString("质疑定位23", "QuestionClarifyEdit_8", "scm-bid-formplugin"));
        this.getView().updateView("supplierdetail");

        BizLog.log(ResManager.loadKDString("质疑定位24: ", "QuestionClarifyEdit_9", "scm-bid-formplugin") + dataEntity);
        // 此处设置数据changed为false，以避免querydata引起changed的处理
        this.getModel().setDataChanged(false);
        super.beforeBindData(e);
    }

    /**
     * Takes the third package segment of the runtime class. For kd.scm.bid.formplugin this gives
     * bid; a subclass in a kd.scm.rebm package would give rebm, which switches the form ids used
     * below.
     */
    private String getAppId() {
        String appName = this.getClass().getPackage().getName().split("\\.")[2];
        return appName;
    }

    /**
     * Runs once controls are bound and sets visibility and enabled state. Later steps can override
     * earlier ones: the button group comes from the enable parameter, then LookLock and the
     * clarified status hide more. It ends by colouring the tender price.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        BizLog.log(ResManager.loadKDString("质疑定位25", "QuestionClarifyEdit_10", "scm-bid-formplugin"));
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        OperationStatus status = showParameter.getStatus();
        String appId = this.getModel().getDataEntityType().getAppId();
        BizLog.log(ResManager.loadKDString("质疑定位26: ", "QuestionClarifyEdit_11", "scm-bid-formplugin") + appId);
        boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");
        BizLog.log(ResManager.loadKDString("质疑定位06", "QuestionClarifyEdit_12", "scm-bid-formplugin"));
        // 会控制按钮是否显示
        this.getPageCache().put("enable", String.valueOf(enable));
        String billstatus = (String) this.getModel().getValue("billstatus");
        IFormView view = this.getView();

        this.ControlBtnByEnable(enable);

        // 是否分段
        boolean enableMultiSection = this.getModel().getDataEntity(true).getDynamicObject("bidproject").
                getBoolean("enablemultisection");
        if (enableMultiSection) {
            String sectionName = this.getModel().getDataEntity(true).getDynamicObjectCollection("bidsection").
                    get(0).getString("sectionname");
            this.getModel().getDataEntity(true).set("visisection", sectionName);
            this.getView().updateView("visisection");
        } else {
            this.getView().setVisible(Boolean.FALSE, "visisection");
        }

        // 设置暂存供应商字段
        String clarifysupplier = this.getModel().getDataEntity(true).getString("clarifysupplier");
        // The combo value is id&&name&&section. From 1001&&SupplierA&&Lot1 this takes SupplierA. A
        // blank value or one without a second part gives an empty name.
        String[] values = StringUtils.isBlank(clarifysupplier) ? new String[0] : clarifysupplier.split("&&");
        String supplierName = values.length > 1 ? values[1] : "";
        this.getModel().getDataEntity(true).set("suppliername", supplierName);
        this.getView().updateView("suppliername");

        // 未澄清
        if (!StringUtils.equals(ClarifyStatusEnum.CLARIFIED.getValue(), billstatus) && (OperationStatus.ADDNEW.equals(status) || OperationStatus.EDIT.equals(status))) {
            // 启用srm2bid，则供应商澄清面板不可编辑、不可见
            if (enable) {
                this.getView().setEnable(Boolean.FALSE, SUPCLARIFYINFO_PANEL);
                this.getView().setVisible(Boolean.FALSE, SUPCLARIFYINFO_PANEL);
            } else {
                this.getView().setEnable(Boolean.TRUE, SUPCLARIFYINFO_PANEL);
                this.getView().setVisible(Boolean.TRUE, SUPCLARIFYINFO_PANEL);
                // With the parameter off, the supplier answer panel is editable, and its
                // clarification field is made mandatory.
                this.setControlMustInput("clarification");
            }
            DynamicObject bidproject = (DynamicObject) this.getModel().getValue("bidproject");
            String bidopentype = bidproject.getString("bidopentype");
            // The clarification type stays editable only when the project's bidopentype is
            // UNIONOPEN.
            if (!StringUtils.equals(BidOpenSelectTypeEnum.UNIONOPEN.getValue(), bidopentype)) {
                this.getView().setEnable(Boolean.FALSE, "clarifytype");
            }
        } else {
            // 澄清后，
            if (enable) {
                String replystatus = (String) this.getModel().getValue("replystatus");// 回复状态
                // 回复状态为A、为空时，供应商澄清面板不可见
                if (ClarifyReplyStatusEnum.A.getValue().equals(replystatus) || StringUtils.isEmpty(replystatus))
                    view.setVisible(Boolean.FALSE, SUPCLARIFYINFO_PANEL);
                else {
                    view.setVisible(Boolean.TRUE, SUPCLARIFYINFO_PANEL);
                }
                //已澄清/未澄清状态不能撤回
                if ((ClarifyStatusEnum.CLARIFIED.getValue().equals(billstatus)
                        || ClarifyStatusEnum.NOCLARIFIED.getValue().equals(billstatus))) {
                    view.setVisible(Boolean.FALSE, BAR_UNSUBMIT);
                }
            }
        }
        BizLog.log(ResManager.loadKDString("质疑定位07", "QuestionClarifyEdit_13", "scm-bid-formplugin"));
        // 页面状态，设置UI控件是否可见
        Boolean resubmisstenders = (Boolean) this.getModel().getValue("resubmisstenders");
        if (!resubmisstenders) {
            this.setVisibleByResubmisstenders(false);
        } else {
            String clarifytype = (String) this.getModel().getValue("clarifytype");
            this.setVisibleByClarifytype(clarifytype);
        }
        // A LookLock custom parameter set to true hides every action button, leaving the bill
        // view-only.
        Boolean LookLock = (Boolean) showParameter.getCustomParam("LookLock");
        if (LookLock != null && LookLock) {
            this.getView().setVisible(Boolean.FALSE, BAR_SEND, BAR_UNSUBMIT, BAR_SAVE, BAR_SUBMIT, BAR_UNCANCEL, BTN_IMPORTDATA);
        }
        //已澄清状态不能发送、撤回
        if (StringUtils.equals(ClarifyStatusEnum.CLARIFIED.getValue(), billstatus)) {
            this.getView().setVisible(Boolean.FALSE, BAR_SEND, BAR_UNSUBMIT);
        }

        // 如果是商务标类型，投标类型为商务标
        DynamicObject bidProject = (DynamicObject) this.getModel().getValue("bidproject");
        String docType = bidProject.getString("doctype");
        // When the project's doctype is the business value, it is forced into clarifytype and the
        // field is locked.
        if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docType)) {
            this.getModel().setValue("clarifytype", docType);
            this.getView().setEnable(Boolean.FALSE, "clarifytype");
        }
        BizLog.log(ResManager.loadKDString("质疑定位08", "QuestionClarifyEdit_14", "scm-bid-formplugin"));
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // Uses the model's app id, which selects bid_bidopen for bid and rebm_bidopen for anything
        // else.
        this.compareTenderPrice(dataEntity, appId);
        this.getView().updateView("supplierdetail");
    }

    /**
     * The two groups are always opposite. For example, enable=true shows send and unsubmit and
     * hides save, submit and import; false does the reverse.
     */
    public void ControlBtnByEnable(Boolean enable) {
        if (enable) {
            this.getView().setVisible(Boolean.TRUE, BAR_SEND, BAR_UNSUBMIT);
            this.getView().setVisible(Boolean.FALSE, BAR_SAVE, BAR_SUBMIT, BTN_IMPORTDATA);
        } else {
            this.getView().setVisible(Boolean.FALSE, BAR_SEND, BAR_UNSUBMIT);
            this.getView().setVisible(Boolean.TRUE, BAR_SAVE, BAR_SUBMIT, BTN_IMPORTDATA);
        }
    }


    /**
     * Runs before any toolbar operation. Each guard shows a message and cancels on failure. The
     * import operation is not cancelled: it does its work here, directly in the model.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // Puts the variable form=edit on the options of every operation started from this form.
        operate.getOption().setVariableValue("form", "edit");
        String operateKey = operate.getOperateKey();
        if ("send".equals(operateKey)) {// 发送
            // 校验操作权限，无权限不可发送
            long orgId = 0;
            String orgIdStr = this.getPageCache().get("mianOrgPageCache");
            if (orgIdStr != null) {
                orgId = Long.parseLong(orgIdStr);
            }
            String appId = this.getView().getFormShowParameter().getServiceAppId();
            // Checks a fixed permission item against the cached organization, this form's service
            // app and the form constant for onlinebideval. Without the permission the send is
            // cancelled.
            boolean hasPermission = PermissionUtils.checkPermission("QXX0296", orgId, appId, FormTypeConstants.getFormConstant("onlinebideval", this.getClass()));
            if (!hasPermission) {
                this.getView().showErrorNotification(ResManager.loadKDString("没有操作权限。", "QuestionClarifyEdit_15", "scm-bid-formplugin"));
                args.setCancel(true);
                return;
            }
            DynamicObject variablebidproject = (DynamicObject) this.getModel().getValue("bidproject");
            Long variablebidprojectId = Long.parseLong(variablebidproject.getPkValue().toString());
            String opentype = (String) this.getModel().getValue("opentype");
            // Checks whether the project's bid evaluation state allows the operation for this open
            // type. The same helper handles the unsubmit branch below.
            String notification = questionClarifyUtil.checkBidEvalStatusCanSendOrUnSubmmit(variablebidprojectId, opentype, operateKey);
            if (notification != null) {
                this.getView().showTipNotification(notification);
                args.setCancel(true);
                return;
            }
        } else if ("unsubmit".equals(operateKey)) {// 取回
            DynamicObject variablebidproject = (DynamicObject) this.getModel().getValue("bidproject");
            Long variablebidprojectId = Long.parseLong(variablebidproject.getPkValue().toString());
            String opentype = (String) this.getModel().getValue("opentype");
            String notification = questionClarifyUtil.checkBidEvalStatusCanSendOrUnSubmmit(variablebidprojectId, opentype, operateKey);
            if (notification != null) {
                this.getView().showTipNotification(notification);
                args.setCancel(true);
                return;
            }
        } else if ("docancel".equals(operateKey)) {// 撤销
            //  获取撤销前的状态
            String status = (String) this.getModel().getValue("billstatus");
            if (!"SUBMITTED".equals(status) && !"CLARIFIED".equals(status)) {
                //提交或者已澄清状态撤销
                this.getView().showTipNotification(ResManager.loadKDString("单据状态必须是已提交单据才能撤销！", "QuestionClarifyEdit_16", "scm-bid-formplugin"));
                args.setCancel(true);
                return;
            }
        } else if (StringUtils.equals(operateKey, "submit")) {// 提交校验
            Boolean resubmisstenders = (Boolean) this.getModel().getValue("resubmisstenders");
            // With resubmission on, a missing required attachment for the clarification type
            // cancels the submit. The helper shows the message itself.
            if (resubmisstenders) {
                String clarifytype = (String) this.getModel().getValue("clarifytype");
                if (checkAttachMustInputByClarifytype(clarifytype)) {
                    args.setCancel(true);
                    return;
                }
            }
            // 数据校验
            String clarifytype = (String) this.getModel().getValue("clarifytype");
            // Price rows are checked for every non-technical type when tenders are resubmitted.
            // Only the first bid section's supplier rows are checked, and the first failing row
            // stops the submit.
            if (resubmisstenders && !BidOpenTypeEnum.TECHNICAL.getValue().equals(clarifytype)) {
                DynamicObject bidProject = (DynamicObject) this.getModel().getValue("bidproject");
                DynamicObject bidProjectdata = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), "bid_project");
                int bidtype = bidProjectdata.getInt("bidtype");
                // 物料采购
                Boolean ismaterialpur = bidProject.getBoolean("ismaterialpur");
                // 费率招标
                Boolean isratebidding = bidProject.getBoolean("isratebidding");
                String msgPer = ResManager.loadKDString("采购明细信息中", "QuestionClarifyEdit_17", "scm-bid-formplugin");
                DynamicObjectCollection clarifyBidsection = (DynamicObjectCollection) this.getModel().getValue("bidsection");
                DynamicObjectCollection supplierdetails = clarifyBidsection.get(0).getDynamicObjectCollection("supplierdetail");
                for (int i = 0; i < supplierdetails.size(); i++) {
                    DynamicObject detail = supplierdetails.get(i);
                    // Row numbers shown to the user start at 1, so the third row appears as 第3行.
                    String rowTip = String.format(ResManager.loadKDString("第%s行", "QuestionClarifyEdit_18", "scm-bid-formplugin"), String.valueOf((i + 1)));
                    // Rate bidding only needs a positive costrate. Otherwise bidtype 1 needs a
                    // positive inclutaxprice, any other bidtype needs a positive inclutaxamount,
                    // and both need a non-null taxrate, where 0 counts as filled.
                    if (isratebidding) {
                        // 1、费率招标，校验费率
                        BigDecimal costrate = detail.getBigDecimal("costrate");
                        if (costrate == null || costrate.doubleValue() <= 0) {
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("%1$s%2$s“费率”不能为空。", "QuestionClarifyEdit_19", "scm-bid-formplugin"), msgPer, rowTip));
                            args.setCancel(true);
                            return;
                        }
                    } else if (bidtype == 1) {
                        // 2、工程量招标-含税单价
                        BigDecimal inclutaxprice = detail.getBigDecimal("inclutaxprice");
                        if (inclutaxprice == null || inclutaxprice.doubleValue() <= 0) {
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("%1$s%2$s“含税单价”不能为空。", "QuestionClarifyEdit_20", "scm-bid-formplugin"), msgPer, rowTip));
                            args.setCancel(true);
                            return;
                        }
                        // 税率判空
                        BigDecimal taxrate = detail.getBigDecimal("taxrate");
                        if (taxrate == null) {
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("%1$s%2$s“税率”不能为空。", "QuestionClarifyEdit_21", "scm-bid-formplugin"), msgPer, rowTip));
                            args.setCancel(true);
                            return;
                        }
                    } else {
                        // 3、其他招标类型：含税总价必填，税率必填（0也算填写）
                        BigDecimal inclutaxamount = detail.getBigDecimal("inclutaxamount");
                        if (inclutaxamount == null || inclutaxamount.doubleValue() <= 0) {
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("%1$s%2$s“含税总价”不能为空。", "QuestionClarifyEdit_22", "scm-bid-formplugin"), msgPer, rowTip));
                            args.setCancel(true);
                            return;
                        }
                        // 税率判空
                        BigDecimal taxrate = detail.getBigDecimal("taxrate");
                        if (taxrate == null) {
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("%1$s%2$s“税率”不能为空。", "QuestionClarifyEdit_21", "scm-bid-formplugin"), msgPer, rowTip));
                            args.setCancel(true);
                            return;
                        }
                    }
                }
            }
        }
        // Import works here in beforeDoOperation rather than after it. With no supplier chosen it
        // only shows a tip and returns without cancelling.
        if ("importlatestdata".equals(operateKey)) {// 导入最新数据
            String clarifysupplier = (String) this.getModel().getValue("clarifysupplier");
            if (StringUtils.isEmpty(clarifysupplier)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要澄清的供应商。", "QuestionClarifyEdit_23", "scm-bid-formplugin"));
                return;
            }
            // Given 1001&&SupplierA&&Lot1, the supplier filter becomes like 1001% and, for
            // multi-section projects, also like %Lot1, matching the combo value stored on earlier
            // bills.
            String[] values = clarifysupplier.split("&&");
            Long supplierId = Long.parseLong(values[0]);
            String clarifySectionName = "";
            if (values.length == 3) {
                clarifySectionName = values[2];
            }
            DynamicObject bidProject = (DynamicObject) this.getModel().getValue("bidproject");
            QFilter bidProjectFilter = new QFilter("bidproject", "=", bidProject.getPkValue());
            QFilter supplierFilter = new QFilter("clarifysupplier", "like", supplierId + "%");
            boolean enablemultisection = bidProject.getBoolean("enablemultisection");
            if (enablemultisection) {
                supplierFilter.and(new QFilter("clarifysupplier", "like", "%" + clarifySectionName));
            }
            // Looks only at clarified bills of business or comprehensive type that asked for
            // resubmission.
            QFilter billstatusFilter = new QFilter("billstatus", "=", ClarifyStatusEnum.CLARIFIED.getValue());
            QFilter clarifyTypeFilter = new QFilter("clarifytype", "=", BidOpenTypeEnum.BUSSINESS).or(
                    new QFilter("clarifytype", "=", BidOpenTypeEnum.MULTI));
            QFilter resubmisstendersFilter = new QFilter("resubmisstenders", "=", true);
            // Sorts by submitdate descending and keeps one row, so only the most recently
            // submitted matching bill is loaded.
            String orderBys = "submitdate desc";
            int top = 1;
            StringBuilder selectPro = new StringBuilder();
            selectPro.append(
                    "id,bidsection,bidsection.sectionname,bidsection.pursupplier,supplierdetail,supplierdetail.purentrycontent,"
                            + "supplierdetail.purentryproject,supplierdetail.materialid,supplierdetail.materialdes,supplierdetail.qty,supplierdetail.inclutaxprice,"
                            + "supplierdetail.inclutaxamount,supplierdetail.taxrate,supplierdetail.taxamount,supplierdetail.excepttaxamount,supplierdetail.costrate");
            DynamicObject[] latestDatas;
            // The rebm app reads three extra list and resource columns and queries its own
            // clarification form.
            if ("rebm".equals(getAppId())) {
                selectPro.append(",supplierdetail.listname,supplierdetail.listnumber,supplierdetail.resourceitem");
                latestDatas = BusinessDataServiceHelper.load("rebm_questionclarify", selectPro.toString(),
                        new QFilter[]{bidProjectFilter, supplierFilter
                                , clarifyTypeFilter, billstatusFilter, resubmisstendersFilter}, orderBys, top);
            } else {
                latestDatas = BusinessDataServiceHelper.load("bid_questionclarify", selectPro.toString(),
                        new QFilter[]{bidProjectFilter, supplierFilter
                                , clarifyTypeFilter, billstatusFilter, resubmisstendersFilter}, orderBys, top);
            }
            // With no earlier clarified bill, rows come from the bid opening, including its
            // original amounts. Either way addBillsum then rebuilds the header totals from the
            // imported rows.
            if (latestDatas.length > 0) {
                DynamicObject latestData = latestDatas[0];
                this.importDataFromlatestData(latestData);
            } else {
                this.importDataFromOpenBid(clarifysupplier, true);
            }
            this.addBillsum();
        }
    }

    /**
     * Runs after an operation finishes. A failed result returns at once. Otherwise send, submit,
     * cancel and unsubmit switch the view status and refresh, and save and submit redo the ×100
     * rate scaling.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        OperationResult opResult = e.getOperationResult();
        if (opResult != null && !opResult.isSuccess()) {
            return;
        }
        if ("send".equals(operateKey)) {// 发送
            // After sending, the bill becomes read-only and is reloaded, so beforeBindData and
            // afterBindData run again with the new status.
            this.getView().setStatus(OperationStatus.VIEW);
            this.getView().invokeOperation("refresh");
        }
        if ("submit".equals(operateKey)) {// 提交
            if (e.getOperationResult().isSuccess()) {
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                // Redoes the beforeBindData scaling after a successful submit, so the bill shows
                // percents again instead of stored fractions.
                BigDecimal pricevat = dataEntity.getBigDecimal("pricevat");
                BigDecimal rate = dataEntity.getBigDecimal("rate");
                // 乘100处理
                dataEntity.set("pricevat", pricevat.multiply(new BigDecimal("100")));
                dataEntity.set("rate", rate.multiply(new BigDecimal("100")));
                DynamicObjectCollection bidSectionColl = dataEntity.getDynamicObjectCollection("bidsection");
                if (bidSectionColl != null && bidSectionColl.size() > 0) {
                    for (int i = 0; i < bidSectionColl.size(); i++) {
                        DynamicObjectCollection supplierDetailColl = bidSectionColl.get(i).getDynamicObjectCollection("supplierdetail");
                        if (supplierDetailColl != null && supplierDetailColl.size() > 0) {
                            for (int m = 0; m < supplierDetailColl.size(); m++) {
                                supplierDetailColl.get(m).set("taxrate", supplierDetailColl.get(m).getBigDecimal("taxrate").multiply(new BigDecimal("100")));
                                supplierDetailColl.get(m).set("costrate", supplierDetailColl.get(m).getBigDecimal("costrate").multiply(new BigDecimal("100")));
                            }
                        }
                    }
                }
                this.getView().updateView("bid_questionclarify");
                String appId = getAppId();
                // Re-colours the tender price before the view switches to read-only and refreshes.
                this.compareTenderPrice(dataEntity, appId);// 比较投标报价，标红显示
                this.getView().updateView("supplierdetail");
                this.getView().setStatus(OperationStatus.VIEW);
                this.getView().invokeOperation("refresh");
            }

        } else if ("docancel".equals(operateKey) || "unsubmit".equals(operateKey)) {// 撤销、撤回
            // Cancel and unsubmit reopen the bill for editing and reload it.
            this.getView().setStatus(OperationStatus.EDIT);
            this.getView().invokeOperation("refresh");
        }

        if ("save".equals(operateKey)) {// 保存
            if (e.getOperationResult().isSuccess()) {
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                // Same ×100 scaling after a successful save; the form stays in its current status.
                BigDecimal pricevat = dataEntity.getBigDecimal("pricevat");
                BigDecimal rate = dataEntity.getBigDecimal("rate");
                // 乘100处理
                dataEntity.set("pricevat", pricevat.multiply(new BigDecimal("100")));
                dataEntity.set("rate", rate.multiply(new BigDecimal("100")));
                DynamicObjectCollection bidSectionColl = dataEntity.getDynamicObjectCollection("bidsection");
                if (bidSectionColl != null && bidSectionColl.size() > 0) {
                    for (int i = 0; i < bidSectionColl.size(); i++) {
                        DynamicObjectCollection supplierDetailColl = bidSectionColl.get(i).getDynamicObjectCollection("supplierdetail");
                        if (supplierDetailColl != null && supplierDetailColl.size() > 0) {
                            for (int m = 0; m < supplierDetailColl.size(); m++) {
                                supplierDetailColl.get(m).set("taxrate", supplierDetailColl.get(m).getBigDecimal("taxrate").multiply(new BigDecimal("100")));
                                supplierDetailColl.get(m).set("costrate", supplierDetailColl.get(m).getBigDecimal("costrate").multiply(new BigDecimal("100")));
                            }
                        }
                    }
                }
                this.getView().updateView("bid_questionclarify");
                this.getView().updateView("supplierdetail");
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String status = (String) this.getModel().getValue("billstatus");
        // For these statuses the changed flag is cleared, so closing the form does not ask to
        // save. Any other status keeps the framework's usual prompt.
        if (StringUtils.equals(status, "UNSENT") || StringUtils.equals(status, "SAVED") || StringUtils.equals(status, "SUBMITTED")
                || StringUtils.equals(status, "UNCLARIFIED") || StringUtils.equals(status, "CLARIFIED"))
            this.getModel().setDataChanged(false);
    }

    /**
     * Sets one visibility value for all tender fields, attachments and the procurement detail
     * panel. Every call shown passes false.
     */
    private void setVisibleByResubmisstenders(Boolean resubmisstenders) {
        this.getView().setVisible(resubmisstenders, "tax", "rate", "pricevat", "tenderprice", "notaxtenderprice", "technicaltenderattach",
                "businesstenderattach", "procuredetailpanel", "projectmanage", "workday");
    }

    /**
     * 比较投标报价
     *
     * @param dataEntity
     */
    private void compareTenderPrice(DynamicObject dataEntity, String appId) {
        // Finds the latest bid opening for the project, with billstatus O, whose real opening time
        // is earlier than the bill's submitdate. It compares times as yyyy-MM-dd HH:mm:ss text,
        // which sorts like the dates to the second. It then colours tenderprice red when the
        // bill's price is above what that supplier bid at the opening, and black otherwise.
        Date clarifyDate = dataEntity.getDate("submitdate");//澄清时间
        DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
        QFilter projectFilter = new QFilter("bidproject.id", "=", bidProject.getPkValue());
        QFilter billStatusFilter = new QFilter("billstatus", "=", "O");
        DynamicObject bidOpen = null;
        BizLog.log(ResManager.loadKDString("质疑定位09", "QuestionClarifyEdit_24", "scm-bid-formplugin"));
        DynamicObject[] bidOpens = null;
        if (appId.equals("bid")) {
            bidOpens = BusinessDataServiceHelper.load("bid_bidopen",
                    String.join(",", "opentype", "bidsection", "supplierentry", "bidsection.sectionname",
                            "bidsection.supplier", "bidsection.supplier_tenderprice", "realbidopendate"),
                    new QFilter[]{projectFilter, billStatusFilter},
                    "realbidopendate desc");
        } else {
            bidOpens = BusinessDataServiceHelper.load("rebm_bidopen",
                    String.join(",", "opentype", "bidsection", "supplierentry", "bidsection.sectionname",
                            "bidsection.supplier", "bidsection.supplier_tenderprice", "realbidopendate"),
                    new QFilter[]{projectFilter, billStatusFilter},
                    "realbidopendate desc");
        }
        SimpleDateFormat df = null;
        String f = "yyyy-MM-dd HH:mm:ss";
        df = new SimpleDateFormat(f);
        // The list is ordered newest first, so the first opening before the clarification time is
        // the most recent one. The full record is then loaded by the entity type built from appId
        // plus _bidopen.
        if (bidOpens != null) {
            for (DynamicObject open : bidOpens) {
                Date auditDate = open.getDate("realbidopendate");//实际开标时间
                if (clarifyDate != null && auditDate != null && df.format(clarifyDate).compareTo(df.format(auditDate)) > 0) {
                    bidOpen = BusinessDataServiceHelper.loadSingle(open.getPkValue(), EntityMetadataCache.getDataEntityType(appId + "_bidopen"));
                    break;
                }
            }
        }
        BizLog.log(ResManager.loadKDString("质疑定位10", "QuestionClarifyEdit_25", "scm-bid-formplugin"));
        if (bidOpen != null) {
            String openType = bidOpen.getString("opentype");
            // Technical openings carry no prices, so the tender price keeps its current colour.
            if (openType != null && !openType.equals("TECHNICAL")) {
                DynamicObjectCollection openSectionEntry = bidOpen.getDynamicObjectCollection("bidsection");//开标记录标段分录
                DynamicObjectCollection clarifySectionEntry = dataEntity.getDynamicObjectCollection("bidsection");//质疑提问标段分录
                BigDecimal clarifyTender = dataEntity.getBigDecimal("tenderprice");//投标价（含税价）
                // Without a bill-level tender price, nothing is compared and the control metadata
                // is left untouched.
                if (clarifyTender != null) {
                    Map<String, Object> ctrl = new HashMap<>(16);
                    Map<String, Object> ctrlItem = new HashMap<>(16);
                    //遍历质疑标段分录
                    for (DynamicObject clarifySection : clarifySectionEntry) {
                        String clarifySectionName = clarifySection.getString("sectionname");//质疑提问标段分录-标段名称
                        DynamicObjectCollection clarifySupplierEntry = clarifySection.getDynamicObjectCollection("supplierdetail");//质疑提问标段分录-供应商信息
                        for (DynamicObject clarifySupplier : clarifySupplierEntry) {
                            // 与开标时该供应商的投标报价比较，较高则标红显示
                            DynamicObject purSupplier = clarifySupplier.getDynamicObject("pursupplier");//质疑提问标段分录-供应商信息-供应商
                            for (DynamicObject openSection : openSectionEntry) {
                                //遍历开标记录标段分录-供应商信息
                                DynamicObjectCollection openSupplierEntry = openSection.getDynamicObjectCollection("supplierentry");
                                String openSectionName = openSection.getString("sectionname");
                                // Sections are matched by name, then suppliers by primary key. The
                                // first match decides the colour and returns. For example, a price
                                // of 105 against an opening price of 100 gives fc #ff0000.
                                if (clarifySectionName != null && openSectionName != null
                                        && clarifySectionName.equals(openSectionName)) {
                                    for (DynamicObject openSupplier : openSupplierEntry) {
                                        DynamicObject supplier = openSupplier.getDynamicObject("supplier");//开标记录标段分录-标段-供应商信息-供应商
                                        BigDecimal openTender = openSupplier.getBigDecimal("supplier_tenderprice");//开标记录标段分录-供应商-供应商投标报价
                                        if (purSupplier.getPkValue().equals(supplier.getPkValue())) {
                                            //如果投标报价大于开标时的投标报价，则标红提示
                                            if (openTender != null && (clarifyTender.compareTo(openTender) > 0)) {
                                                ctrl.put("fc", "#ff0000");
                                            } else {
                                                ctrl.put("fc", "#000000");
                                            }
                                            ctrlItem.put("item", ctrl);
                                            this.getView().updateControlMetadata("tenderprice", ctrlItem);
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Reached only when no section and supplier matched. It sends an empty item
                    // map, so no font colour is set.
                    this.getView().updateControlMetadata("tenderprice", ctrlItem);
                }
            }
        }
    }


    /**
     * Reacts to one changed field, taking only the first entry of the change set, and ignores a
     * non-null value set to itself. With the parameter off it drives visibility, totals and
     * imports; with it on it validates the supplier and the two clarification dates.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData cd = e.getChangeSet()[0];
        Object newVal = cd.getNewValue();
        Object oldVal = cd.getOldValue();
        if (newVal != null && newVal.equals(oldVal))
            return;
        String filedName = e.getProperty().getName();
        String appId = this.getModel().getDataEntityType().getAppId();
        boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");

        if (!enable) {
            if (StringUtils.equals("resubmisstenders", filedName)) {//是否重新提交投标文件
                // Unboxes the new value, so resubmisstenders is expected to change between true
                // and false only.
                if (!(Boolean) newVal) {
                    this.setVisibleByResubmisstenders(false);
                } else {
                    String clarifytype = (String) this.getModel().getValue("clarifytype");
                    this.setVisibleByClarifytype(clarifytype);
                }

            } else if (StringUtils.equals("clarifytype", filedName)) {
                Boolean resubmisstenders = (Boolean) this.getModel().getValue("resubmisstenders");
                if (!resubmisstenders) {
                    this.setVisibleByResubmisstenders(false);
                } else {
                    this.setVisibleByClarifytype((String) newVal);
                }
            }


            // Any change to a row's unit price, tax rate or total price rebuilds the header totals
            // from the first section's rows.
            if (StringUtils.equals(filedName, "inclutaxprice")
                    || StringUtils.equals(filedName, "taxrate")
                    || StringUtils.equals(filedName, "inclutaxamount")) {
                this.addBillsum();
            }

            if (StringUtils.equals(filedName, "clarifysupplier")) {
                String clarifysupplier = (String) this.getModel().getValue("clarifysupplier");
                if (!StringUtils.isEmpty(clarifysupplier)) {
                    // Passes false, so only descriptive columns come from the bid opening. The
                    // amounts are left for the user to enter.
                    this.importDataFromOpenBid(clarifysupplier, false);
                }
            }
        } else {
            // Splits the combo value id&&name&&section and checks the id. Clearing the field fires
            // this handler again with null, which the newVal check skips.
            if (newVal != null && StringUtils.equals(filedName, "clarifysupplier")) {
                String clarifysupplier = (String) newVal;
                if (StringUtils.isEmpty(clarifysupplier)) {
                    return;
                }
                DynamicObject bidProject = (DynamicObject) this.getModel().getValue("bidproject");
                Long bidprojectId = Long.parseLong(bidProject.getPkValue().toString());
                String[] values = clarifysupplier.split("&&");
                Long supplierId = Long.parseLong(values[0]);
                String openType = (String) this.getModel().getValue("opentype");
                Boolean checkRepeatedSupplier = questionClarifyService.checkRepeatedSupplier(bidprojectId, openType, supplierId);
                if (checkRepeatedSupplier) {
                    this.getView().showTipNotification(ResManager.loadKDString("该供应商存在待澄清问题，不允许发起新的澄清。", "QuestionClarifyEdit_26", "scm-bid-formplugin"));
                    this.getModel().setValue("clarifysupplier", null);
                    return;
                }
            }
            // The deadline must be strictly later than the server time and than the initiation
            // time; an equal time is rejected. The field is then cleared, and the re-fired null
            // change passes without checks.
            if (StringUtils.equals("clarifydeadline", filedName)) {// “澄清截止时间”字段值改变校验
                // “澄清截止时间”不晚于当前服务器时间时，提示并清空
                if (newVal != null) {
                    Date nowDate = new Date();
                    int compareTo = nowDate.compareTo((Date) newVal);
                    if (compareTo >= 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("“澄清截止时间”必须晚于服务器当前时间。", "QuestionClarifyEdit_27", "scm-bid-formplugin"));
                        this.getModel().setValue("clarifydeadline", null);
                        return;
                    }

                    // 取“澄清发起时间”的值，和“澄清截止时间”比较，“澄清截止时间”时间戳必须大于“澄清发起时间”
                    Date initiationtime = (Date) this.getModel().getValue("initiationtime");
                    if (initiationtime != null) {
                        compareTo = initiationtime.compareTo((Date) newVal);
                        if (compareTo >= 0) {
                            this.getView().showTipNotification(ResManager.loadKDString("“澄清截止时间”必须晚于澄清发起时间。", "QuestionClarifyEdit_28", "scm-bid-formplugin"));
                            this.getModel().setValue("clarifydeadline", null);
                            return;
                        }
                    }
                }
            } else if (StringUtils.equals("initiationtime", filedName)) {// “澄清发起时间”字段值改变校验
                // “澄清发起时间”不早于“澄清截止时间”时，提示并清空
                if (newVal != null) {
                    Date clarifydeadline = (Date) this.getModel().getValue("clarifydeadline");
                    if (clarifydeadline != null) {
                        int compareTo = clarifydeadline.compareTo((Date) newVal);
                        if (compareTo <= 0) {
                            this.getView().showTipNotification(ResManager.loadKDString("“澄清发起时间”必须早于“澄清截止时间”。", "QuestionClarifyEdit_29", "scm-bid-formplugin"));
                            this.getModel().setValue("initiationtime", null);
                            return;
                        }
                    }
                }
            }
        }

    }

    /**
     * 底部合计行
     */
    public void addBillsum() {
        // Sums the included-tax totals, tax amounts and pre-tax amounts of the first bid section's
        // rows, counting nulls as 0. It writes them to tenderprice, tax and notaxtenderprice, and
        // derives pricevat as the tax share of the pre-tax total.
        DynamicObject dataentity = this.getModel().getDataEntity(true);
        DynamicObjectCollection bidSectionEntry = dataentity.getDynamicObjectCollection("bidsection");
        DynamicObjectCollection detailEntryCols = bidSectionEntry.get(0).getDynamicObjectCollection("supplierdetail");
        BigDecimal sumInclutaxprice = BigDecimal.ZERO;
        BigDecimal sumtaxrate = BigDecimal.ZERO;
        BigDecimal sumtaxamount = BigDecimal.ZERO;
        BigDecimal sumexcepttaxamount = BigDecimal.ZERO;
        for (DynamicObject supplierdetailcol : detailEntryCols) {
            // 获得含税总价
            BigDecimal singleInclutaxprice;
            if (supplierdetailcol.getBigDecimal("inclutaxamount") == null)
                singleInclutaxprice = BigDecimal.ZERO;
            else
                singleInclutaxprice = (supplierdetailcol.getBigDecimal("inclutaxamount"));
            BigDecimal singletaxamount;
            if (supplierdetailcol.getBigDecimal("taxamount") == null)
                singletaxamount = BigDecimal.ZERO;
            else
                singletaxamount = supplierdetailcol.getBigDecimal("taxamount");
            BigDecimal singleexcepttaxamount;
            if (supplierdetailcol.getBigDecimal("excepttaxamount") == null)
                singleexcepttaxamount = BigDecimal.ZERO;
            else
                singleexcepttaxamount = supplierdetailcol.getBigDecimal("excepttaxamount");
            sumInclutaxprice = sumInclutaxprice.add(singleInclutaxprice);
            sumtaxamount = sumtaxamount.add(singletaxamount);
            sumexcepttaxamount = sumexcepttaxamount.add(singleexcepttaxamount);
        }

        // intValue drops decimals, so any pre-tax total below 1, such as 0.50, as well as 0,
        // leaves the header unchanged. This also keeps the division below from dividing by zero.
        if (sumexcepttaxamount.intValue() == 0)
            return;
        // 增值稅單位是%
        sumtaxamount = sumtaxamount.setScale(6);
        // Rate as a fraction with four decimals, rounded half up. For example, tax 13 over pre-tax
        // 100 gives 0.1300.
        sumtaxrate = (sumtaxamount.divide(sumexcepttaxamount, 4, BigDecimal.ROUND_HALF_UP));
        this.getModel().setValue("tenderprice", sumInclutaxprice);
        this.getModel().setValue("pricevat", sumtaxrate);
        this.getModel().setValue("tax", sumtaxamount);
        this.getModel().setValue("notaxtenderprice", sumexcepttaxamount);

        // The model already holds the fraction. The entity is then overwritten with a percent: a
        // single row copies its own taxrate, already ×100, and several rows use the fraction ×100,
        // for example 0.1300 gives 13.0000.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        if (detailEntryCols.size() == 1) {
            sumtaxrate = detailEntryCols.get(0).getBigDecimal("taxrate");
            dataEntity.set("pricevat", sumtaxrate);
        } else {
            dataEntity.set("pricevat", sumtaxrate.multiply(new BigDecimal("100")));
        }
        this.getView().updateView("pricevat");
        this.getView().updateView("rate");

    }

    /**
     * Shows the attachment panel of the chosen type. Business and comprehensive types also set
     * price fields by project type and rate bidding. Any other value changes nothing.
     */
    private void setVisibleByClarifytype(String clarifytype) {
        IFormView view = this.getView();
        if (BidOpenTypeEnum.TECHNICAL.getValue().equals(clarifytype)) {//技术标
            view.setVisible(Boolean.FALSE, "tax", "rate", "pricevat", "tenderprice", "notaxtenderprice",
                    "projectmanage", "workday");
            view.setVisible(Boolean.TRUE, "technicaltenderattach");
            view.setVisible(Boolean.FALSE, "businesstenderattach", "procuredetailpanel");
        } else if (BidOpenTypeEnum.BUSSINESS.getValue().equals(clarifytype)) {//商务标
            view.setVisible(Boolean.FALSE, "technicaltenderattach");
            view.setVisible(Boolean.TRUE, "businesstenderattach", "procuredetailpanel");
            this.setVisibleByMaterialpurAndRate();
        } else if (BidOpenTypeEnum.MULTI.getValue().equals(clarifytype)) {//综合评标
            view.setVisible(true, "technicaltenderattach", "businesstenderattach", "procuredetailpanel");
            this.setVisibleByMaterialpurAndRate();
        }
    }

    /**
     * Returns true after showing a tip when a required attachment is missing. Comprehensive checks
     * the technical panel first, so only one tip appears at a time; unknown types pass.
     */
    private Boolean checkAttachMustInputByClarifytype(String clarifytype) {
        IFormView view = this.getView();
        if (BidOpenTypeEnum.TECHNICAL.getValue().equals(clarifytype)) {//技术标
            Boolean checkflag = checkAttachMustInput("techattachment");
            if (checkflag) {
                view.showTipNotification(ResManager.loadKDString("请输入“技术标书附件”。", "QuestionClarifyEdit_30", "scm-bid-formplugin"));
                return true;
            }
        } else if (BidOpenTypeEnum.BUSSINESS.getValue().equals(clarifytype)) {//商务标
            Boolean checkflag = checkAttachMustInput("commercattachment");
            if (checkflag) {
                view.showTipNotification(ResManager.loadKDString("请输入“商务标书附件”。", "QuestionClarifyEdit_31", "scm-bid-formplugin"));
                return true;
            }
        } else if (BidOpenTypeEnum.MULTI.getValue().equals(clarifytype)) {//综合评标
            Boolean checkflag = checkAttachMustInput("techattachment");
            if (checkflag) {
                view.showTipNotification(ResManager.loadKDString("请输入“技术标书附件”。", "QuestionClarifyEdit_30", "scm-bid-formplugin"));
                return true;
            }
            checkflag = checkAttachMustInput("commercattachment");
            if (checkflag) {
                view.showTipNotification(ResManager.loadKDString("请输入“商务标书附件”。", "QuestionClarifyEdit_31", "scm-bid-formplugin"));
                return true;
            }
        }
        return false;
    }

    /**
     * Reports an attachment panel as empty. Files already saved come from AttachmentServiceHelper.
     * Pending uploads come from the page cache JSON under TampAttCache plus the page id, keyed by
     * panel. A panel is missing only when both sources are empty.
     */
    private Boolean checkAttachMustInput(String attachmentpanelName) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        Object pk = dataEntity.getPkValue();
        String key = "TampAttCache" + this.getView().getPageId();
        Object xObject = this.getPageCache().get(key);
        JSONObject attObject = null;
        String formID = "bid_questionclarify";
        String appName = this.getClass().getPackage().getName().split("\\.")[2];
        // A rebm package in the runtime class switches to the rebm clarification form, the same
        // way getAppId does.
        if ("rebm".equals(appName)) {
            formID = "rebm_questionclarify";
        }
        List<Map<String, Object>> attachmentList = AttachmentServiceHelper.getAttachments(formID, pk, attachmentpanelName);
        // If the cache has an entry for this panel, it is missing only when that array and the
        // saved list are both empty. If the cache lacks the panel, only the saved list counts.
        if (xObject != null) {
            attObject = (JSONObject) JSONArray.parse(this.getPageCache().get(key));
            JSONArray attachment = (JSONArray) attObject.get(attachmentpanelName);
            if (attachment != null) {
                if (attachment.isEmpty() && attachmentList.isEmpty()) {
                    return true;
                }
            } else {// 标准化处理
                if (attObject.get(attachmentpanelName) == null && attachmentList.isEmpty()) {
                    return true;
                }
            }

        } else {

            if (attachmentList.isEmpty()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Reads bidtype from a fresh load of bid_project. The material-purchase and rate-bidding flags
     * come from the project on the bill. bidtype 1 or 2 show price totals and quantity-based
     * columns; other types show management, workday and content columns.
     */
    private void setVisibleByMaterialpurAndRate() {
        IFormView view = this.getView();
        DynamicObject bidProject = (DynamicObject) this.getModel().getValue("bidproject");
        DynamicObject bidProjectData = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), "bid_project");
        int bidtype = bidProjectData.getInt("bidtype");
        // 物料采购
        Boolean ismaterialpur = bidProject.getBoolean("ismaterialpur");
        // 费率招标
        Boolean isratebidding = bidProject.getBoolean("isratebidding");
        if (bidtype == 1 || bidtype == 2) {
            view.setVisible(Boolean.TRUE, "tenderprice", "tax", "pricevat", "notaxtenderprice");
            this.setControlMustInput("tenderprice,tax,pricevat,notaxtenderprice");
            view.setVisible(Boolean.FALSE, "rate", "projectmanage", "workday");
            view.setVisible(Boolean.TRUE, "materialid", "materialname", "model", "unit", "materialdes", "qty", "inclutaxprice");
            // bidtype 2 hides the material columns and keeps the resource columns; bidtype 1 does
            // the reverse.
            if (bidtype == 2) {
                view.setVisible(Boolean.FALSE, "materialid", "materialname", "model", "unit");
            } else {
                view.setVisible(Boolean.FALSE, "resourceitem", "resitemname", "sourcemodel", "sourceunit");
            }
            view.setVisible(Boolean.FALSE, "purentrycontent", "costrate");
            EntryGrid entryEntityGrid = this.getControl("supplierdetail");
            // Sets the l property of the inclutaxamount grid column to 55.
            entryEntityGrid.setColumnProperty("inclutaxamount", "l", 55);
            this.setControlMustInput("inclutaxprice,taxrate");
        } else {
            view.setVisible(Boolean.FALSE, "materialid", "materialname", "model", "unit", "materialdes", "qty", "inclutaxprice", "bd_taxrate");
            view.setVisible(Boolean.TRUE, "projectmanage", "workday");
            view.setVisible(Boolean.TRUE, "purentrycontent");
            // Rate bidding swaps every amount column and total for the rate and cost rate fields,
            // and makes those two mandatory.
            if (isratebidding) {
                view.setVisible(Boolean.FALSE, "tenderprice", "tax", "pricevat", "notaxtenderprice");
                view.setVisible(Boolean.TRUE, "rate");
                view.setVisible(Boolean.FALSE, "purentrycontent", "inclutaxamount", "taxrate", "taxamount", "excepttaxamount");
                view.setVisible(Boolean.TRUE, "costrate");
                this.setControlMustInput("costrate,rate");
            } else {
                view.setVisible(Boolean.TRUE, "tenderprice", "pricevat", "tax", "notaxtenderprice");
                this.setControlMustInput("tenderprice,tax,pricevat,notaxtenderprice");
                view.setVisible(Boolean.FALSE, "rate");
                view.setVisible(Boolean.TRUE, "purentrycontent", "inclutaxamount", "taxrate", "taxamount", "excepttaxamount");
                this.setControlMustInput("inclutaxamount,taxrate");
                view.setVisible(Boolean.FALSE, "costrate");
            }
        }

    }

    /**
     * Takes comma-separated control keys. Each key must name a FieldEdit control, or the cast
     * fails; an empty part such as a trailing comma gives no key.
     */
    private void setControlMustInput(String controlNames) {
        String[] arr = controlNames.split(",");
        for (String thisArg : arr) {
            FieldEdit purTypeControl = (FieldEdit) getView().getControl(thisArg);
            purTypeControl.setMustInput(true);
        }
    }

    /**
     * 下拉框赋值
     *
     * @param bidPrjoctId
     */
    private void setComboEditValuesByBidProjectId(Long bidPrjoctId) {
        // Fills the clarifysupplier dropdown from the bid opening of the project with the model's
        // opentype. It lists suppliers that tendered and are not invalid, one item per section
        // entry.
        ComboEdit comboEdit = (ComboEdit) this.getView().getControl("clarifysupplier");
        List<ComboItem> modelItems = new ArrayList<ComboItem>();
        String openType = (String) this.getModel().getValue("opentype");
        QFilter openTypeFilter = new QFilter("openType", "=", openType);
        DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("bidopen", this.getClass()),
                "id,bidsection,bidsection.sectionname,supplierentry,supplierentry.supplier,supplierentry.supplier_istender,supplierentry.supplier_isinvalid",
                new QFilter[]{new QFilter("bidproject", "=", bidPrjoctId), openTypeFilter});
        DynamicObjectCollection bidsectioncoll = bidOpen.getDynamicObjectCollection("bidsection");
        DynamicObject bidProject = (DynamicObject) this.getModel().getValue("bidproject");
        boolean enablemultisection = bidProject.getBoolean("enablemultisection");
        for (int i = 0; i < bidsectioncoll.size(); i++) {
            DynamicObject bidsection = bidsectioncoll.get(i);
            String sectionname = "";
            if (enablemultisection) {
                sectionname = bidsection.getString("sectionname");
            }
            DynamicObjectCollection suppliereEntryColl = bidsection.getDynamicObjectCollection("supplierentry");
            for (int j = 0; j < suppliereEntryColl.size(); j++) {
                DynamicObject supplierentry = suppliereEntryColl.get(j);
                Boolean istender = supplierentry.getBoolean("supplier_istender");
                Boolean isinvalid = supplierentry.getBoolean("supplier_isinvalid");
                // A supplier listed in two sections gets two items, each with its own section name
                // in the caption and the value.
                if (istender && !isinvalid) {
                    DynamicObject supplier = supplierentry.getDynamicObject("supplier");
                    String supplierName = supplier.getString("name");
                    String supplierId = supplier.getPkValue().toString();
                    LocaleString caption=null;
                    if(enablemultisection){
                        caption = new LocaleString(supplierName+"(" + sectionname + ")");
                    }else{
                         caption = new LocaleString(supplierName);
                    }
                    
                    // Single-section projects store an empty section, such as 1001&&SupplierA&&.
                    // split drops the trailing empty part and returns two parts, so readers only
                    // take a section name when three parts are present.
                    String value = supplierId + "&&" + supplierName + "&&" + sectionname;
                    modelItems.add(new ComboItem(caption, value));
                }
            }
        }
        comboEdit.setComboItems(modelItems);
    }

    /**
     * 导入该供应商最近一次已澄清单据的数据
     *
     * @param latestData
     */
    private void importDataFromlatestData(DynamicObject latestData) {
        // Replaces all bill sections with copies of the latest clarified bill's sections and
        // supplier rows. The copying is done between beginInit and endInit, so the values are
        // loaded as initialization rather than as user edits.
        DynamicObject dataentity = this.getModel().getDataEntity(true);
        DynamicObjectCollection bidSectionEntry = dataentity.getDynamicObjectCollection("bidsection");
        bidSectionEntry.clear();
        // 此处需要区分beginInit
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        DynamicObjectCollection bidsectioncoll = latestData.getDynamicObjectCollection("bidsection");
        for (int i = 0; i < bidsectioncoll.size(); i++) {
            DynamicObject bidsection = bidsectioncoll.get(i);
            DynamicObjectCollection supplierDetail = bidsection.getDynamicObjectCollection("supplierdetail");
            int index = model.createNewEntryRow("bidsection");
            model.setValue("sectionname", bidsection.getString("sectionname"), index);

            for (int j = 0; j < supplierDetail.size(); j++) {
                DynamicObject supplierentry = supplierDetail.get(j);
                // The current section row must be set before each detail row is created, so the
                // new supplier row lands under section index.
                model.setEntryCurrentRowIndex("bidsection", index);
                int supplierdetailIndex = model.createNewEntryRow("supplierdetail");
                model.setValue("pursupplier", supplierentry.get("pursupplier"), supplierdetailIndex);
                model.setValue("purentrycontent", supplierentry.get("purentrycontent"), supplierdetailIndex);
                model.setValue("materialid", supplierentry.get("materialid"), supplierdetailIndex);
                model.setValue("purentryproject", supplierentry.get("purentryproject"), supplierdetailIndex);
                model.setValue("materialdes", supplierentry.get("materialdes"), supplierdetailIndex);
                model.setValue("qty", supplierentry.get("qty"), supplierdetailIndex);
                model.setValue("inclutaxprice", supplierentry.get("inclutaxprice"), supplierdetailIndex);
                model.setValue("inclutaxamount", supplierentry.get("inclutaxamount"), supplierdetailIndex);
                model.setValue("taxamount", supplierentry.get("taxamount"), supplierdetailIndex);
                model.setValue("excepttaxamount", supplierentry.get("excepttaxamount"), supplierdetailIndex);
                // 处理百分号。
                model.setValue("taxrate", supplierentry.getBigDecimal("taxrate").multiply(new BigDecimal(100)), supplierdetailIndex);
                model.setValue("costrate", supplierentry.getBigDecimal("costrate").multiply(new BigDecimal(100)), supplierdetailIndex);

                if (StringUtils.equals("rebm", getAppId())) {
                    model.setValue("listnumber", supplierentry.get("listnumber"), supplierdetailIndex);
                    model.setValue("listname", supplierentry.get("listname"), supplierdetailIndex);
                    model.setValue("resourceitem", supplierentry.get("resourceitem"), supplierdetailIndex);
                }

            }
        }
        model.endInit();
        this.getView().updateView("supplierdetail");

    }

    /**
     * 根据供应商导入开标记录数据
     *
     * @param clarifysupplier
     */
    private void importDataFromOpenBid(String clarifysupplier, boolean isAddOriginalAmount) {
        // Parses id&&name&&section the same way as the import branch in beforeDoOperation. The
        // section name stays empty unless three parts are present.
        String[] values = clarifysupplier.split("&&");
        Long supplierId = Long.parseLong(values[0]);
        String clarifySectionName = "";
        if (values.length == 3) {
            clarifySectionName = values[2];
        }
        DynamicObject dataentity = this.getModel().getDataEntity(true);
        DynamicObject bidProject = (DynamicObject) this.getModel().getValue("bidproject");
        // Loads the project's bid opening with the bill's open type, in the bid or rebm form
        // according to getAppId.
        String opentype = dataentity.getString("opentype");
        QFilter bidProjectFilter = new QFilter("bidproject", "=", bidProject.getPkValue());
        QFilter openTypeFilter = new QFilter("openType", "=", opentype);
        StringBuilder selectPro = new StringBuilder();
        selectPro.append("id,bidsection,bidsection.sectionname,bidsection.pursupplier,supplierdetail,supplierdetail.purentrycontent,"
                + "supplierdetail.purentryproject,supplierdetail.materialid,supplierdetail.materialdes,supplierdetail.qty,supplierdetail.inclutaxprice,"
                + "supplierdetail.inclutaxamount,supplierdetail.taxrate,supplierdetail.taxamount,supplierdetail.excepttaxamount,supplierdetail.costrate");
        DynamicObject bidOpen;
        if ("rebm".equals(getAppId())) {
            selectPro.append(",supplierdetail.listname,supplierdetail.listnumber,supplierdetail.resourceitem");
            bidOpen = BusinessDataServiceHelper.loadSingle("rebm_bidopen",
                    selectPro.toString(),
                    new QFilter[]{bidProjectFilter, openTypeFilter});
        } else {
            bidOpen = BusinessDataServiceHelper.loadSingle("bid_bidopen",
                    selectPro.toString(),
                    new QFilter[]{bidProjectFilter, openTypeFilter});
        }
        DynamicObjectCollection bidSectionEntry = dataentity.getDynamicObjectCollection("bidsection");
        bidSectionEntry.clear();
        // 此处需要区分beginInit
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        DynamicObjectCollection bidsectioncoll = bidOpen.getDynamicObjectCollection("bidsection");
        boolean enablemultisection = bidProject.getBoolean("enablemultisection");
        for (int i = 0; i < bidsectioncoll.size(); i++) {
            DynamicObject bidsection = bidsectioncoll.get(i);
            String sectionName = bidsection.getString("sectionname");
            // For single-section projects every section is copied. Otherwise only the section
            // whose name equals the chosen one is copied, and it is created even when the supplier
            // has no rows in it.
            if (!enablemultisection || clarifySectionName.equals(sectionName)) {
                DynamicObjectCollection supplierDetail = bidsection.getDynamicObjectCollection("supplierdetail");
                int index = model.createNewEntryRow("bidsection");
                model.setValue("sectionname", sectionName, index);
                for (int j = 0; j < supplierDetail.size(); j++) {
                    DynamicObject supplierentry = supplierDetail.get(j);
                    // Keeps only rows whose supplier key equals the chosen id.
                    if (supplierId.equals((supplierDetail.get(j)).getDynamicObject("pursupplier").getPkValue())) {
                        model.setEntryCurrentRowIndex("bidsection", index);
                        int supplierdetailIndex = model.createNewEntryRow("supplierdetail");
                        model.setValue("pursupplier", supplierentry.get("pursupplier"), supplierdetailIndex);
                        model.setValue("purentrycontent", supplierentry.get("purentrycontent"), supplierdetailIndex);
                        model.setValue("materialid", supplierentry.get("materialid"), supplierdetailIndex);
                        model.setValue("purentryproject", supplierentry.get("purentryproject"), supplierdetailIndex);
                        model.setValue("materialdes", supplierentry.get("materialdes"), supplierdetailIndex);
                        model.setValue("qty", supplierentry.get("qty"), supplierdetailIndex);
                        if (StringUtils.equals("rebm", getAppId())) {
                            model.setValue("listnumber", supplierentry.get("listnumber"), supplierdetailIndex);
                            model.setValue("listname", supplierentry.get("listname"), supplierdetailIndex);
                            model.setValue("resourceitem", supplierentry.get("resourceitem"), supplierdetailIndex);
                        }
                        // 根据开标带入原始字段信息
                        if (isAddOriginalAmount) {
                            model.setValue("inclutaxprice", supplierentry.get("inclutaxprice"), supplierdetailIndex);
                            model.setValue("inclutaxamount", supplierentry.get("inclutaxamount"), supplierdetailIndex);
                            model.setValue("taxamount", supplierentry.get("taxamount"), supplierdetailIndex);
                            model.setValue("excepttaxamount", supplierentry.get("excepttaxamount"), supplierdetailIndex);
                            // 处理百分号。
                            model.setValue("taxrate", supplierentry.getBigDecimal("taxrate").multiply(new BigDecimal("100")), supplierdetailIndex);
                            model.setValue("costrate", supplierentry.getBigDecimal("costrate").multiply(new BigDecimal("100")), supplierdetailIndex);
                        }
                    }
                }
            }

        }
        model.endInit();
        // Both grids are refreshed because the section rows and their supplier rows were rebuilt
        // inside init mode.
        this.getView().updateView("bidsection");
        this.getView().updateView("supplierdetail");
    }
}
