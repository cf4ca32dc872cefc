/*
 * Guards operations on the negotiation invitation list and follows them up. setFilter limits the
 * list to one business talk when a bustalkid parameter is passed. beforeDoOperation loads the
 * first selected bill and cancels the operation with a notification at the first failed check: bid
 * status, operation permission, active workflow, offer deadline, bid-opening records, or
 * invitation and bid-publish records. afterDoOperation resets publishstatus after a submitandaudit
 * that ends in status C and refreshes the list. Entity names are built from getAppId, which
 * returns the third segment of the package name.
 */
package kd.scm.bid.formplugin.bill;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.formplugin.bill.util.PermissionUtils;

public class NegotiateInviteListUI extends AbstractListPlugin {

    /**
     * Operation keys that beforeDoOperation refuses while the selected bill's status is "X"; keys
     * not listed here pass that check.
     */
    public static final Set<String> REJECT_OP = new HashSet<>();

    static {
        REJECT_OP.add("delete");
        REJECT_OP.add("submit");
        REJECT_OP.add("unsubmit");
        REJECT_OP.add("submitandaudit");
        REJECT_OP.add("audit");
        REJECT_OP.add("unaudit");
        REJECT_OP.add("namehistory");
        REJECT_OP.add("namehistoryview");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 商务洽谈会带过来的过滤
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object bustalkParam = parameter.getCustomParam("bustalkid");
        // A null or blank parameter adds no filter; a non-numeric value makes Long.valueOf throw
        // NumberFormatException.
        String bustalkid = bustalkParam == null ? null : bustalkParam.toString();
        if(StringUtils.isNotBlank(bustalkid)) {
            List<QFilter> qFilters = e.getQFilters();
            qFilters.add(new QFilter("bustalkid", "=", Long.valueOf(bustalkid)));

        }

    }

