/*
 * Runs permission checks before a bid project or one of its steps is opened, and builds the
 * localized messages shown when a check fails. checkProjectPermission loads the project form named
 * from the app id and requires the bid-center permission on the project's org through
 * checkPermission. For users without the app's admin role, it also requires a handling-member
 * record from the bid center service and an operation permission through checkOpPermission. The
 * result is either the literal string "true" or the message text to show, so success can only be
 * recognised by that exact string. For the "rebm" app, checkPermission maps entity numbers from
 * the bid_ prefix to rebm_ before asking the platform.
 */
package kd.scm.bid.formplugin.util;

import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.bid.business.bidcenter.IBidCenterService;
import kd.scm.bid.business.bidcenter.impl.BidCenterServiceImpl;
import kd.scm.bid.common.constant.entity.bidcenter.BidCenterConstant;
import kd.scm.bid.formplugin.bill.util.PermissionUtils;

public class BidCenterCommonUtil {

    /**
     * Service instance created with each util object; it is used only to look up the user's
     * handling-member record.
     */
    private IBidCenterService bidCenterService = new BidCenterServiceImpl();

    /**
     * 检查 项目权限，组织权限、标项业务经办权限
     */
    public String checkProjectPermission(Object id, String appId, Long userId) {
        // 加载立项单据
        String openFormId = appId + "_project";
        // The form id is the app id plus "_project", so "bid" gives "bid_project". The same id is
        // passed on to checkOpPermission.
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(id, openFormId);
        // A null result means no project exists under this id, so the deleted-data message is
        // returned before any org lookup.
        if (bidProject == null) {
            return ResManager.loadKDString("该数据在已被删除，请联系管理员查看数据！", "BidDetailQueryExtEdit_0", "scm-bid-formplugin");
        }

        // 组织
        DynamicObject orgData = bidProject.getDynamicObject("org");
        // The org primary key is unboxed as a long and used as the org dimension in the bid-center
        // check.
        long org = (long) orgData.getPkValue();
        // This check runs for every user, admins included, against the bid_bidcenter entity, which
        // checkPermission maps to rebm_bidcenter for the rebm app.
        boolean hasBidCenterPermission = checkPermission("QXX0001", org, appId, "bid_bidcenter");
        if (!hasBidCenterPermission) {
            String tip = stepTipInfo("bid_bidcenter");
            return tip;
        }

        // 检查当前用户是否是 招投标管理员
        Set<String> roles = PermissionServiceHelper.getRolesByUser(userId);
        // Any app id other than "rebm" uses the first fixed role id, and "rebm" swaps in the
        // second. Holding that role skips the member and operation checks below.
        String bidAdminRoleId = "/FFXFSRKI73+";
        if ("rebm".equals(appId)) {
            bidAdminRoleId = "/V6OAY0JH+8R";
        }
        boolean isAdmin = roles.contains(bidAdminRoleId);
        if (!isAdmin) {
            // 如果不是管理员，则检查业务经办成员权限
            DynamicObject permissionMember = bidCenterService.getPermissionMember(userId, id, "01");
            if (permissionMember == null) {
                return ResManager.loadKDString("当前用户没有招标立项的业务经办权限，不允许查看。", "JumpCenterDeal_0",
                        "scm-bid-formplugin");
            }

            // The permission item code and the denial tip are both read from constant maps under
            // the key "bidproject".
            String permisionCode = BidCenterConstant.OPKEY_PERMISIONCODE_MAP.get("bidproject");
            // Passes if either the project's org or its entrustment org unit grants the item.
            boolean hasPermission = checkOpPermission(permisionCode, bidProject, openFormId, appId);
            if (!hasPermission) {
                String tip = BidCenterConstant.OPKEY_PERMISIONTIP_MAP.get("bidproject");
                return tip;
            }
        }

        // Success is reported as the string "true", not as null or an empty string.
        return "true";
    }

