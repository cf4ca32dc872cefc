/*
 * Acts as the list-page plugin for bid projects (立项): it checks toolbar and menu operations,
 * filters which projects a user sees, and opens related forms for announcements, invitations,
 * adjustments and voiding. Most operations follow the same path. beforeDoOperation checks the
 * selection, permissions and project state and cancels the operation with a tip when a rule fails.
 * For successful announcement and record operations, afterDoOperation then opens the target form.
 * Voiding and duplicate-material submits go through a confirm dialog, and confirmCallBack picks
 * them up again by callback id. setFilter and the custom list data provider shape what rows are
 * listed and keep the purprojectset summary column current.
 */
package kd.scm.bid.formplugin.bill;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.BizLog;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.bid.business.bill.IBidAnnocumentService;
import kd.scm.bid.business.bill.IBidDecisionService;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.bill.IQuestionClarifyService;
import kd.scm.bid.business.bill.serviceImpl.BidAnnocumentServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidDecisionServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.QuestionClarifyServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.constant.entity.DefaultOrgReg;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BidTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.util.DefaultOrgUtil;
import kd.scm.bid.formplugin.bill.helper.OrgUnitHelper;
import kd.scm.bid.formplugin.bill.helper.SystemParamHelper;
import kd.scm.bid.formplugin.bill.helper.BidModeHelper;
import kd.scm.bid.formplugin.bill.helper.PermissionHepler;
import kd.scm.bid.formplugin.bill.util.PermissionUtils;
import kd.scm.bid.formplugin.util.BidTransferUtil;

/**
 * Each plugin instance creates its own project and announcement services in the constructor. The
 * clarification service is static and shared by every instance.
 */
public class BidProjectListUI extends AbstractListPlugin {

    private static final String ITEM_ADJUSTPROMSG = "adjustpromsg";
    private static final String OPEN_BIDDING = "Open bidding";
    /**
     * Used only in setFilter, to get the project ids a non-admin user may see.
     */
    private IBidProjectService projectService ;
    /**
     * Reads announcement status and ids for a project, and deletes a project's announcements after
     * a successful unaudit.
     */
    private IBidAnnocumentService annocumentService;
    private static final String KEY_CURRENTSTEP = "currentstep";

    private static final IQuestionClarifyService questionClarifyService = new QuestionClarifyServiceImpl();
    private static final String FIELD_ENABLE_MULTI_SECTION = "enablemultisection";
    /**
     * setFilter compares this role id against the current user's roles. Users who hold it skip the
     * per-project visibility filter.
     */
    public String getBidAdminRoleID(){
        return "/FFXFSRKI73+";
    }

