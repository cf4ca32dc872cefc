/*
 * Drives the list of bid project cancellation bills. When a bidproject parameter is given, it
 * narrows the list to that project. For save, submit, audit and submit-and-audit, it reloads the
 * first selected bill and checks permission, cause, the workflow and draft state (for
 * submit-and-audit), audited status and number, cancelling on failure. With nothing selected it
 * cancels and asks for a row, and after any operation the view is refreshed.
 */
package kd.scm.bid.formplugin.bill.cancel;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.util.PermissionUtil;
import kd.scm.bid.common.util.ReWfUtil;

/**
 * kd.scm.bid.formplugin.bill.cancel<br>
 * <p>
 * description:招投标标段废标维护
 * </p>
 */
public class BidProjectCancelList extends AbstractListPlugin {
    /**
     * Only these keys are validated in beforeDoOperation; all other keys, delete among them, run
     * without these checks.
     */
    public static final Set<String> ENABLE_OP = new HashSet<>(16);

    static {
        ENABLE_OP.add("save");
        ENABLE_OP.add("submit");
        ENABLE_OP.add("audit");
        ENABLE_OP.add("submitandauti");
    }

    /**
     * 过滤bidProjectId
     *
     * @param e
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        Object bidProjectParam = this.getView().getFormShowParameter().getCustomParam("bidproject");
        String bidProjectId = bidProjectParam == null ? null : bidProjectParam.toString();
        List<QFilter> qFilters = e.getQFilters();

        // A missing or blank parameter leaves the list unfiltered; otherwise the id must parse as
        // a long or parseLong throws.
        if (StringUtils.isBlank(bidProjectId)) {
            return;
        }
        // The id is also kept in the page cache under bidProjectId alongside the filter.
        qFilters.add(new QFilter("bidproject", "=", Long.parseLong(bidProjectId)));
        this.getView().getPageCache().put("bidProjectId", bidProjectId);

    }

    /**
     * 校验权限和作废原因
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        if (!ENABLE_OP.contains(operateKey)) {
            return;
        }

        // Only the first selected row is checked even when several are selected. It is reloaded
        // from storage, so the checks use saved values rather than list columns.
        ListSelectedRowCollection currentSelectedRowInfo = args.getListSelectedData();
        if (currentSelectedRowInfo != null && currentSelectedRowInfo.size() > 0) {
            Object primaryKeyValue = currentSelectedRowInfo.get(0).getPrimaryKeyValue();
            DynamicObject cancelDyn = BusinessDataServiceHelper.loadSingle(primaryKeyValue, this.getAppId() + "_" + "projectcancel");
            String checkP = this.checkPermisstion(operateKey, cancelDyn);
            if (!StringUtils.isBlank(checkP)) {
                this.getView().showTipNotification(checkP);
                args.setCancel(true);
                return;
            }

            // Unlike in the form plugin, save also needs a cause here, because save is one of the
            // validated keys.
            String cause = cancelDyn.getString("cause");
            if (StringUtils.isBlank(cause)) {
                this.getView().showTipNotification(ResManager.loadKDString("作废原因不能为空，请填写！",
                        "BidProjectCancelList_4", "scm-bid-formplugin"));
                args.setCancel(true);
                return;
            }

            if (StringUtils.equals(operateKey, "submitandauti")) {//提交并审核
                boolean flag = ReWfUtil.hasEableProcess(getAppId() + "_" + "projectcancel");
                if (flag) {
                    getView().showTipNotification(ResManager.loadKDString("已经启动审批流，无法操作提交并审核！",
                            "BidProjectCancelList_9", "scm-bid-formplugin"));
                    args.setCancel(true);
                    return;
                }
                String billstatus = cancelDyn.getString("billstatus");
                if (!"A".equals(billstatus)) {
                    getView().showTipNotification(
                            ResManager.loadKDString("非暂存状态，不能进行提交并审核！",
                                    "BidProjectCancelList_9", "scm-bid-formplugin"));
                    args.setCancel(true);
                    return;
                }
            }
            String billstatus = cancelDyn.getString("billstatus");
            // Status C is the audited state and blocks all four keys. This branch cancels without
            // returning, so the number check below still runs and can show its own tip.
            if (billstatus.equals("C")) {
                this.getView().showTipNotification(ResManager.loadKDString("处于审核状态，不允许操作！",
                        "BidProjectCancelList_2", "scm-bid-formplugin"));
                args.setCancel(true);
            }
            String number = cancelDyn.getString("number");
            if (StringUtils.isBlank(number)) {
                this.getView().showTipNotification(ResManager.loadKDString("作废编码不能为空，请填写！",
                        "BidProjectCancelList_3", "scm-bid-formplugin"));
                args.setCancel(true);
                return;
            }

        } else {
            // No selection cancels any of the four validated operations.
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。",
                    "BidProjectCancelList_0", "scm-bid-formplugin"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Redraws the list after every operation so status and number changes show immediately.
        this.getView().updateView();
    }

    /**
     * Same mapping as the form plugin minus save: submit, delete, audit and submitandauti are
     * checked in the loaded bill's org, returning a denial message or "". The org must be set on
     * that bill.
     */
    public String checkPermisstion(String opkey, DynamicObject cancelDyn) {
        String appId = this.getAppId();
        Long orgId = (Long) cancelDyn.getDynamicObject("org").getPkValue();


        String entityName = "";
        if ("submit".equals(opkey)) {
            boolean haspermission = PermissionUtil.checkPermission("QXX0009", orgId, appId, entityName);
            if (!haspermission) {
                return ResManager.loadKDString("该用户没有提交的权限，请联系管理员！", "BidProjectCancelList_5", "scm-bid-formplugin");
            }
        }
        if ("delete".equals(opkey)) {
            boolean haspermission = PermissionUtil.checkPermission("QXX0004", orgId, appId, entityName);
            if (!haspermission) {
                return ResManager.loadKDString("该用户没有删除的权限，请联系管理员！", "BidProjectCancelList_6", "scm-bid-formplugin");
            }
        }

        if ("audit".equals(opkey)) {
            boolean haspermission = PermissionUtil.checkPermission("QXX0006", orgId, appId, entityName);
            if (!haspermission) {
                return ResManager.loadKDString("该用户没有审核的权限，请联系管理员！", "BidProjectCancelList_7", "scm-bid-formplugin");
            }
        }

        if ("submitandauti".equals(opkey)) {
            boolean haspermission = PermissionUtil.checkPermission("CANEEL-OP", orgId, appId, entityName);
            if (!haspermission) {
                return ResManager.loadKDString("该用户没有提交并审核的权限，请联系管理员！", "BidProjectCancelList_8", "scm-bid-formplugin");
            }
        }

        return "";
    }

    /**
     * Supplies the "bid" prefix for the cancellation entity name and the permission checks.
     */
    public String getAppId() {
        return "bid";
    }

}