    /**
     * 检查业务经办权限， permisionCode 权限编码
     */
    public boolean checkOpPermission(String permisionCode, DynamicObject entity, String formId, String appId) {
        // 检查 立项组织的权限
        long orgId = (long) entity.getDynamicObject("org").getPkValue();
        // The project org is always checked, and its result alone decides when no entrustment org
        // unit is set.
        boolean orgHasPermission = PermissionUtils.checkPermission(permisionCode, orgId, appId, formId);

        DynamicObject entrustmentorgunit = entity.getDynamicObject("entrustmentorgunit");
        if (entrustmentorgunit == null) {
            return orgHasPermission;
        }

        // 检查 委托组织的权限
        Long entrustmentorgunitId = (Long) entrustmentorgunit.getPkValue();
        boolean entrustmentorgHasPermission = PermissionUtils.checkPermission(permisionCode, entrustmentorgunitId, appId,
                formId);
        return orgHasPermission || entrustmentorgHasPermission;
    }


    /**
     * 检查组织权限
     *
     * @param number ， 权限项编号
     * @param orgId  ，组织Id
     * @param appId  ，权限应用标识例如"bid"
     * @param entityNum  ， 权限业务对象编号
     */
    public boolean checkPermission(String number, Long orgId, String appId, String entityNum) {

        // Resolves the permission item number to its id through perm_permitem. If no item has that
        // number, hasPermission stays 0 and the method returns false without asking the permission
        // service.
        QFilter[] filter ={new QFilter("number", "=", number)};
        DynamicObject permissionObj = BusinessDataServiceHelper.loadSingle("perm_permitem","id,number",filter);
        int hasPermission = 0;
        if (permissionObj != null) {
            // The user comes from the current request context, not from a parameter, so this
            // always checks the logged-in user.
            Long userId = Long.parseLong(RequestContext.get().getUserId());
            String permItemId = permissionObj.get("id").toString();

            // For rebm, the bid_ entity number is replaced by its rebm_ counterpart; an entity
            // number outside the mapped list becomes null.
            if(appId.equals("rebm")){
                entityNum = replaceBeforeTip( entityNum);
            }
            hasPermission = PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId, appId, entityNum, permItemId) ;
        }
        // The permission service reports an int, and only 1 counts as granted.
        return hasPermission==1;

    }


    /**
     * 替换前缀 bid_->rebm_
     */
    public String replaceBeforeTip(String step) {
        // Covers ten fixed step entity numbers. Any other input, including one that already starts
        // with rebm_, yields null.
        String name = null;
        if ("bid_project".equals(step)) {
            name = "rebm_project";
        } else if ("bid_supplierinvitation".equals(step)) {
            name = "rebm_supplierinvitation";
        } else if ("bid_biddocument_edit".equals(step)) {
            name = "rebm_biddocument_edit";
        } else if ("bid_bidpublish".equals(step)) {
            name = "rebm_bidpublish";
        } else if ("bid_answerquestion_reco".equals(step)) {
            name = "rebm_answerquestion_reco";
        } else if ("bid_bidopen".equals(step)) {
            name = "rebm_bidopen";
        } else if ("bid_bidevaluation".equals(step)) {
            name = "rebm_bidevaluation";
        } else if ("bid_bustalk".equals(step)) {
            name = "rebm_bustalk";
        } else if ("bid_decision".equals(step)) {
            name = "rebm_decision";
        } else if ("bid_bidcenter".equals(step)) {
            name = "rebm_bidcenter";
        }
        return name;
    }

    /**
     * 提示信息
     */
    public String stepTipInfo(String step) {
        // Every known step uses the same view-denied template, with the step's localized name from
        // stepName inserted through String.format. An unknown step returns null.
        String tip = null;
        if ("bid_project".equals(step)) {
            tip = String.format(ResManager.loadKDString("当前用户没有%s的查看权限，不允许查看。", "JumpCenterDeal_1", "scm-bid-formplugin"),
                    stepName(step));
        } else if ("bid_supplierinvitation".equals(step)) {
            tip = String.format(ResManager.loadKDString("当前用户没有%s的查看权限，不允许查看。", "JumpCenterDeal_1", "scm-bid-formplugin"),
                    stepName(step));
        } else if ("bid_biddocument_edit".equals(step)) {
            tip = String.format(ResManager.loadKDString("当前用户没有%s的查看权限，不允许查看。", "JumpCenterDeal_1", "scm-bid-formplugin"),
                    stepName(step));
        } else if ("bid_bidpublish".equals(step)) {
            tip = String.format(ResManager.loadKDString("当前用户没有%s的查看权限，不允许查看。", "JumpCenterDeal_1", "scm-bid-formplugin"),
                    stepName(step));
        } else if ("bid_answerquestion_reco".equals(step)) {
            tip = String.format(ResManager.loadKDString("当前用户没有%s的查看权限，不允许查看。", "JumpCenterDeal_1", "scm-bid-formplugin"),
                    stepName(step));
        } else if ("bid_bidopen".equals(step)) {
            tip = String.format(ResManager.loadKDString("当前用户没有%s的查看权限，不允许查看。", "JumpCenterDeal_1", "scm-bid-formplugin"),
                    stepName(step));
        } else if ("bid_bidevaluation".equals(step)) {
            tip = String.format(ResManager.loadKDString("当前用户没有%s的查看权限，不允许查看。", "JumpCenterDeal_1", "scm-bid-formplugin"),
                    stepName(step));
        } else if ("bid_bustalk".equals(step)) {
            tip = String.format(ResManager.loadKDString("当前用户没有%s的查看权限，不允许查看。", "JumpCenterDeal_1", "scm-bid-formplugin"),
                    stepName(step));
        } else if ("bid_decision".equals(step)) {
            tip = String.format(ResManager.loadKDString("当前用户没有%s的查看权限，不允许查看。", "JumpCenterDeal_1", "scm-bid-formplugin"),
                    stepName(step));
        } else if ("bid_bidcenter".equals(step)) {
            tip = String.format(ResManager.loadKDString("当前用户没有%s的查看权限，不允许查看。", "JumpCenterDeal_1", "scm-bid-formplugin"),
                    stepName(step));
        }
        return tip;
    }

    /**
     * 步骤名称
     */
    public String stepName(String step) {
        // Maps the same ten step entity numbers to localized display names from resource keys
        // JumpCenterDeal_3 to JumpCenterDeal_12; an unknown step gives null.
        String name = null;
        if ("bid_project".equals(step)) {
            name = ResManager.loadKDString("招标立项", "JumpCenterDeal_3", "scm-bid-formplugin");
        } else if ("bid_supplierinvitation".equals(step)) {
            name = ResManager.loadKDString("供方入围", "JumpCenterDeal_4", "scm-bid-formplugin");
        } else if ("bid_biddocument_edit".equals(step)) {
            name = ResManager.loadKDString("标书编制", "JumpCenterDeal_5", "scm-bid-formplugin");
        } else if ("bid_bidpublish".equals(step)) {
            name = ResManager.loadKDString("发标", "JumpCenterDeal_6", "scm-bid-formplugin");
        } else if ("bid_answerquestion_reco".equals(step)) {
            name = ResManager.loadKDString("答疑", "JumpCenterDeal_7", "scm-bid-formplugin");
        } else if ("bid_bidopen".equals(step)) {
            name = ResManager.loadKDString("开标", "JumpCenterDeal_8", "scm-bid-formplugin");
        } else if ("bid_bidevaluation".equals(step)) {
            name = ResManager.loadKDString("评标", "JumpCenterDeal_9", "scm-bid-formplugin");
        } else if ("bid_bustalk".equals(step)) {
            name = ResManager.loadKDString("商务谈判", "JumpCenterDeal_10", "scm-bid-formplugin");
        } else if ("bid_decision".equals(step)) {
            name = ResManager.loadKDString("定标", "JumpCenterDeal_11", "scm-bid-formplugin");
        } else if ("bid_bidcenter".equals(step)) {
            name = ResManager.loadKDString("招标中心", "JumpCenterDeal_12", "scm-bid-formplugin");
        }
        return name;
    }
}