    public BidProjectListUI(){
        projectService = new BidProjectServiceImpl();
        annocumentService = new BidAnnocumentServiceImpl();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only this one toolbar item is registered here, so it is the only item that reaches
        // itemClick.
        this.addItemClickListeners(new String[]{ITEM_ADJUSTPROMSG});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        if (StringUtils.equals(ITEM_ADJUSTPROMSG, evt.getItemKey())) {
            // Uses the focused row, not the multi-selection, so only one project's adjustment form
            // is opened even when several rows are ticked.
            ListSelectedRow sr = ((IListView) this.getView()).getCurrentSelectedRowInfo();
            if (sr == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择对应的行。","BidProjectListUI_8", "scm-bid-formplugin", new Object[0]));
                return;
            }
            BillShowParameter showParameter = new BillShowParameter();
            // getOpenFormId maps this key to bid_adjustpromsg, and the form is opened in edit mode
            // on the selected project's primary key.
            showParameter.setFormId(this.getOpenFormId(ITEM_ADJUSTPROMSG));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setPkId(sr.getPrimaryKeyValue());
            this.getView().showForm(showParameter);
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        String announcement_id = "bid_announcement";
        if ("rebm".equals(this.getView().getFormShowParameter().getServiceAppId())) {
            announcement_id = "rebm_announcement";
        }
        String appId = this.getView().getFormShowParameter().getServiceAppId();
        // appId, formId and the resolved default org are computed once and shared by every
        // operation branch below. orgId is null when no default purchasing org can be resolved.
        String formId = FormTypeConstants.getFormConstant("project", this.getClass());
        DefaultOrgReg defaultOrgReg = new DefaultOrgReg(appId, "02", formId, getControlFilters(), "org.id");
        Long orgId = DefaultOrgUtil.getListUIDefaultOrg(defaultOrgReg);
        // The org check comes before the permission check, so checkPermission is never called with
        // a null org for a new project.
        if(StringUtils.equals(operateKey, "new")){

            if(orgId == null){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择一个采购组织。","BidProjectListUI_1", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            // Permission item QXX0002 is checked against the resolved default org, not against any
            // selected row's org.
            boolean hasNewPermission = PermissionUtils.checkPermission("QXX0002", orgId, appId, formId);
            if (!hasNewPermission) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前用户没有招标立项的新增权限。","BidProjectListUI_2", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                //不允许新增
                return;
            }
        }
        if(StringUtils.equals(operateKey, "delete")) {
            // Deleting requires permission item QXX0004 on the same default org.
            boolean hasNewPermission = PermissionUtils.checkPermission("QXX0004", orgId, appId, formId);
            if (!hasNewPermission) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前用户没有招标立项的删除权限。","BidProjectListUI_3", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
        if(StringUtils.equals(operateKey, "delete")) {
            boolean hasNewPermission = PermissionUtils.checkPermission("QXX0001", orgId, appId, formId);
            if (!hasNewPermission) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前用户没有招标立项的查询权限。","BidProjectListUI_4", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
        if (StringUtils.equals(operateKey, "unaudit")) {
            // The first selected row that fails a rule cancels the unaudit for the whole selection
            // and stops the loop. An empty or null selection passes with no checks.
            ListSelectedRowCollection rows = ((IListView)this.getView()).getSelectedRows();
            if(rows != null && rows.size() > 0) {
                for (ListSelectedRow row : rows) {
                    Object pkValue = row.getPrimaryKeyValue();
                    String billStatus = annocumentService.getBillStatus(pkValue, "bidproject");
                    // A project whose announcement is already released cannot be unaudited. A null
                    // status means no announcement was found, and the check passes.
                    if(billStatus != null && billStatus.equals(BillStatusEnum.RELEASED.getVal())){
                        args.setCancel(true);
                        this.getView().showTipNotification(ResManager.loadKDString("该立项已发布招标公告，不允许反审核。","BidProjectListUI_5", "scm-bid-formplugin", new Object[0]));
                        return;
                    }
                    DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(pkValue, "bid_project");
                    String name = bidProject.getString("name");
                    // Adjustment records are matched by project name, not id, and limited to this
                    // app's adjustment-record entity type. Any record whose status is not "C"
                    // blocks the unaudit.
                    if(QueryServiceHelper.exists("bid_adjustmentrecord", new QFilter[]{new QFilter("name", "=", name),new QFilter("entitytypeid", "=", appId+"_adjustmentrecord"),new QFilter("billstatus", "!=", "C")})){
                        args.setCancel(true);
                        this.getView().showTipNotification(ResManager.loadKDString("存在未审核的立项调整单，不允许反审核。","BidProjectListUI_6", "scm-bid-formplugin", new Object[0]));
                        return;
                    }
                }
            }
        } else if (StringUtils.equals(operateKey, "addnewannouncement")) {
            // The announcement operations are only checked here. When they pass, the operation
            // runs and afterDoOperation opens the announcement form.
            ListSelectedRowCollection src = ((IListView)this.getView()).getSelectedRows();
            if(src != null && src.size() > 1){
                this.getView().showTipNotification(ResManager.loadKDString("发布招标公告不允许多选。","BidProjectListUI_7", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            ListSelectedRow sr = ((IListView)this.getView()).getCurrentSelectedRowInfo();
            if(sr == null){
                this.getView().showTipNotification(ResManager.loadKDString("请选择对应的行。","BidProjectListUI_8", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // Permission is checked against the default org resolved above, with the project form
            // id as the permission object.
            boolean hasPermission = PermissionHepler.checkPermission(
                    "QXX0114", orgId, appId,
                    FormTypeConstants.getFormConstant("project", this.getClass()));
            if(!hasPermission){
                this.getView().showErrorNotification(ResManager.loadKDString("没有发布招标公告的权限。","BidProjectListUI_9", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        } else if (StringUtils.equals(operateKey, "checkannouncement")) {
            // Same single-row and permission checks as publishing, using permission item QXX0115.
            ListSelectedRowCollection src = ((IListView)this.getView()).getSelectedRows();
            if(src != null && src.size() > 1){
                this.getView().showTipNotification(ResManager.loadKDString("查看招标公告不允许多选。","BidProjectListUI_10", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            ListSelectedRow sr = ((IListView)this.getView()).getCurrentSelectedRowInfo();
            if(sr == null){
                this.getView().showTipNotification(ResManager.loadKDString("请选择对应的行。","BidProjectListUI_8", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            boolean hasPermission = PermissionHepler.checkPermission(
                    "QXX0115", orgId, appId,
                    FormTypeConstants.getFormConstant("project", this.getClass()));
            if(!hasPermission){
                this.getView().showErrorNotification(ResManager.loadKDString("没有查看招标公告的权限。","BidProjectListUI_11", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        } else if (StringUtils.equals(operateKey, "revokeannouncement")) {
            // Revoking is checked the same way, with item QXX0116. Nothing further is done for it
            // in afterDoOperation.
            ListSelectedRowCollection src = ((IListView)this.getView()).getSelectedRows();
            if(src != null && src.size() > 1){
                this.getView().showTipNotification(ResManager.loadKDString("撤销招标公告不允许多选。","BidProjectListUI_12", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            ListSelectedRow sr = ((IListView)this.getView()).getCurrentSelectedRowInfo();
            if(sr == null){
                this.getView().showTipNotification(ResManager.loadKDString("请选择对应的行。","BidProjectListUI_8", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            boolean hasPermission = PermissionHepler.checkPermission(
                    "QXX0116", orgId, appId,
                    FormTypeConstants.getFormConstant("project", this.getClass()));
            if(!hasPermission){
                this.getView().showErrorNotification(ResManager.loadKDString("没有撤销招标公告的权限。","BidProjectListUI_13", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        } else if (StringUtils.equals(operateKey, "invalid")) {
            // The platform operation is cancelled in every path of this branch. The void itself
            // goes on through the confirm dialog below, and its callback id "invalid" is handled
            // in confirmCallBack.
            args.setCancel(true);
            ListSelectedRowCollection src = ((IListView)this.getView()).getSelectedRows();
            if (!CollectionUtils.isEmpty(src) && src.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("作废不允许多选择！","BidProjectListUI_14", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            if (!CollectionUtils.isEmpty(src)) {
                ListSelectedRow data = src.get(0);

                IBidDecisionService decisionService = new BidDecisionServiceImpl();
                // Loads only the status, data source and sync flag of the decision (定标) bill
                // linked to the selected project. Each rule below that fails shows a tip and
                // returns before the confirm dialog.
                DynamicObject decision = decisionService.getBidDecisionByProjectId(
                        Long.parseLong(data.getPrimaryKeyValue().toString()), "billstatus, datasource, synxkflag");
                if (null != decision && BillStatusEnum.AUDITED.getVal().equals(decision.getString("billstatus"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("招标项已定标，不允许作废。","BidProjectListUI_15", "scm-bid-formplugin", new Object[0]));
                    return;
                }
                // 如果定标单存在来源星空结算标记，不允许进行作废操作
                if (decision != null) {
                    String datasource = decision.getString("datasource");
                    Boolean synXkFlag = decision.getBoolean("synxkflag");
                    // A decision whose datasource is "1" and whose synxkflag is set blocks
                    // voiding, because purchase orders were already generated from it.
                    if (synXkFlag && "1".equals(datasource)) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前招标项已生成星空采购订单，不允许进行作废操作。", "BidProjectListUI_26",
                            "scm-bid-formplugin", new Object[0]));
                        return;
                    }
                }
                // Unlike the other permission checks, voiding is checked against the org stored on
                // the project itself. The project is loaded from this app's project entity to read
                // that org.
                DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(data.getPrimaryKeyValue(),appId+"_project");
                Object orgPk = bidProject.getDynamicObject("org").getPkValue();
                boolean hasPermission = PermissionHepler.checkPermission(
                        "QXX0044", Long.parseLong(orgPk.toString()), appId,
                        FormTypeConstants.getFormConstant("project", this.getClass()));
                if(!hasPermission){
                    this.getView().showErrorNotification(ResManager.loadKDString("没作废的权限,请联系管理员。","BidProjectListUI_16", "scm-bid-formplugin", new Object[0]));
                    return;
                }
                // The clarification service returns a non-blank message when a query process for
                // this project is still running. That message is shown and voiding stops.
                String checkQueryIsProcess = questionClarifyService.checkQueryIsProcess(
                        Long.parseLong(bidProject.getPkValue().toString()), appId);
                if(StringUtils.isNotBlank(checkQueryIsProcess)){
                    this.getView().showErrorNotification(ResManager.loadKDString(checkQueryIsProcess, "BidProjectListUI_16","BidProjectListUI_60", new Object[0]));
                    return;
                }
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("invalid",this);
                // OKCancel is used here, while confirmCallBack acts only on MessageBoxResult.Yes
                // for this callback id.
                this.getView().showConfirm(ResManager.loadKDString("作废后本次立项所有业务单据都将变为作废状态，请确认是否继续？","BidProjectListUI_17", "scm-bid-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default,confirmCallBacks);
            }
        }
        else if (StringUtils.equals(operateKey, "invalidcored")) {
            // The operation is cancelled. Instead, the app's project-cancel list opens for the
            // selected project, with its id passed as the custom parameter bidproject.
            args.setCancel(true);
            ListSelectedRowCollection src = ((IListView)this.getView()).getSelectedRows();
            if (!CollectionUtils.isEmpty(src) && src.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("作废不允许多选择！","BidProjectListUI_14", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            if (!CollectionUtils.isEmpty(src)) {
                ListSelectedRow data = src.get(0);
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.setCustomParam("bidproject", data.getPrimaryKeyValue());
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                listShowParameter.setBillFormId(appId+"_projectcancel");
                this.getView().showForm(listShowParameter);
            }
        }
        else if (StringUtils.equals(operateKey, "submit")) {
            // Submitting allows at most one selected row. The project is then loaded from
            // bid_project to check its purchase mode and material lines.
            ListSelectedRowCollection src = ((IListView)this.getView()).getSelectedRows();
            if(src != null && src.size() > 1){
                this.getView().showTipNotification(ResManager.loadKDString("提交不允许多选。","BidProjectListUI_18", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            if (src == null) {
                return;
            }
            ListSelectedRow data = src.get(0);
            DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(data.getPrimaryKeyValue(), "bid_project");
            // 是否启用线上开标
            boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");
            // 仅在启用线上开标的时候，校验提交时的采购方式
            if (enable) {
                // This check runs only when the online bid-opening parameter is enabled at the
                // root org. A bid mode that has the opening step (bidopen) but not the publishing
                // step (bidpublish) cannot be submitted; for example, bidopen=true with
                // bidpublish=false cancels the submit.
                DynamicObject bidMode = bidProject.getDynamicObject("bidmode");
                if (bidMode != null) {
                    boolean hasOpen = bidMode.getBoolean("bidopen");// 开标环节
                    boolean hasPublish = bidMode.getBoolean("bidpublish");// 发标环节
                    // 如果包含开标环节，但是不包含发标环节，不允许提交单据
                    if (hasOpen && !hasPublish) {
                        this.getView()
                            .showTipNotification(ResManager.loadKDString("当前采购方式缺少发标环节，不支持线上开标。", "BidProjectListUI_19",
                                "scm-bid-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }

            }
            String bidType = bidProject.getString("bidtype");
            // 如果是物料型的立项则校验重复的物料编码以及物料描述
            if (BidTypeEnum.MATERIAL.getValue().equals(bidType)) {
                // Duplicate material lines are checked only for material-type projects. The key is
                // the material number plus the material description, and a null description counts
                // as "".
                DynamicObjectCollection bidSections = bidProject.getDynamicObjectCollection("bidsection");
                // When multi-section is enabled, the section name is put in the duplicate tip so
                // the user can tell which section has the problem.
                boolean enableMultiSec = (Boolean) bidProject.get(FIELD_ENABLE_MULTI_SECTION);

                String HavingRepSection = "";
                Boolean isHavingWeakRep = Boolean.FALSE;
                Boolean isHavingStrongRep = null;
                // A non-null agreeSubmit entry in the page cache skips the duplicate-material
                // confirmation below.
                String agreeSubmit = this.getPageCache().get("agreeSubmit");
                for (DynamicObject bidsection : bidSections) {
                    // The list is rebuilt for each section, so lines are compared only within one
                    // section. The same material and description in two different sections is
                    // allowed.
                    List<Map<String, String>> materials = new ArrayList<>(10);
                    isHavingStrongRep = Boolean.FALSE;
                    String sectionname = bidsection.getString("sectionname");
                    DynamicObjectCollection projectentrySections = bidsection.getDynamicObjectCollection("projectentry");
                    for (int j = 0; j < projectentrySections.size(); j++) {
                        DynamicObject purDetail = projectentrySections.get(j);
                        if (purDetail.getDynamicObject("materialid") == null) {
                            return;
                        }
                        String newMaterial = purDetail.getDynamicObject("materialid").get("number").toString();
                        String newDescription = purDetail.getString("materialdes");
                        if (newDescription == null) {
                            newDescription = "";
                        }
                        // Each line is compared with the earlier lines of its section. For
                        // example, (M001, "red") followed by (M001, "red") cancels the submit
                        // right away. (M001, "red") followed by (M001, "blue") only marks a weak
                        // duplicate.
                        for (Map map : materials) {
                            String oldMaterial = map.get("material").toString();
                            String oldDescription = map.get("description").toString();
                            if (oldMaterial.equals(newMaterial) && oldDescription.equals(newDescription)) {
                                if (!enableMultiSec) {
                                    this.getView().showTipNotification(
                                        ResManager.loadKDString("存在重复的”产品编码“ +”产品描述“,不允许提交。", "BidProjectListUI_20",
                                            "scm-bid-formplugin", new Object[0]));
                                } else {
                                    this.getView().showTipNotification(String.format(
                                            ResManager.loadKDString("%s:存在重复的”产品编码“ +”产品描述“,不允许提交。", "BidProjectListUI_21",
                                                "scm-bid-formplugin", new Object[0]), sectionname));
                                }
                                args.setCancel(true);
                                return;
                            }
                            else if(oldMaterial.equals(newMaterial)&&!oldDescription.equals(newDescription)){
                                // The weak-duplicate flag is never reset between sections, so a
                                // weak duplicate in any section triggers the confirmation.
                                isHavingWeakRep=Boolean.TRUE;
                            }
                            if(oldMaterial.equals(newMaterial)&&oldDescription.equals(newDescription)){
                                isHavingStrongRep=Boolean.TRUE;
                            }
                        }
                        // The current line is added only after it has been compared, so a line is
                        // never compared with itself.
                        Map<String, String> material = new HashMap<>();
                        String materialdes = purDetail.getString("materialdes");
                        if (materialdes == null) {
                            materialdes = "";
                        }
                        material.put("material",
                            purDetail.getDynamicObject("materialid").get("number").toString());
                        material.put("description", materialdes);
                        materials.add(material);
                    }
                    if(isHavingStrongRep) {
                        HavingRepSection = HavingRepSection.concat(sectionname).concat("、");
                    }
                }
                if(HavingRepSection.length()>0){
                    HavingRepSection=HavingRepSection.substring(0,HavingRepSection.length()-1);
                }
                if(isHavingWeakRep&&agreeSubmit==null){
                    RefObject<String> afterConfirm = new RefObject<>();
                    // On the first submit the option has no "submit" variable, so the operation is
                    // cancelled and a Yes/No confirm is shown. On Yes, confirmCallBack invokes
                    // submit again with submit="true", tryGetVariableValue succeeds, and the
                    // submit goes ahead without asking again.
                    if (!formOperate.getOption().tryGetVariableValue("submit", afterConfirm)) {
                        args.setCancel(true);
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("submit",this);
                        this.getView().showConfirm(ResManager.loadKDString("存在重复的“产品编码 ”,请确认是否提交?","BidProjectListUI_22", "scm-bid-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default,confirmCallBacks);
                    }
                }
			}
		}
		 else if (StringUtils.equals(operateKey, "publishinvitation")
            || StringUtils.equals(operateKey, "viewinvitation")
            || StringUtils.equals(operateKey, "undoinvitation")) {
            // The publish label is used for publishinvitation. Any other key in this branch,
            // including undoinvitation, uses the view label in the multi-select tip.
            String operatorName = StringUtils.equals(operateKey, "publishinvitation") ?
                    ResManager.loadKDString("发布邀请函","BidProjectListUI_23", "scm-bid-formplugin", new Object[0])
                    : ResManager.loadKDString("查看邀请函", "BidProjectListUI_24", "scm-bid-formplugin", new Object[0]);
            ListSelectedRowCollection src = ((IListView)this.getView()).getSelectedRows();
            if (src != null && src.size() > 1) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s不允许多选。","BidProjectListUI_25",
                        "scm-bid-formplugin", new Object[0]), operatorName));
                args.setCancel(true);
                return;
            }
            ListSelectedRow sr = ((IListView)this.getView()).getCurrentSelectedRowInfo();
            if (sr == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择对应的行。","BidProjectListUI_8", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // After the single-row checks, publishing and viewing go to their helpers, which may
            // cancel the operation themselves. undoinvitation gets no further handling here.
            Object bidProjectId = sr.getPrimaryKeyValue();
            if (StringUtils.equals(operateKey, "publishinvitation")) {
                publishInvitation(appId, bidProjectId, args);
            }else if (StringUtils.equals(operateKey, "viewinvitation")) {
                viewInvitation(appId, bidProjectId, args);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Handles the two confirms raised in beforeDoOperation. A Yes to the duplicate-material
        // prompt re-invokes submit with a marker variable, so the second pass skips the prompt.
        if("submit".equals(messageBoxClosedEvent.getCallBackId())
            &&messageBoxClosedEvent.getResult()==MessageBoxResult.Yes){
            OperateOption operateOption=OperateOption.create();
            operateOption.setVariableValue("submit","true");
            this.getView().invokeOperation("submit",operateOption);
        }
        if (StringUtils.equals("invalid", messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // Voiding acts on the first row of the selection as it stands when the user answers.
            // beforeDoOperation has already limited that selection to one row.
            String appId = this.getView().getFormShowParameter().getServiceAppId();
            ListSelectedRowCollection listSelectedRowCollection = ((IListView)this.getView()).getSelectedRows();
            ListSelectedRow data = listSelectedRowCollection.get(0);
            data.getFormID();
            if("bid".equals(appId)){
                // Only for the "bid" app: the first decision for the project whose status is not
                // "XX" is loaded. If any supplier line in any of its sections has a non-empty
                // xkpurorderbillno, voiding is blocked.
                DynamicObject queryDecision = BusinessDataServiceHelper.loadSingle("bid_decision", "bidsection,supplierentry,xkpurorderbillno", new QFilter[]{new QFilter("bidproject", "=", (Long)data.getPrimaryKeyValue()), new QFilter("billstatus", "!=", "XX")});
                if(queryDecision != null){
                    boolean flag = false;
                    DynamicObjectCollection bidsections = queryDecision.getDynamicObjectCollection("bidsection");
                    for(DynamicObject bidsection : bidsections){
                        DynamicObjectCollection supplierEntry = bidsection.getDynamicObjectCollection("supplierentry");
                        for (int i = 0; i < supplierEntry.size(); i++) {
                            DynamicObject supplierEntryRow = supplierEntry.get(i);
                            String xkPurOrderBillno = supplierEntryRow.getString("xkpurorderbillno");
                            if(xkPurOrderBillno != null && !xkPurOrderBillno.isEmpty()){
                                flag = true;
                                break;
                            }
                        }
                        // The flag is set in the inner loop, and this check ends the outer section
                        // loop as soon as one order number is found.
                        if(flag)
                            break;
                    }
                    if(flag){
                        this.getView().showTipNotification(ResManager.loadKDString("当前招标项已生成星空采购订单，不允许进行作废操作。", "BidProjectListUI_26",
                                "scm-bid-formplugin", new Object[0]));
                        return;
                    }
                }
            }
            // The project is reloaded from the app's own project entity and handed to the void
            // checks, which open the cancel form if every check passes.
            DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(data.getPrimaryKeyValue(),appId+"_project");
            itemClick_cancelProMsg(appId, bidProject);
        }
    }

    /**
     * Runs the void checks in this order: project status, pending cancel bill, audited cancel
     * bill, then decision state. The first failure shows a tip and stops, and only when all pass
     * does the project-cancel form open.
     */
    public void itemClick_cancelProMsg(String appId, DynamicObject bidProject) {

        String billno = bidProject.getString("billno");
        String billStatus = bidProject.getString("billstatus");
        Long pkId = Long.parseLong(bidProject.getPkValue().toString());
        // Only projects whose status is the audited value or "I" may be voided. Any other status
        // shows a tip naming the bill number.
        if(BillStatusEnum.AUDITED.getVal().equals(billStatus) || billStatus.equals("I")){
            // do nothing
        }
        else{
            this.getView().showTipNotification(String.format(ResManager.loadKDString("%s: 只有已审批的数据才允许作废。","BidProjectListUI_27", "scm-bid-formplugin", new Object[0]), billno));
            return;
        }
        QFilter qFilter = new QFilter("bidproject", "=", pkId);
        // A cancel bill for this project in any status other than "C" is still in progress, and
        // blocks a new void.
        qFilter.and("billstatus", "!=", "C");
        boolean exists = QueryServiceHelper.exists(appId+"_projectcancel",new QFilter[]{qFilter});
        if(exists){
            this.getView().showTipNotification(ResManager.loadKDString("已有未审核或审核中的作废单，请先审核完成后再进行操作！","BidProjectListUI_28", "scm-bid-formplugin", new Object[0]));
            return;
        }
        qFilter = new QFilter("bidproject", "=", pkId);
        // A cancel bill in status "C" means the project was already voided, so a repeat is
        // refused.
        qFilter.and("billstatus", "=", "C");
        exists = QueryServiceHelper.exists(appId+"_projectcancel",new QFilter[]{qFilter});
        if(exists){
            this.getView().showTipNotification(ResManager.loadKDString("已有审核的作废单，请不要重复操作！","BidProjectListUI_29", "scm-bid-formplugin", new Object[0]));
            return;
        }
        //判断该记录是否已经生成定标

        QFilter[] decisionFilter = {new QFilter("bidproject", "=", pkId),new QFilter("billstatus", "in", new String[]{"B", "I","C","S","R"})};
        // A decision in any of the statuses B, I, C, S or R means the project has entered the
        // award stage and can no longer be voided.
        boolean decisionFlag = QueryServiceHelper.exists(appId+ "_decision", decisionFilter);
        if (decisionFlag) {
            this.getView().showTipNotification(ResManager.loadKDString("该招标业务已进入定标环节，不允许再进行招标作废！","BidProjectListUI_30", "scm-bid-formplugin", new Object[0]));
            return;
        }
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(appId + "_projectcancel");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setAppId(appId);
        // The cancel form opens in edit mode with no primary key. The project id is passed only as
        // the custom parameter bidProjectId.
        showParameter.setCustomParam("bidProjectId", pkId);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the announcement list for a public-bidding project. Non-public projects, and projects
     * with no announcement, get a tip instead.
     */
    private void itemClickCheckAnnouncement(ListSelectedRow sr) {
        Object id = sr.getPrimaryKeyValue();
        DynamicObject project = BusinessDataServiceHelper.loadSingle(id, FormTypeConstants.getFormConstant("project", this.getClass()));
        // When the project cannot be loaded, the public-bidding check is skipped and the
        // announcement lookup decides the outcome.
        if(project != null && !BidModeHelper.isPublicBidding(project)){
            this.getView().showTipNotification(ResManager.loadKDString("您选择的记录非公开招标，不允许查看招标公告。","BidProjectListUI_35", "scm-bid-formplugin", new Object[0]));
            return;
        }
        // The service returns a map of announcement keys for the project, or null when none
        // exists. The map is passed to the announcement list as the custom parameter annomap.
        Map<String, Object> map =  annocumentService.getAnnouncementPKIdMap(id,"bidproject", Boolean.FALSE);
        if(map != null){
            BillList view = (BillList)this.getView().getControl("billlistap");
            // The app id comes from the list control's entity type, so the bid and rebm apps each
            // open their own announcement list.
            String appId = ((BillEntityType) view.getEntityType()).getAppId();
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setMultiSelect(false);
            showParameter.setBillFormId(appId+"_project_announcement");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("annomap", map);
            showParameter.setCustomParam("parentType", "bidproject");
            showParameter.setCustomParam("projectPkid", id);
            showParameter.setCustomParam("pkid", id);
            // 获取采购方式
            String purTypeName = "";
            // The purchase type name defaults to "" when the project or its purtype is missing, so
            // the custom parameter is always set.
            if (project != null) {
                DynamicObject purTypeObj = project.getDynamicObject("purtype");
                if (purTypeObj != null) {
                    purTypeName = purTypeObj.getString("name");
                }
            }
            showParameter.setCustomParam("purtype", purTypeName);
            this.getView().showForm(showParameter);
        }else{
            this.getView().showTipNotification(ResManager.loadKDString("未编制招标公告，不允许查看。","BidProjectListUI_36", "scm-bid-formplugin", new Object[0]));
        }
    }

    /**
     * Opens the announcement bill for a public-bidding project. A new announcement is created, or
     * a saved draft is edited, or a released one is shown read-only, depending on the
     * announcement's status.
     */
    private void itemClickAnnouncementProMsg(ListSelectedRow sr) {
        Object id = sr.getPrimaryKeyValue();
        long mainOrgId = sr.getMainOrgId();
        DynamicObject project = BusinessDataServiceHelper.loadSingle(id, FormTypeConstants.getFormConstant("project", this.getClass()));
        String entitytypeid = project.getString("entitytypeid");
        String appId = "bid";
        // The app is taken from the project's entitytypeid: ids starting with "rebm" use rebm, and
        // everything else uses bid.
        if(entitytypeid.startsWith("rebm")){
            appId = "rebm";
        }
        if(BidModeHelper.isPublicBidding(project)){
            // The status is read from the list row, not from the loaded project. Only the audited
            // value passes.
            if(!BillStatusEnum.AUDITED.getVal().equals(sr.getBillStatus())){
                this.getView().showTipNotification(ResManager.loadKDString("您选择的记录非已审批状态，不允许发布招标公告。","BidProjectEdit_45", "scm-bid-formplugin", new Object[0]));
                return;
            }
            QFilter filter = new QFilter("bidproject", "=", String.valueOf(id));
            QFilter filter2 = new QFilter("annotype", "=", "bidproject");
            // Any existing project-type announcement blocks a new publish, whatever its status.
            boolean exists = QueryServiceHelper.exists(appId+"_project_announcement",new QFilter[]{filter,filter2});
            if(exists){
                this.getView().showTipNotification(ResManager.loadKDString("已有一条公告，请不要再次发布！","BidProjectEdit_60", "scm-bid-formplugin", new Object[0]));
                return;
            }

            BillShowParameter showParameter = new BillShowParameter();
            // 通过立项页面跳转到“招标公告”时，将立项的ID作为参数传递给其他表单
            showParameter.setFormId(appId+"_project_announcement");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            String billStatus = annocumentService.getBillStatus(id,"bidproject");
            // When the status is SAVE, the existing announcement opens in edit mode. When it is
            // RELEASED, it opens in view mode with preturnview set. Otherwise a new one is
            // created, and each branch passes the project id and main org id.
            if(billStatus != null && billStatus.equals(BillStatusEnum.SAVE.getVal())){
                showParameter.setPkId(annocumentService.getAnnouncementPKId(id,"bidproject"));
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.setCustomParam("parentType", "bidproject");
                showParameter.setCustomParam("pkid", id);
                showParameter.setCustomParam("mainOrgId", mainOrgId);
            }else if(billStatus != null && billStatus.equals(BillStatusEnum.RELEASED.getVal())){
                showParameter.setPkId(annocumentService.getAnnouncementPKId(id,"bidproject"));
                showParameter.setCustomParam("pkid", id);
                showParameter.setCustomParam("preturnview", "ok");
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.setCustomParam("parentType", "bidproject");
                showParameter.setCustomParam("mainOrgId", mainOrgId);
            }else{
                showParameter.setStatus(OperationStatus.ADDNEW);
                showParameter.setCustomParam("pkid",id);
                showParameter.setCustomParam("mainOrgId", mainOrgId);
                showParameter.setCustomParam("parentType", "bidproject");
            }
            showParameter.setCaption(ResManager.loadKDString("招标公告","BidProjectListUI_37", "scm-bid-formplugin", new Object[0]));
            this.getView().showForm(showParameter);
        }else{
            this.getView().showTipNotification(ResManager.loadKDString("您选择的记录非公开招标，不允许发布招标公告。","BidProjectListUI_39", "scm-bid-formplugin", new Object[0]));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
        String operateKey = formOperate.getOperateKey();
        BillList view = (BillList)this.getView().getControl("billlistap");
        // The app id comes from the list's entity type, not from the show parameter as in
        // beforeDoOperation.
        String appId = ((BillEntityType) view.getEntityType()).getAppId();

        OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
        // A failed operation skips all follow-up work. A null result is let through and is not
        // counted as a failure here.
        if(opResult != null && !opResult.isSuccess()){
            return;
        }
        if(StringUtils.equals(operateKey,"unaudit")&&afterDoOperationEventArgs.getOperationResult().isSuccess()){
            // After a successful unaudit, every selected project's announcements are deleted, so a
            // project can be re-audited and announced again.
            ListSelectedRowCollection rows = ((IListView)this.getView()).getSelectedRows();
            if(rows != null && rows.size() > 0) {
                for (ListSelectedRow row : rows) {
                    Object pkvalue = row.getPrimaryKeyValue();
                    annocumentService.deleteAnnouncementByProId(pkvalue,"bidproject");
                }
            }
        }
        else if (StringUtils.equals(operateKey, "adjustprojects")) {
            // The adjustment form opens only after the adjustprojects operation succeeds, for
            // exactly one row, and passes through the checks in itemClick_adjustProMsg.
            ListSelectedRowCollection src = ((IListView)this.getView()).getSelectedRows();
            if(src != null && src.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("立项信息调整不允许多选。","BidProjectListUI_40", "scm-bid-formplugin", new Object[0]));
                return;
            }
            ListSelectedRow sr = ((IListView) this.getView()).getCurrentSelectedRowInfo();
            if (sr != null) {
                this.itemClick_adjustProMsg(sr, appId);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择对应的行。","BidProjectListUI_8", "scm-bid-formplugin", new Object[0]));
            }
        }
        else if (StringUtils.equals(operateKey, "addnewannouncement")) {
            // beforeDoOperation has already made sure a current row exists and the user has
            // permission.
            ListSelectedRow sr = ((IListView)this.getView()).getCurrentSelectedRowInfo();
            itemClickAnnouncementProMsg(sr);
        }
        else if (StringUtils.equals(operateKey, "revokeannouncement")) {
        }
        else if (StringUtils.equals(operateKey, "checkannouncement")) {
            ListSelectedRow sr = ((IListView)this.getView()).getCurrentSelectedRowInfo();
            itemClickCheckAnnouncement(sr);
        }
        else if(StringUtils.equals(operateKey, "record")){
            // Opens the adjustment-record list for one project, but only when at least one record
            // with a matching projectid exists.
            ListSelectedRowCollection src = ((IListView)this.getView()).getSelectedRows();
            if(src != null && src.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("调整记录不允许多选。","BidProjectListUI_41", "scm-bid-formplugin", new Object[0]));
                return;
            }
            ListSelectedRow sr = ((IListView)this.getView()).getCurrentSelectedRowInfo();
            if (sr != null) {
                Object openKeyValue = sr.getPrimaryKeyValue();
                // The project is loaded from bid_project whatever the app, and its id filters the
                // app's adjustment records.
                DynamicObject project = BusinessDataServiceHelper.loadSingle(openKeyValue, "bid_project");
                long projectid = project.getLong("id");
                QFilter filter = new QFilter("projectid", "=", projectid);
                DynamicObjectCollection adjustmentrecordColl = QueryServiceHelper.query(appId + "_adjustmentrecord", "id", filter.toArray());
                if(adjustmentrecordColl.size() <= 0){
                    this.getView().showTipNotification(ResManager.loadKDString("暂无调整记录","BidProjectListUI_42", "scm-bid-formplugin", new Object[0]));
                    return;
                }
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.setCustomParam("projectid", projectid);
                // 设置true是可以进行多选，否的话同样的就是单选。
                listShowParameter.setMultiSelect(false);
                //用于判断是否有权限
                listShowParameter.setHasRight(true);
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                listShowParameter.setBillFormId(appId + "_adjustmentrecord"); // 要打开的表单
                this.getView().showForm(listShowParameter);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择对应的行。","BidProjectListUI_8", "scm-bid-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // When a bill is opened as a copy, the focused row's id is passed as sourceProjectId so
        // the new bill knows which project it was copied from.
        Boolean isCopy = (Boolean) e.getParameter().getCustomParam("iscopy");
        if (isCopy != null && isCopy) {
            ListSelectedRow sr = ((IListView) this.getView()).getCurrentSelectedRowInfo();
            Object id = sr.getPrimaryKeyValue();
            e.getParameter().setCustomParam("sourceProjectId", id);
        }
    }

    //立项信息调整
    private void itemClick_adjustProMsg(ListSelectedRow sr, String appId) {

        // Allowed only when the row's status is the audited value or "I". The tip names the row's
        // bill number.
        if (!BillStatusEnum.AUDITED.getVal().equals(sr.getBillStatus()) && !sr.getBillStatus().equals("I")) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("%s: 只有已审批的数据才允许做立项调整。","BidProjectListUI_43", "scm-bid-formplugin", new Object[0]), sr.getBillNo()));
            return;
        }
        MainEntityType receiverbill = EntityMetadataCache.getDataEntityType(appId+"_adjustmentrecord");
        DynamicObject bill = new DynamicObject(receiverbill);
        // Asks the code-rule service for a number for a blank adjustment record. A null number
        // means no coding rule is configured, and the adjustment is refused.
        String billno = CodeRuleServiceHelper.getNumber(appId+"_adjustmentrecord",bill,(String) null);
        if(billno != null) {
            // do nothing
        }else{
            this.getView().showTipNotification(ResManager.loadKDString("调整记录未配置编码规则,请先配置","BidProjectListUI_44", "scm-bid-formplugin", new Object[0]));
            return;
        }
        Long id = (Long)sr.getPrimaryKeyValue();
        DynamicObject project = BusinessDataServiceHelper.loadSingle(id, appId+"_project");
        String name = project.getString("name");
        // Unfinished adjustment records are found by project name, not id. Any record whose status
        // is not "C" blocks a new adjustment.
        QFilter qFilter = new QFilter("name", "=", name);
        qFilter.and("billstatus", "!=", "C");
        DynamicObjectCollection adjustmentrecord = QueryServiceHelper.query(appId+"_adjustmentrecord", "id", qFilter.toArray());
        if(adjustmentrecord.size() > 0){
            this.getView().showTipNotification(ResManager.loadKDString("已有未审核的立项调整单，请先提交审核","BidProjectListUI_45", "scm-bid-formplugin", new Object[0]));
            return;
        }
        //判断该记录是否已经生成定标
        QFilter[] decisionFilter = {new QFilter("bidproject", "=", id),new QFilter("billstatus", "in", new String[]{"B", "I","C","S","R"})};
        // The same award-stage statuses used for voiding block adjustments too.
        boolean decisionFlag = QueryServiceHelper.exists(appId + "_decision", decisionFilter);
        if (decisionFlag) {
            this.getView().showTipNotification(ResManager.loadKDString("该招标业务已进入定标环节，不允许再进行立项调整","BidProjectListUI_46", "scm-bid-formplugin", new Object[0]));
            return;
        }
        // A project with an unfinished transfer cannot be adjusted until the transfer completes.
        boolean hasUnfinishedbidTransfer = BidTransferUtil.isHasUnfinishedbidTransfer(id, appId);
        if (hasUnfinishedbidTransfer) {
            this.getView().showTipNotification(ResManager.loadKDString("该招标数据正在转办中，无法进行立项调整。", "BidProjectEdit_62", "scm-bid-formplugin", new Object[0]));
            return;
        }
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(appId + "_projectadjust");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.EDIT);
        // The adjustment form is a bill opened in edit mode on the project's own primary key.
        showParameter.setPkId(id);
        this.getView().showForm(showParameter);

    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args){
        super.billListHyperLinkClick(args);
        // A click on the currentstep column is handled here instead of the default drill-down. It
        // opens the project-process form as a read-only modal for the focused row.
        if(StringUtils.equals(KEY_CURRENTSTEP, args.getHyperLinkClickEvent().getFieldName())){
            args.setCancel(true);
            ListSelectedRow sr = ((IListView)this.getView()).getCurrentSelectedRowInfo();
            Object id = sr.getPrimaryKeyValue();
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(this.getOpenFormId("projectprocess"));
            showParameter.setCustomParam("bidProjectId", id);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        }
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    @SuppressWarnings("deprecation")
	@Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The start and end times are logged around the filter work so the filter cost can be
        // measured.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        BizLog.log(ResManager.loadKDString("开始时间","BidProjectListUI_47", "scm-bid-formplugin", new Object[0])+df.format(new Date()));


        RequestContext context = RequestContext.get();
        String userId = context.getUserId();
        QFilter filter4Org = null;

        boolean isOrg = false;
        List<QFilter> qFilters = e.getQFilters();
        if(qFilters != null) {
            // When the user filtered on org name, that filter is taken out and replaced by an id
            // filter over both the org and the entrusted org. For example, if org.name matches
            // orgs {1, 2}, the filter becomes org in {1,2} or entrustmentorgunit in {1,2}.
            Optional<QFilter> of = qFilters.stream().filter(filter -> "org.name".equals(filter.getProperty())).findFirst();
            if (of.isPresent()) {
                isOrg = true;
                QFilter f = of.get();
                qFilters.remove(f);
                // Org names are resolved against bos_org using the same compare operator and value
                // as the user's filter.
                DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id", new QFilter[]{new QFilter("name", f.getCP(), f.getValue())});
                Set<?> orgIds = orgs.stream().map((org)->org.get("id")).collect(Collectors.toSet());
                f.getCP();
                QFilter q1 = new QFilter("org","in",orgIds);
                QFilter q2 = new QFilter("entrustmentorgunit","in",orgIds);
                filter4Org = q1.or(q2);
            }
        }

        long orgId = -1;
        List<Long> orgIds = ((ListView) this.getView()).getSelectedMainOrgIds();
        // The main orgs picked on the list are used only when no org-name filter was given. The
        // first of them becomes orgId for the base-data filter below.
        if(orgIds != null && orgIds.size() != 0 && ! isOrg){
            orgId = orgIds.get(0);
        }
        //筛选采购组织时加入委托采购组织
        if(orgId != -1){
            // All selected main orgs, not just the first, are matched against both org and
            // entrustmentorgunit. This replaces any name-based filter.
            filter4Org = new QFilter("org","in",orgIds).or(new QFilter("entrustmentorgunit","in",orgIds));
        }
        if(filter4Org != null && qFilters != null){
            qFilters.add(filter4Org);
        }

        Set<String> roles = PermissionServiceHelper.getRolesByUser(Long.valueOf(userId));
        // Users without the bid admin role see only the project ids the project service grants
        // them for scope "01". The ids come back as strings and are parsed to longs.
        if(!roles.contains(this.getBidAdminRoleID())) {
            if(qFilters != null) {
                Set<String> bidProIds = this.projectService.generatorPermissionFilter(userId, "01");
                List<Long> collect = bidProIds.stream().map(item -> Long.parseLong(item)).collect(Collectors.toList());
                qFilters.add(new QFilter("id", "in", collect));
            }
        }
        BaseDataServiceHelper bdh = new BaseDataServiceHelper();
        // The base-data filter uses orgId, which is -1 when no main org was picked or when an
        // org-name filter was used.
        QFilter qfilter = bdh.getBaseDataFilter(FormTypeConstants.getFormConstant("project", this.getClass()), orgId);
        if(qfilter != null && qFilters != null){
            qFilters.add(qfilter);
        }

        // The platform's main-org filter is cleared so that the combined org or entrusted-org
        // filter added above decides which rows show.
        e.setMainOrgQFilter(null);

        super.setFilter(e);
        BizLog.log(ResManager.loadKDString("结束时间","BidProjectListUI_48", "scm-bid-formplugin", new Object[0])+df.format(new Date()));
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Wraps the default provider so that each fetched page has its purprojectset column
        // recomputed from the project's section lines before it is returned.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int startRow, int endRow) {
                DynamicObjectCollection rows = super.getData(startRow, endRow);
                if(rows.isEmpty()){
                    return rows;
                }
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                BizLog.log(ResManager.loadKDString("列表开始时间","BidProjectListUI_49", "scm-bid-formplugin", new Object[0])+df.format(new Date()));
                List<Long> ids = new ArrayList<Long>();
                for(DynamicObject row:rows){
                    ids.add(row.getLong("id"));
                }
                // All projects on the page are loaded in one query, with their sections and the
                // purchase project of each line.
                DynamicObject[] projects = BusinessDataServiceHelper.load("bid_project", "id,purprojectset,bidsection,bidsection.sectionname,bidsection.projectentry,projectentry.purentryproject", new QFilter[]{new QFilter("id", "in", ids)});
                for(DynamicObject row:rows){
                    for(DynamicObject obj:projects){
                        if(row.getPkValue().toString().equals(obj.getPkValue().toString())) {
                            // The distinct names of every line's purentryproject across all
                            // sections are joined with commas, and lines without one are skipped.
                            // For example, section A with P1 and P2 plus section B with P1 gives
                            // "P1,P2".
                            String purProjectSet = obj.getDynamicObjectCollection("bidsection").stream()
                            .flatMap(section -> section.getDynamicObjectCollection("projectentry").stream())
                            .map(purDetail -> purDetail.getDynamicObject("purentryproject"))
                            .filter(purProject -> purProject != null)
                            .map(purProject -> purProject.getString("name"))
                            .distinct()
                            .collect(Collectors.joining(","));
                            String before = (String) row.get("purprojectset");
                            // The row and the loaded project are updated only when the summary
                            // changed.
                            if(!purProjectSet.equals(before)){
                                row.set("purprojectset", purProjectSet);
                                obj.set("purprojectset", purProjectSet);
                            }
                        }
                    }
                }
                // Every loaded project on the page is saved on each page fetch, including those
                // whose summary did not change.
                SaveServiceHelper.save(projects);
                BizLog.log(ResManager.loadKDString("列表结束时间","BidProjectListUI_50", "scm-bid-formplugin", new Object[0])+df.format(new Date()));
                return rows;
            }
        });

    }

    // 打开新界面
    public String getOpenFormId(String formType) {
        // Maps a form type key to a fixed bid form id. Unknown keys return null.
        switch (formType) {
            // 点击“修改立项信息”，跳出界面
            case ITEM_ADJUSTPROMSG:
                return "bid_adjustpromsg";

            case "projectprocess":
                return "bid_projectprocess";

            case "announcement":
                return "bid_project_announcement";

            case "announcement_preview":
                return "bid_announcement_preview";
            default:
                return null;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BillList view = (BillList)this.getView().getControl("billlistap");
        String appId = ((BillEntityType) view.getEntityType()).getAppId();
        // 是否启用线上开标
        boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");
        if (!enable) {
            // The release-announcement control is shown only when the online bid-opening parameter
            // is enabled at the root org.
            this.getView().setVisible(Boolean.FALSE, new String[] { "releaseannouncement" });
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[] {"releaseannouncement" });
        }
    }

    /**
     * Checks run in order: project rules, then the function permission, then that no open
     * invitation exists. Each failure cancels the operation with a tip, and only when all pass is
     * the invitation form opened.
     */
    protected void publishInvitation(String appId, Object bidProjectId, BeforeDoOperationEventArgs args) {
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId, appId + "_project");
        if (!checkBeforePubInvitation(bidProject, args)) {
            return;
        }
        long orgId = -1;
        // The permission org is the first main org picked on the list, or -1 when none is picked.
        List<Long> orgIds = ((ListView) this.getView()).getSelectedMainOrgIds();
        if (orgIds != null && orgIds.size() != 0) {
            orgId = orgIds.get(0);
        }
        boolean hasPermission = PermissionHepler.checkPermission("QXX0125", orgId, appId, appId + "_supplierinvitation");
        if (!hasPermission) {
            this.getView().showTipNotification(ResManager.loadKDString("没有邀请函发布的功能权限。", "BidProjectListUI_62",
                "scm-bid-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

        // 判断是否存在未完成的邀请函
        QFilter qFilter = new QFilter("bidproject.id", "=", bidProject.getLong("id"));
        // Any invitation for the project whose status is not XX or X counts as open and blocks
        // publishing a new one.
        QFilter statusFilter = new QFilter("status", "not in", new String[] {"XX", "X"});
        DynamicObjectCollection invitationColl = QueryServiceHelper.query("bid_invitation", "id,status,releasestatus", new QFilter[] {qFilter, statusFilter}, "createtime desc");
        if (invitationColl != null && invitationColl.size() > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("存在未处理的邀请函，请处理完成后再进行操作。", "SupplierInvitationList_7",
                "scm-bid-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        //没有未完成的邀请函,可以继续新建的操作
        showInvitationForm(appId, bidProjectId);
    }

    /**
     * Checks permission BIDINVITE002 against the first selected main org, then opens the
     * invitation list for the project in single-select mode.
     */
    protected void viewInvitation(String appId, Object bidProjectId, BeforeDoOperationEventArgs args) {
        long orgId = -1;
        List<Long> orgIds = ((ListView) this.getView()).getSelectedMainOrgIds();
        if (orgIds != null && orgIds.size() != 0) {
            orgId = orgIds.get(0);
        }
        boolean hasPermission = PermissionHepler.checkPermission("BIDINVITE002", orgId, appId, appId + "_supplierinvitation");
        if (!hasPermission) {
            this.getView().showTipNotification(ResManager.loadKDString("没有查看邀请函的功能权限。", "BidProjectListUI_61",
                "scm-bid-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setCustomParam("bidProjectPk", bidProjectId);
        listShowParameter.setBillFormId(FormTypeConstants.getFormConstant("invitation", this.getClass()));
        listShowParameter.setHasRight(true);
        listShowParameter.setMultiSelect(false);
        listShowParameter.setCaption(ResManager.loadKDString("邀请函列表", "BidProjectListUI_51",
                "scm-bid-formplugin", new Object[0]));
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(listShowParameter);
    }

    protected boolean checkBeforePubInvitation(DynamicObject bidProject, BeforeDoOperationEventArgs args) {
        String billStatus = bidProject.getString("billstatus");
        //邀请函发送原则：1、仅对非公开采购方式的立项发送邀请函；2、且对已审批的立项发起
        DynamicObject bidModel = bidProject.getDynamicObject("bidmode");
        // A project with no bid mode is treated as non-public. Invitations may be sent only for
        // audited projects that are not public bidding.
        boolean isOpenTender = false;
        if (null != bidModel) {
            isOpenTender = BidModeHelper.isPublicBidding(bidProject);
        }
        if (isOpenTender || !BillStatusEnum.AUDITED.getVal().equals(billStatus)) {
            this.getView().showTipNotification(ResManager.loadKDString("仅针对已审核且非公开招标的立项发送邀请函", "BidProjectListUI_55",
                "scm-bid-formplugin", new Object[0]));
            args.setCancel(true);
            return false;
        }

        // Projects without a supplier shortlisting step (supplierinvitation) have nothing to
        // invite.
        boolean isSupplierInvitation = bidProject.getBoolean("supplierinvitation"); // 入围供应商邀请
        if (!isSupplierInvitation) {
            this.getView().showTipNotification(ResManager.loadKDString("该招标立项无入围环节，不需要发送邀请函", "BidProjectListUI_56",
                "scm-bid-formplugin", new Object[0]));
            args.setCancel(true);
            return false;

        }
        else {
            // 检查本次立项是否存在非执行的后续单据
            boolean checkNextStepUnStarted = new BidProjectServiceImpl().checkNextStepUnStarted(bidProject, BidStepEnum.BidProject);
            // The project service reports whether any follow-up step after the project has
            // started. If one has, invitations can no longer be sent.
            if (!checkNextStepUnStarted) {
                this.getView().showTipNotification(ResManager.loadKDString("当前记录已发生后续业务，不允许发送邀请函", "BidProjectListUI_57",
                                "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return false;
            }
        }

        // 无待发送的邀请函情况
        boolean isNeedSend = false;
        // At least one supplier line marked UNSEND in any shortlisting section is needed. The
        // break ends only the inner loop, but the result stays true once set.
        DynamicObjectCollection sectionEntryColl = bidProject.getDynamicObjectCollection("bidrollsection");
        for (DynamicObject sectionEntry : sectionEntryColl) {
            DynamicObjectCollection supplierEntryColl = sectionEntry.getDynamicObjectCollection("supplierentry");
            for (DynamicObject supplierEntry : supplierEntryColl) {
                String invitationStatus = supplierEntry.getString("invitationstatus");
                if ("UNSEND".equals(invitationStatus)) {
                    isNeedSend = true;
                    break;
                }
            }
        }

        if (!isNeedSend) {
            this.getView().showTipNotification(ResManager.loadKDString("无待邀请的供应商，不允许发送邀请函", "BidProjectListUI_58",
                    "scm-bid-formplugin", new Object[0]));
            args.setCancel(true);
            return false;
        }
        return true;
    }

    protected void showInvitationForm(String appId, Object bidProjectId) {
        Object invitationId = null;
        // 新建状态的邀请函id
        QFilter qFilter = new QFilter("bidproject.id", "=", bidProjectId);
        // The newest invitation in status "A" for the project is reused if one exists, so an
        // unfinished draft is edited instead of duplicated.
        QFilter statusFilter = new QFilter("status", "=", "A");
        DynamicObject[] invitationCol = BusinessDataServiceHelper.load(appId + "_invitation", "id,status", new QFilter[] {qFilter, statusFilter}, "createtime desc");
        if (invitationCol != null && invitationCol.length > 0) {
            invitationId = invitationCol[0].get("id");
        }

        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(FormTypeConstants.getFormConstant("invitation", this.getClass()));

        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.MainNewTabPage);
        showParameter.setOpenStyle(openStyle);
        showParameter.setCustomParam("bidProjectId", bidProjectId);

        // 如果是从状态为新建的邀请函，则传递邀请函id
        showParameter.setPkId(invitationId);
        showParameter.setCaption(ResManager.loadKDString("邀请函发布", "BidProjectListUI_59",
                "scm-bid-formplugin", new Object[0]));
        // With no draft found, the primary key stays null and the form opens in add-new mode.
        // Otherwise it opens the draft in edit mode.
        showParameter.setStatus(invitationId == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        // Registers this plugin as the close callback under the key "publishInvitation".
        CloseCallBack closeCallBack = new CloseCallBack(this, "publishInvitation");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }
}
