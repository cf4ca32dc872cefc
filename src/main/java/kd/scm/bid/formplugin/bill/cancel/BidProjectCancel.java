/*
 * Drives the bid project cancellation bill form. When opened with a bidProjectId parameter, it
 * preloads the project, its bid mode and org, and a rule-generated number, once per page. Before
 * each operation it runs permission, cause, workflow, status and number checks, and cancels the
 * operation on the first failure. After binding and after every operation it resets button
 * visibility and field locking from the bill status, and after operations it also saves cached
 * temporary attachments. The page-cache key replayflag records that the prefill has run, so later
 * binds keep the user's edits; a failed refresh clears it so the prefill runs again.
 */
package kd.scm.bid.formplugin.bill.cancel;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.scm.bid.common.util.PermissionUtil;
import kd.scm.bid.common.util.ReWfUtil;

/**
 * kd.scm.bid.formplugin.bill.cancel<br>
 * <p>
 * description:招投标标段废标维护
 * </p>
 */
public class BidProjectCancel extends AbstractBillPlugIn {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // An absent parameter or the value "-1" means there is no project to preload, so the form
        // binds without any prefill.
        Object bidProjectId = this.getView().getFormShowParameter().getCustomParam("bidProjectId");
        if (bidProjectId == null) {
            return;
        }
        String bidPkStr = bidProjectId.toString();
        if ("-1".equals(bidPkStr)) {
            return;
        }
        // replayflag is written at the end of this method, so once a prefill has happened every
        // later bind pass returns here and leaves loaded or edited values alone.
        String replayflag = getView().getPageCache().get("replayflag");
        if (StringUtils.isNotBlank(replayflag)) {
            return;
        }

        String appId = this.getAppId();
        String formId = "bidproject_f7";

        // With app id "rebm" the entity becomes rebm_bidproject_f7; the default getAppId returns
        // "bid", so here it stays bidproject_f7.
        if (StringUtils.equals("rebm", appId)) {
            formId = appId + "_" + formId;
        }
        // Long.parseLong throws NumberFormatException if the parameter is not numeric.
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(Long.parseLong(bidPkStr), formId);

        // bidproject, bidmode and org are set before the code rule lookup because the rule is
        // evaluated against pageData; org is also what checkPermisstion reads later.
        DynamicObject pageData = getView().getModel().getDataEntity(true);
        pageData.set("bidproject", bidProject);
        pageData.set("bidmode", bidProject.getDynamicObject("bidmode"));
        pageData.set("org", bidProject.getDynamicObject("org"));
        // A number is generated only when a code rule exists and resolves for this data. Otherwise
        // number stays empty, and the number check in beforeDoOperation blocks every operation
        // until the user fills it in.
        boolean exist = CodeRuleServiceHelper.isExist(appId + "_" + "projectcancel", pageData, null);
        if (exist) {
            CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(appId + "_" + "projectcancel", pageData, null);
            if (codeRule != null) {

                String billno = CodeRuleServiceHelper.getNumber(codeRule, pageData);
                pageData.set("number", billno);

            }
        }