    /**
     * @param formId 当前操作单据标识
     * @return true-存在激活状态的与当前单据关联的工作流
     */
    protected boolean getWorkflowProcess(String formId) {
        // Finds published, not discarded workflow models bound to formId, then checks whether any
        // enabled process definition for the same bill shares one of their keys; with no models
        // the method returns false without running the second query.
        QFilter designProFilter = new QFilter("entrabill", "=", formId).and("publish", "=", true).and("discard", "=", false);
        List<String> processNumList = new ArrayList(10);
        DynamicObject[] designObjs = BusinessDataServiceHelper.load("wf_model","key,name,description,orgunitid,entrabill,categoryid,version,operation,type,creatorid,modifierid,createdate,parentprocid,modifydate,entrabillid,pngid,deploymentid,bpmnxmlid,graphid,publish,discard,applicationid,businessid",designProFilter.toArray());
        if (null != designObjs && designObjs.length > 0) {
            for (DynamicObject designObj : designObjs) {
                processNumList.add(String.valueOf(designObj.get("key")));
            }
            QFilter proManagementFilter = new QFilter("entrabill", "=", formId).and("enable", "=", "enable").and("key","in",processNumList);
            // The result is a map of definitions, and a non-empty map means at least one enabled
            // definition matched.
            Map<Object, DynamicObject> proMagObjMap = BusinessDataServiceHelper.loadFromCache("wf_processdefinition","key,category,graphname,enable,engineversion,entrabill,entrabillid,orgunitid,publishname,creatorid,createdate,modifierid,modifydate,name,description,categoryname,operation,version,graphicaldefined,type,versiondesc,businessid,pname,entrabillname,startcondition,orgunitname,pdescription,deploymentid,resourceid,parentprocid,modelid,categoryid,versionstate,template,applicationid",proManagementFilter.toArray());
            return null != proMagObjMap && !proMagObjMap.isEmpty();
        }
        return false;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        //校验单据状态
        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        // 应用编码
        String appId = this.getAppId();
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        DynamicObject negotiateInvite = null;
        // Only the first selected row is checked, even when several are selected; with no
        // selection every check below is skipped and the operation proceeds.
        if (listSelectedData.size() > 0) {
            Object id = listSelectedData.get(0).getPrimaryKeyValue();
            negotiateInvite = BusinessDataServiceHelper.loadSingle(id, appId + "_negotiate_invite");
        }

        if (negotiateInvite != null) {
            String status = negotiateInvite.getString("status");
            // The checks run in order and each failure cancels and returns, so the user sees only
            // the first problem.
            if (StringUtils.equals("X", status) && REJECT_OP.contains(key)) {
                this.getView().showTipNotification(ResManager.loadKDString("状态处于流标，不允许进行此操作！", "NegotiateInviteEditUI_5", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // 采购组织ID
            DynamicObject org = negotiateInvite.getDynamicObject("org");
            // The bill's org must be set, and its pk is cast to Long for the permission lookups.
            Long orgId = (Long) org.getPkValue();
            //检查操作权限分配
            if (StringUtils.equals("submitandaudit", key)) {
                // Each guarded key checks its own permission item against the bill's org and app:
                // submitandaudit uses SWTP006, publish SWTP004, unpublish SWTP005.
                boolean hasPermission = PermissionUtils.checkPermission("SWTP006", orgId, appId, appId + "_negotiate_invite");
                if (!hasPermission) {
                    this.getView().showErrorNotification(ResManager.loadKDString("很抱歉！您没有[商务谈判邀约函]的操作[提交并审核]的功能权限，可能是没有赋予当前组织的操作[提交并审核]权限，请联系管理员",
                            "NegotiateInviteEditUI_5", "scm-bid-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                //判断是否存在激活的工作流
                boolean workflowProcess = getWorkflowProcess(appId + "_negotiate_invite");
                if (workflowProcess) {
                    // Unlike the other checks this throws KDBizException instead of cancelling, so
                    // the operation aborts with an error after the permission check has passed.
                    throw new KDBizException(ResManager.loadKDString("当前单据已启用工作流，不允许提交并审核。", "NegotiateInviteEditUI_16", "scm-bid-formplugin", new Object[0]));
                }
            }
            if (StringUtils.equals("publish", key)) {
                boolean hasPermission = PermissionUtils.checkPermission("SWTP004", orgId, appId, appId + "_negotiate_invite");
                if (!hasPermission) {
                    this.getView().showErrorNotification(ResManager.loadKDString("很抱歉！您没有[商务谈判邀约函]的操作[发布]的功能权限，可能是没有赋予当前组织的操作[发布]权限，请联系管理员",
                            "NegotiateInviteEditUI_6", "scm-bid-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            if (StringUtils.equals("unpublish", key)) {
                boolean hasPermission = PermissionUtils.checkPermission("SWTP005", orgId, appId, appId + "_negotiate_invite");
                if (!hasPermission) {
                    this.getView().showErrorNotification(ResManager.loadKDString("很抱歉！您没有[商务谈判邀约函]的操作[撤销发布]的功能权限，可能是没有赋予当前组织的操作[撤销发布]权限，请联系管理员",
                            "NegotiateInviteEditUI_7", "scm-bid-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            if (StringUtils.equals(key, "save") || StringUtils.equals(key, "submit") || "submitandaudit".equals(key)) {
                Date offerstoptime = negotiateInvite.getDate("offerstoptime");
                if (offerstoptime == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("报价截止时间不能为空", "NegotiateInviteListUI_0", "scm-bid-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // The deadline must lie strictly in the future: a deadline equal to the current
                // server time gives 0 and is rejected, as is any earlier one.
                long time = offerstoptime.getTime() - new Date().getTime();
                if (time <= 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("报价截止时间不能晚于服务器时间", "NegotiateInviteListUI_1", "scm-bid-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                boolean exists = QueryServiceHelper.exists(appId + "_bidopen", new QFilter[]{new QFilter("bidproject", "=", negotiateInvite.getDynamicObject("bidproject").getPkValue()), new QFilter("billstatus", "in", new String[]{"D", "A", "B", "I", "C"})});
                if (exists) {
                    this.getView().showTipNotification(ResManager.loadKDString("存在未开标的开标单，请完成后再进行操作。", "NegotiateInviteEditUI_18", "scm-bid-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            if (StringUtils.equals(key, "publish") || StringUtils.equals(key, "submit") || StringUtils.equals(key, "audit") || StringUtils.equals("submitandaudit", key)) {
                DynamicObject bidproject = negotiateInvite.getDynamicObject("bidproject");
                DynamicObject[] loadInvitation = BusinessDataServiceHelper.load(appId + "_supplierinvitation", "id", new QFilter[]{new QFilter("bidproject", "=", (Long) bidproject.getPkValue()), new QFilter("billstatus", "not in", new String[]{"X", "XX"})});
                // This block applies only when exactly two matching invitation records exist; one,
                // three or more pass this check.
                if (loadInvitation.length == 2) {
                    this.getView().showTipNotification(ResManager.loadKDString("存在未审核的增补入围单，不允许处理商务谈判业务。", "NegotiateInviteListUI_21", "scm-bid-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                DynamicObject[] loadBidpublish = BusinessDataServiceHelper.load(appId + "_bidpublish", "id", new QFilter[]{new QFilter("bidproject", "=", (Long) bidproject.getPkValue()), new QFilter("billstatus", "not in", new String[]{"X"})});
                // The same count rule applies to bid-publish bills not in status X: exactly two
                // blocks the operation, and any other count passes.
                if (loadBidpublish.length == 2) {
                    this.getView().showTipNotification(ResManager.loadKDString("存在修订中状态的发标单，请先处理完成后，再进行后续业务操作。", "NegotiateInviteListUI_22", "scm-bid-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        // The selection is read from the list view, not from the operation arguments.
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        DynamicObject negotiateInvite = null;
        // Delete skips the load, so only the refresh below runs for it.
        if (!StringUtils.equals(key, "delete")) {
            if (rows.size() > 0) {
                long id = (Long) rows.get(0).getPrimaryKeyValue();
                // The entity name here is fixed as bid_negotiate_invite rather than built from
                // getAppId, so it matches beforeDoOperation only while the app code is bid.
                negotiateInvite = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), "bid_negotiate_invite");
            }
        }
        if (negotiateInvite != null) {
            String status = negotiateInvite.getString("status");
            // When submitandaudit leaves the bill in status C, publishstatus is reset to "0" and
            // saved straight away.
            if (StringUtils.equals(key, "submitandaudit") && StringUtils.equals(status, "C")) {
                negotiateInvite.set("publishstatus", "0");
                SaveServiceHelper.save(new DynamicObject[]{negotiateInvite});
            }
        }
        // Only these six keys refresh the list; save and submit leave it as it is.
        if (StringUtils.equals(key, "publish") || StringUtils.equals(key, "unpublish") || StringUtils.equals(key, "delete") || StringUtils.equals(key, "audit") || StringUtils.equals(key, "unaudit") || StringUtils.equals(key, "submitandaudit")) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 取包名的第三段作为应用编码
     */
    public String getAppId() {
        // Uses the runtime class, so a subclass in another package gets that package's third
        // segment. For kd.scm.bid.formplugin.bill this yields "bid", giving entity names such as
        // bid_negotiate_invite. A package with fewer than three segments throws
        // ArrayIndexOutOfBoundsException.
        String appName = this.getClass().getPackage().getName().split("\\.")[2];
        return appName;
    }

}
