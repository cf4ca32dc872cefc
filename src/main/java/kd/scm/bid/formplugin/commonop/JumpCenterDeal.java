/*
 * Replaces the standard detail view of the "bidproject" basedata field with a jump to the bid
 * center form. When the user asks for the field's detail, the default form is cancelled and the
 * referenced project is loaded. Bid-center view permission is then checked for the project's org.
 * Users without the admin role must also be a project member and hold operation permission on the
 * project's org or entrustment org. Only after these checks pass does the bid center form open in
 * edit mode in a new tab. The app prefix ("bid" or "rebm") comes from the view's entity id and
 * feeds the form ids, the admin role id and the permission entity names.
 */
package kd.scm.bid.formplugin.commonop;

import java.util.EventObject;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.bid.business.bidcenter.IBidCenterService;
import kd.scm.bid.business.bidcenter.impl.BidCenterServiceImpl;
import kd.scm.bid.common.constant.entity.bidcenter.BidCenterConstant;
import kd.scm.bid.formplugin.bill.util.PermissionUtils;

public class JumpCenterDeal extends AbstractBillPlugIn {

    /**
     * Looks up the current user's member record on a project for the non-admin check.
     */
    private IBidCenterService bidCenterService = new BidCenterServiceImpl();
    /**
     * Key of the project basedata field; it also serves as the lookup key in the BidCenterConstant
     * maps and as the "opKeyFromList" value passed to the bid center.
     */
    public static final String PROJECT_FLAG = "bidproject";

    @Override
    public void registerListener(EventObject e) {
        // Routes the field's view-detail event to showCentBill; the cast requires the "bidproject"
        // control to be a basedata edit.
        BasedataEdit basedataEdit = (BasedataEdit) getControl(PROJECT_FLAG);
        basedataEdit.addBeforeF7ViewDetailListener(this::showCentBill);
    }

    protected void showCentBill(BeforeF7ViewDetailEvent evt){

        // The default detail form is cancelled before any check, so every early return below
        // leaves only the error notification on screen.
        evt.setCancel(true);
        Object bidProjectId =  getView().getModel().getDataEntity(true).getDynamicObject(PROJECT_FLAG).getPkValue();
        RequestContext context = RequestContext.get();
        Long userId = context.getCurrUserId();
        // Loads the project from the app's project entity (for example "bid_project"); of the
        // listed fields, only org is read below.
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(
                this.getFormId(),
                "id,org,entrustmentorgunit,memberentity,memberentity.respbusiness,memberentity.user,memberentity.isdirector,billstatus,bidproject,supplierinvitation,biddocument,bidpublish,bidopen,bidanswerquestion,bidevaluation,bidbustalk,biddecision,bidopentype",
                new QFilter[]{
                        new QFilter("id", "=",  bidProjectId)
                });
        DynamicObject orgData = bidProject.getDynamicObject("org");
        long org = (long) orgData.getPkValue();
        // Checks permission item "QXX0001" against entity "bid_bidcenter"; checkPermission
        // rewrites that entity name to "rebm_bidcenter" when the app is rebm.
        boolean hasBidCenterPermission = this.checkPermission("QXX0001", org,this.getAppId(), "bid_bidcenter");
        if (!hasBidCenterPermission) {

            String tip = stepTipInfo("bid_bidcenter");
            this.getView().showErrorNotification(tip);
            return ;
        }
        // Holders of the app's admin role skip both the membership check and the
        // operation-permission check and go straight to showNewBid.
        Set<String> roles = PermissionServiceHelper.getRolesByUser(userId);
        boolean isAdmin = roles.contains(this.getBidAdminRoleID());
        if (!isAdmin) {
            // A null result means the user has no member record with code "01" on this project,
            // and the jump is refused.
            DynamicObject permissionMember = bidCenterService.getPermissionMember(userId, bidProjectId, "01");
            if (permissionMember == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前用户没有招标立项的业务经办权限，不允许查看。", "JumpCenterDeal_0", "scm-bid-formplugin", new Object[0]));
                return ;
            }

            // Both the permission code and the refusal tip are looked up in the constant maps
            // under "bidproject".
            String permisionCode = BidCenterConstant.OPKEY_PERMISIONCODE_MAP.get(PROJECT_FLAG);
            String formId = this.getFormId() ;
            // Reloads the project with only the fields that checkOpPermission reads.
            DynamicObject entity = BusinessDataServiceHelper.loadSingle(bidProjectId, formId, "id,org,entrustmentorgunit");
            boolean hasPermission = this.checkOpPermission(permisionCode, entity, formId);
            if (!hasPermission) {
                String tip = BidCenterConstant.OPKEY_PERMISIONTIP_MAP.get(PROJECT_FLAG);
                this.getView().showErrorNotification(tip);
                return ;
            }
        }
        showNewBid();
    }