        // Reached only after a full prefill; the early returns above leave the flag unset, so a
        // later bind can still try.
        getView().getPageCache().put("replayflag", "-1");
    }

    @Override
    public void afterBindData(EventObject e) {
        // Applies the status-based button and field state once the bound data, including
        // billstatus, is in the model.
        this.setEnableOrVisiable();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        // Permission is checked first for every operation key; checkPermisstion returns "" for
        // keys it does not map, so those keys go straight to the checks below.
        String checkP = this.checkPermisstion(operateKey);
        if (!StringUtils.isBlank(checkP)) {
            getView().showConfirm(checkP, MessageBoxOptions.OK);
            args.setCancel(true);
            return;
        }
        // 刷新
        if (StringUtils.equals("refresh", operateKey)) {
            // Refresh reloads the stored bill first. If that load throws, the refresh is cancelled
            // and replayflag is cleared, so the next bind runs the prefill again.
            try {
                BusinessDataServiceHelper.loadSingle(this.getModel().getDataEntity().getPkValue(), this.getAppId() + "_" + "projectcancel");
            } catch (Exception e) {
                args.setCancel(true);
                this.getView().getPageCache().remove("replayflag");
                return;
            }
        }
        // Every operation except save, including refresh, submit, audit and delete, requires a
        // cancellation cause; only save can store a draft without one.
        if (!StringUtils.equals(operateKey, "save")) {
            String cause = getView().getModel().getDataEntity(true).getString("cause");
            if (StringUtils.isBlank(cause)) {
                getView().showTipNotification(
                        ResManager.loadKDString("作废原因不能为空，请填写！",
                                "BidProjectCancelList_4", "scm-bid-formplugin"));
                args.setCancel(true);
                return;
            }
        }

        if (StringUtils.equals(operateKey, "submitandauti")) {//提交并审核
            // Submit-and-audit is refused when an approval workflow is enabled for
            // bid_projectcancel, and also when the bill is not in status A, the temporary-save
            // state.
            boolean flag = ReWfUtil.hasEableProcess(getAppId() + "_" + "projectcancel");
            if (flag) {
                getView().showTipNotification(ResManager.loadKDString("已经启动审批流，无法操作提交并审核",
                        "BidProjectCancel_0", "scm-bid-formplugin"));
                args.setCancel(true);
                return;
            }
            String billstatus = getView().getModel().getDataEntity(true).getString("billstatus");
            if (!"A".equals(billstatus)) {
                getView().showTipNotification(
                        ResManager.loadKDString("非暂存状态，不能进行提交并审核！",
                                "BidProjectCancelList_9", "scm-bid-formplugin"));
                args.setCancel(true);
                return;
            }
        }

        if (StringUtils.equals("audit", operateKey)) {
            // For audit, the audit date and the current user as auditor are written into the model
            // before the operation runs, so they are persisted by it.
            getView().getModel().getDataEntity(true).set("auditdate", new Date());
            long currUserId = RequestContext.get().getCurrUserId();
            DynamicObject user = BusinessDataServiceHelper.loadSingle(Long.valueOf(currUserId), "bos_user");
            getView().getModel().getDataEntity(true).set("auditor", user);

        }

        // Runs last and for every operation, save included, so a bill with a blank number can't be
        // saved even when no code rule supplied one.
        String number = getView().getModel().getDataEntity(true).getString("number");
        if (StringUtils.isBlank(number)) {
            getView().showTipNotification(
                    ResManager.loadKDString("作废编码不能为空，请填写！",
                            "BidProjectCancel_1", "scm-bid-formplugin"));
            args.setCancel(true);
            return;
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

        // Runs after every operation whatever its key or result, persisting attachments uploaded
        // into the temporary cache against the bill's primary key.
        this.saveFile();
        this.setEnableOrVisiable();


    }


    /**
     * Maps five operation keys (save, submit, delete, audit, submitandauti) to permission items
     * checked in the bill's org. It returns a localized denial message on the first failed check,
     * or "" when the check passes or the key is unmapped. The org field must be set, because its
     * primary key is cast to Long.
     */
    public String checkPermisstion(String opkey) {
        String appId = this.getAppId();
        Long orgId = (Long) this.getModel().getDataEntity(true).getDynamicObject("org").getPkValue();

        String entityName = "";
        if ("save".equals(opkey)) {
            boolean haspermission = PermissionUtil.checkPermission("QXX0196", orgId, appId, entityName);
            if (!haspermission) {
                return ResManager.loadKDString("该用户没有保存的权限，请联系管理员！", "BidProjectCancel_2", "scm-bid-formplugin");
            }
        }
        if ("submit".equals(opkey)) {
            boolean haspermission = PermissionUtil.checkPermission("QXX0009", orgId, appId, entityName);
            if (!haspermission) {
                return ResManager.loadKDString("该用户没有提交的权限，请联系管理员！", "BidProjectCancel_3", "scm-bid-formplugin");
            }
        }
        if ("delete".equals(opkey)) {
            boolean haspermission = PermissionUtil.checkPermission("QXX0004", orgId, appId, entityName);
            if (!haspermission) {
                return ResManager.loadKDString("该用户没有删除的权限，请联系管理员！", "BidProjectCancel_4", "scm-bid-formplugin");
            }
        }

        if ("audit".equals(opkey)) {
            boolean haspermission = PermissionUtil.checkPermission("QXX0006", orgId, appId, entityName);
            if (!haspermission) {
                return ResManager.loadKDString("该用户没有审核的权限，请联系管理员！", "BidProjectCancel_5", "scm-bid-formplugin");
            }
        }

        if ("submitandauti".equals(opkey)) {
            boolean haspermission = PermissionUtil.checkPermission("CANEEL-OP", orgId, appId, entityName);
            if (!haspermission) {
                return ResManager.loadKDString("该用户没有提交并审核的权限，请联系管理员！", "BidProjectCancel_6", "scm-bid-formplugin");
            }
        }

        return "";
    }

    public void saveFile() {
        // Temporary attachments sit in the page cache under "TampAttCache" plus the page id; a
        // missing or empty entry means there is nothing to save.
        IPageCache cache = this.getView().getService(IPageCache.class);
        String cacheJsonString = cache.get("TampAttCache" + this.getView().getPageId());
        if (!StringUtils.isEmpty(cacheJsonString)) {
            Map attachmentInfo = SerializationUtils.fromJsonString(cacheJsonString, Map.class);
            // The cached JSON is read as a Map and passed to the attachment service with the form
            // id, the bill's primary key and the entity's app id.
            AttachmentServiceHelper.saveTempAttachments(this.getView().getFormShowParameter().getFormId(),
                    this.getModel().getDataEntity().getPkValue(), this.getModel().getDataEntityType().getAppId(),
                    attachmentInfo);
        }
    }

    /**
     * 设置按钮状态
     */
    public void setEnableOrVisiable() {
        // submitandauti is hidden whenever an approval workflow is enabled, and each branch below
        // hides it again after making it visible.
        boolean subAndAutiFlag = ReWfUtil.hasEableProcess(getAppId() + "_" + "projectcancel");//true已启动
        if (subAndAutiFlag) {
            this.getView().setVisible(false, "submitandauti");
        } else {
            this.getView().setVisible(true, "submitandauti");
        }
        String billstatus = getView().getModel().getDataEntity(true).getString("billstatus");
        // Blank or A keeps the draft editable: save and submit are shown and the fields unlocked.
        // B hides save, shows submit and submit-and-audit but disables them, enables unsubmit and
        // locks the fields. Any other status hides save, submit and audit, disables all four
        // actions and locks the fields.
        if (!StringUtils.isBlank(billstatus) && !"A".equals(billstatus)) {
            if (StringUtils.equals(billstatus, "B")) {
                getView().setVisible(false, "save");
                getView().setEnable(false, "submit", "submitandauti");
                getView().setVisible(true, "audit", "submit", "submitandauti");
                if (subAndAutiFlag) {
                    getView().setVisible(false, "submitandauti");
                }
                getView().setEnable(true, new String[]{"unsubmit"});
                lockComponse(false);
            } else {
                getView().setVisible(false, "save");
                getView().setVisible(false, "submit", "audit");
                getView().setEnable(false, "submit", "submitandauti", "unsubmit", "audit");
                lockComponse(false);
            }

        } else {
            getView().setVisible(false, "audit");
            getView().setEnable(true, "save", "submit", "submitandauti");
            getView().setVisible(true, "save", "submit", "submitandauti");
            if (subAndAutiFlag) {
                getView().setVisible(false, "submitandauti");
            }
            getView().setEnable(false, new String[]{"unsubmit"});
            lockComponse(true);
        }

    }

    /**
     * 锁定控件
     *
     * @param flag
     */
    public void lockComponse(boolean flag) {
        // The header fields and the attachment panel are enabled or disabled together.
        this.getView().setEnable(flag, "number", "bidproject", "bidmode", "cause", "attachmentpanelap");

        DynamicObject dataEntity = getView().getModel().getDataEntity(true);
        // When unlocking, number stays editable only if the matching code rule marks it
        // modifiable; when locking, the rule's setting is ignored.
        boolean exist = CodeRuleServiceHelper.isExist(this.getAppId() + "_projectcancel", dataEntity, null);
        if (flag && exist) {
            CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(this.getAppId() + "_projectcancel", dataEntity, null);
            if (codeRule != null) {
                Boolean isModifiable = codeRule.getIsModifiable();
                getView().setEnable(isModifiable, new String[]{"number"});
            }
        }

    }

    /**
     * Supplies the prefix for entity names such as bid_projectcancel and for the permission
     * checks; overriding it changes every one of those names.
     */
    public String getAppId() {
        return "bid";
    }

}