    /**
     * Opens the app's bid center form (for example "bid_bidcenter") with the project id as both
     * the primary key and the "bidProjectId" parameter.
     */
    public void showNewBid(){

        BillShowParameter showParameter = new BillShowParameter();
        String formId = (new StringBuilder()).append(this.getAppId()).append("_").append("bidcenter").toString();
        Object primaryKeyValue = getView().getModel().getDataEntity(true).getDynamicObject(PROJECT_FLAG).getPkValue();
        showParameter.setFormId(formId);
        showParameter.setPkId(primaryKeyValue);
        showParameter.setCustomParam("opKeyFromList", PROJECT_FLAG);
        showParameter.setCustomParam("bidProjectId", primaryKeyValue);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * Grants access if either the project org or the entrustment org unit passes. For example, org
     * denied and entrustment unit granted gives true, while a missing entrustment unit leaves the
     * org result alone.
     */
    private boolean checkOpPermission(String permisionCode, DynamicObject entity, String formId) {
        String appId = this.getAppId();
        long orgId = (Long)((DynamicObject)entity.get("org")).getPkValue();
        boolean orgHasPermission = PermissionUtils.checkPermission(permisionCode, orgId, appId, formId);
        DynamicObject entrustmentorgunit = entity.getDynamicObject("entrustmentorgunit");
        if (entrustmentorgunit == null) {
            return orgHasPermission;
        } else {
            Long entrustmentorgunitId = (Long)entrustmentorgunit.getPkValue();
            boolean entrustmentorgHasPermission = PermissionUtils.checkPermission(permisionCode, entrustmentorgunitId, appId, formId);
            return orgHasPermission || entrustmentorgHasPermission;
        }
    }

    /**
     * Returns one fixed role id when the app is "bid" and the other fixed role id for any other
     * app value.
     */
    public String getBidAdminRoleID() {
        String appId = this.getAppId();
        if (appId.equals("bid")) {
            return "/FFXFSRKI73+";
        } else {
            return "/V6OAY0JH+8R";
        }
    }

    /**
     * Returns "bid_project" or "rebm_project", depending on getAppId.
     */
    public String getFormId() {
        return (new StringBuilder()).append(this.getAppId()).append("_").append("project").toString();
    }

    public String getAppId() {
        String entityId = getView().getEntityId();
        // Any entity id beginning with "rebm" maps to "rebm"; every other id maps to "bid".
        return  entityId.startsWith("rebm")? "rebm" : "bid";
    }


    /**
     * Looks up the permission item by number in perm_permitem and returns false without asking the
     * permission service when no item is found. Otherwise it checks the org dimension for the
     * current user and treats only a result of 1 as granted.
     */
    public boolean checkPermission(String number, Long orgId, String appId, String entityNum) {
        QFilter[] filter = new QFilter[]{new QFilter("number", "=", number)};
        DynamicObject permissionObj = BusinessDataServiceHelper.loadSingle("perm_permitem", "id,number", filter);
        int hasPermission = 0;
        if (permissionObj != null) {
            Long userId = Long.parseLong(RequestContext.get().getUserId());
            String permItemId = permissionObj.get("id").toString();
            // The permission service is asked about rebm entity names, so for the rebm app the bid
            // step name is translated first.
            if(appId.equals("rebm")){
                // 招投标点的接口，转化为招采点的
                entityNum = replaceBeforeTip(entityNum);
            }
            hasPermission = PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId, appId, entityNum, permItemId);
        }
        return hasPermission == 1;
    }

    /**
     * Maps each of the ten "bid_" step entity names to its "rebm_" counterpart; any other input
     * returns null.
     */
    public String replaceBeforeTip(String step){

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
     * Fills the step's localized display name into the localized "no view permission" message.
     */
    private  String stepTipInfo(String step) {
        return String.format(ResManager.loadKDString("当前用户没有%s的查看权限，不允许查看。", "JumpCenterDeal_1", "scm-bid-formplugin", new Object[0]), stepName(step));
    }

    /**
     * Returns the localized display name for the same ten step keys that replaceBeforeTip handles,
     * and null for any other key; this class only passes "bid_bidcenter".
     */
    private String stepName(String step) {
        String name = null;
        if ("bid_project".equals(step)) {
            name = ResManager.loadKDString("招标立项", "JumpCenterDeal_3", "scm-bid-formplugin", new Object[0]);
        } else if ("bid_supplierinvitation".equals(step)) {
            name = ResManager.loadKDString("供方入围", "JumpCenterDeal_4", "scm-bid-formplugin", new Object[0]);
        } else if ("bid_biddocument_edit".equals(step)) {
            name = ResManager.loadKDString("标书编制", "JumpCenterDeal_5", "scm-bid-formplugin", new Object[0]);
        } else if ("bid_bidpublish".equals(step)) {
            name = ResManager.loadKDString("发标", "JumpCenterDeal_6", "scm-bid-formplugin", new Object[0]);
        } else if ("bid_answerquestion_reco".equals(step)) {
            name = ResManager.loadKDString("答疑", "JumpCenterDeal_7", "scm-bid-formplugin", new Object[0]);
        } else if ("bid_bidopen".equals(step)) {
            name = ResManager.loadKDString("开标", "JumpCenterDeal_8", "scm-bid-formplugin", new Object[0]);
        } else if ("bid_bidevaluation".equals(step)) {
            name = ResManager.loadKDString("评标", "JumpCenterDeal_9", "scm-bid-formplugin", new Object[0]);
        } else if ("bid_bustalk".equals(step)) {
            name = ResManager.loadKDString("商务谈判", "JumpCenterDeal_10", "scm-bid-formplugin", new Object[0]);
        } else if ("bid_decision".equals(step)) {
            name = ResManager.loadKDString("定标", "JumpCenterDeal_11", "scm-bid-formplugin", new Object[0]);
        } else if ("bid_bidcenter".equals(step)) {
            name = ResManager.loadKDString("招标中心", "JumpCenterDeal_12", "scm-bid-formplugin", new Object[0]);
        }
        return name;
    }

}
