/*
 * Drives a tree-and-list screen for templates: the tree on the left holds template types, and the
 * list shows templates filtered by the chosen type node and by purchasing organization. Each
 * initialize first makes sure a type record with model type "bidassinvite" exists and saves its
 * localized name. The tree is assembled from the service's node lists in getNodes, and
 * buildTreeListFilter turns the chosen node into a filter on the "type" field. Before an operation
 * runs, checkPermisstion vets its key and "new" and "submitaudit" get extra guards. After a
 * successful "setdefault" or "submitaudit" the list control is reloaded; the optional "modelType"
 * show parameter narrows both the tree and the root-level filter.
 */
package kd.scm.bid.formplugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.basedata.ITemplateMangeService;
import kd.scm.bid.business.basedata.serviceImpl.TemplateMangeServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.constant.entity.DefaultOrgReg;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.util.DefaultOrgUtil;
import kd.scm.bid.common.util.ReWfUtil;
import kd.scm.bid.formplugin.bill.util.PermissionUtils;

/**
 * 模板管理列表界面
 */
public class TemplateMangeList extends StandardTreeListPlugin {

    /**
     * Supplies the tree nodes used by getNodes and buildAppQFilter. It is protected, so a subclass
     * may assign another implementation.
     */
    protected ITemplateMangeService templateMangeService = new TemplateMangeServiceImpl();

    /**
     * Key of the tree's button panel, which initTreeToolbar hides.
     */
    private final static String KEY_TREEBUTTONPANEL = "flexpanel_treebtn";

    /**
     * Operation key of the combined submit-and-audit action. It is matched in beforeDoOperation,
     * afterDoOperation and checkPermisstion.
     */
    private final static String SUBMIT_AUDIT = "submitaudit";

    @Override
    public void initialize() {
        // Runs before super.initialize and on every initialize, so each opening of the list writes
        // the type record, either as an insert or as a rename update.
        createTemplateType();
        super.initialize();
        // 隐藏 iscontainnow 字段
        this.getView().setVisible(Boolean.FALSE, "iscontainnow");
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        e.getFormShowParameter().getServiceAppId();
        RequestContext.get().getOrgId();
        FormTypeConstants.getFormConstant("templatemanage", getClass());
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        QFilter orgFilter = null;
        boolean isOrg = false;

        // The rewrite happens only when filters already exist. With a null or empty list, neither
        // the organization filter nor the entity type filter is added.
        if (!CollectionUtils.isEmpty(qFilters)) {
            // 将按组织名称的过滤转换为按组织id的过滤
            Optional<QFilter> of = qFilters.stream().filter(f -> {
                return "org.name".equals(f.getProperty());
            }).findFirst();
            if (of.isPresent()) {
                isOrg = true;
                QFilter f = of.get();
                // The name-based filter is dropped and replaced by an id-based one. The user's
                // compare operator and value are reused for the bos_org lookup. Example: org.name
                // like "East%" finds orgs with ids 101 and 102, and the list then filters on org
                // in (101, 102).
                qFilters.remove(f);
                // 先将组织名称转为id查询
                DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id",
                    new QFilter[]{new QFilter("name", f.getCP(), f.getValue())});
                // If no organization matches, the id set is empty and the "in" filter is built
                // with no ids.
                Set<?> orgIds = orgs.stream().map(org -> org.get("id")).collect(Collectors.toSet());
                orgFilter = new QFilter("org", "in", orgIds);
            }

            // The orgs selected in the list's main-org picker apply only when no name filter was
            // found, so a typed name filter takes precedence over the picker.
            List<Long> orgIds = ((ListView) getView()).getSelectedMainOrgIds();
            if (orgIds != null && orgIds.size() != 0 && !isOrg) {
                orgFilter = new QFilter("org", "in", orgIds);
            }
            if (orgFilter!=null) {
                qFilters.add(orgFilter);
            }
            // Limits rows to the entity type of the templatemanage form constant resolved for this
            // class.
            qFilters.add(new QFilter("entitytypeid", "=",
                FormTypeConstants.getFormConstant("templatemanage", getClass())));
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String operateKey = evt.getItemKey();
        if (StringUtils.equals(operateKey, "setdefault")) {
            ListSelectedRowCollection src = ((IListView) this.getView()).getSelectedRows();
            // Only a selection of more than one row is blocked; zero or one row goes on to the
            // operation.
            if (src != null && src.size() > 1) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("设置默认不允许多选。", "TemplateMangeList_1",
                        "scm-bid-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void beforeBindData(EventObject eventobject) {
        super.beforeBindData(eventobject);
        // 隐藏 iscontainnow 字段
        this.getView().setVisible(Boolean.FALSE, "iscontainnow");
    }

    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        this.getView().setVisible(Boolean.FALSE, KEY_TREEBUTTONPANEL);
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        TreeNode root = this.getTreeModel().getRoot();
        String currNodeId = (String) e.getNodeId();
        TreeNode currNode = root.getTreeNode(currNodeId, 10);
        // A node that already has children returns them as they are. The root with no children is
        // rebuilt from the service through getNodes. Any other childless node gets an empty list,
        // so expanding it shows nothing.
        if (currNode.getChildren() != null && !currNode.getChildren().isEmpty()) {
            e.setChildNodes(currNode.getChildren());
        } else if (StringUtils.equals(currNodeId, root.getId())) {
            List<TreeNode> roots = this.getNodes();
            e.setChildNodes(roots);
        } else {
            e.setChildNodes(new ArrayList<>());
        }
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        super.buildTreeListFilter(e);
        String currentNode = e.getNodeId().toString();
        // The node id becomes a filter on the template's "type" field; buildAppQFilter decides
        // whether that is all rows, one type or a set of type ids.
        QFilter filter = this.buildAppQFilter("type", currentNode);
        e.addQFilter(filter);
        e.setCancel(true);
    }

    private List<TreeNode> getNodes() {
        // A missing modelType parameter becomes an empty string before it is passed to the
        // service.
        String modelType = (String) this.getView().getFormShowParameter().getCustomParam("modelType");
        if (modelType == null) {
            modelType="";
        }
        // The service is queried twice, with flags 1 and 0. Only the first result is returned at
        // the end; the second supplies nodes to hang beneath it.
        List<TreeNode> rootNodes = this.templateMangeService.listNodes(modelType,1);
        List<TreeNode> notRootNodes = this.templateMangeService.listNodes(modelType,0);
        // Nodes are keyed by id. If an id appears in both lists, the entry from notRootNodes
        // replaces the one from rootNodes in the map.
        Map<String, TreeNode> allNodes = new HashMap<>(rootNodes.size() + notRootNodes.size());

        for (TreeNode node : rootNodes) {
            allNodes.put(node.getId(), node);
        }

        for (TreeNode node : notRootNodes) {
            allNodes.put(node.getId(), node);
        }

        // Each node is attached to the node whose id equals its parent id, if that parent is in
        // the map. Example: A (id 1, parent 0) and B (id 2, parent 1) gives A a child B, and A is
        // returned. A node whose parent is absent stays detached.
        for (TreeNode node : allNodes.values()) {
            TreeNode parentNode = allNodes.get(node.getParentid());
            if (parentNode != null) {
                parentNode.addChild(node);
            }
        }

        return rootNodes;
    }

    private QFilter buildAppQFilter(String appIdFldKey, String currentNodeId) {
        String modelType = (String) this.getView().getFormShowParameter().getCustomParam("modelType");
        // At the root with no modelType, "name is not null" matches every named record, so the
        // list shows all templates.
        if (modelType == null && currentNodeId.equals(this.getTreeModel().getRoot().getId()) ) {
            return new QFilter("name", "is not null", "");
        }
        TreeNode selectNode = null;
        Map<String, TreeNode> allNodes = new HashMap(16);
        // At the root with a modelType, the filter is the set of type ids the service returns for
        // that model type. Node ids are strings parsed with Long.valueOf.
        if (modelType!=null && currentNodeId.equals(this.getTreeModel().getRoot().getId()) ) {
            List<TreeNode> nodesByModelType = this.templateMangeService.getTypeByModelType(modelType);
            List<Long> nodesByModelTypeIds = nodesByModelType.stream().map(c -> Long.valueOf(c.getId())).collect(Collectors.toList());
            return new QFilter(appIdFldKey, "in", nodesByModelTypeIds.toArray(new Long[nodesByModelTypeIds.size()]));
        } else {
            List<TreeNode> nodes = this.templateMangeService.listAllNodes();
            for (TreeNode node : nodes) {
                allNodes.put(node.getId(), node);
            }
            selectNode = allNodes.get(currentNodeId);
            // A node whose parent id is "0" is top level, so the filter matches that one type id
            // exactly.
            if ((selectNode != null) && selectNode.getParentid().equals("0"))
                return new QFilter(appIdFldKey, "=", Long.valueOf(currentNodeId));
            // For deeper nodes, the node's id and every ancestor id up to the top level are
            // collected. Templates of the node's own type and of each enclosing type are therefore
            // listed.
            List<String> parentIds = new ArrayList();
            parentIds.add(currentNodeId);
            String curParentId = selectNode != null ? selectNode.getParentid() : "0";
            // Trace: node 30 with parent 20, whose parent is 10, whose parent is "0". Add 30, then
            // set cur to 20. Add 20, then set cur to 10. Add 10, then cur becomes "0" and the loop
            // stops. The filter is type in (30, 20, 10).
            do {
                parentIds.add(curParentId);
                curParentId = allNodes.get(curParentId).getParentid();
            } while (!curParentId.equals("0"));
            List<Long> parentLongIds = parentIds.stream().map(c -> Long.valueOf(c)).collect(Collectors.toList());
            return new QFilter(appIdFldKey, "in", parentLongIds.toArray(new Long[parentLongIds.size()]));
        }
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // The "iscopy" parameter chooses the path. When true, the selected row's key is passed to
        // the opened form as sourceTemplateId. When false, nothing is set. When absent, the tree's
        // current node is passed as "type".
        Boolean isCopy = (Boolean)e.getParameter().getCustomParam("iscopy");
        if(isCopy != null){
            if(isCopy){
                ListSelectedRow sr = ((IListView)this.getView()).getCurrentSelectedRowInfo();
                Object id = sr.getPrimaryKeyValue();
                e.getParameter().setCustomParam("sourceTemplateId",id);
            }
        }else{
            String currentNode = this.getTreeModel().getCurrentNodeId().toString();
            // At the root no type is preset for the new bill.
            if (currentNode.equals(this.getTreeModel().getRoot().getId())) {
                return;
            }
            e.getParameter().setCustomParam("type", currentNode);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        OperationResult opResult = args.getOperationResult();
        // A failed result stops here. A null result is treated like success and falls through to
        // the refreshes.
        if (opResult != null && !opResult.isSuccess()) {
            return;
        }

        String operateKey = formOperate.getOperateKey();
        if (StringUtils.equals(operateKey, "setdefault")) {
            // Reloads the billlistap list control so its rows reflect the state after the
            // operation.
            BillList billList = this.getView().getControl("billlistap");
            billList.refresh();
        }
        // After a successful submit-and-audit, a success tip is shown and the list is reloaded in
        // the same way.
        if(StringUtils.equals(operateKey, SUBMIT_AUDIT)){
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("提交并审核成功。", "TemplateMangeList_2",
                            "scm-bid-formplugin", new Object[0]));
            BillList billList = this.getView().getControl("billlistap");
            billList.refresh();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        ListSelectedRowCollection listSelectedRowColl = ((IListView) this.getView()).getSelectedRows();
        // Every operation is checked for permission first. A non-blank message cancels the
        // operation and is shown in an OK-only confirm box before any other guard runs.
        String tipMsg = this.checkPermisstion(operateKey, listSelectedRowColl);
        if (!StringUtils.isBlank(tipMsg)) {
            this.getView().showConfirm(tipMsg, MessageBoxOptions.OK);
            args.setCancel(true);
            return;
        }

        String appId = this.getView().getFormShowParameter().getServiceAppId();
        String formId = FormTypeConstants.getFormConstant("templatemanage", getClass());
        // The default organization is resolved from the app id, form id, current control filters
        // and the "org.id" field. The result may be null.
        DefaultOrgReg defaultOrgReg = new DefaultOrgReg(appId, "02", formId, getControlFilters(), "org.id");
        Long orgId = DefaultOrgUtil.getListUIDefaultOrg(defaultOrgReg);

        if (StringUtils.equals(operateKey, "new")) {
            // Creating a template requires a resolved default organization; without one the
            // operation is cancelled.
            if (orgId == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择一个采购组织。", "TemplateMangeList_3",
                                "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        } else if (StringUtils.equals(operateKey, SUBMIT_AUDIT)) {
            // Submit-and-audit is refused while ReWfUtil.hasEableProcess reports true for this
            // form.
            boolean flag = ReWfUtil.hasEableProcess(formId);
            if(flag){
                this.getView().showConfirm(
                        ResManager.loadKDString("已经启动审批流，无法操作提交并审核", "TemplateMangeList_4",
                                "scm-bid-formplugin", new Object[0]), MessageBoxOptions.OK);
                args.setCancel(true);
                return;
            }
            // 已审核且已启用的数据不允许再次提交并审核
            DynamicObject[] datas = BusinessDataServiceHelper.load(listSelectedRowColl.getPrimaryKeyValues(),
                    EntityMetadataCache.getDataEntityType(formId));
            // One selected row that is both audited and enabled ("1") is enough to cancel the
            // whole operation, even if the other rows qualify.
            for (DynamicObject data : datas) {
                String status = data.getString("status");
                String enable = data.getString("enable");
                if (BillStatusEnum.AUDITED.getVal().equals(status) && "1".equals(enable)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("只有暂存的数据才允许点击提交并审核。", "TemplateMangeList_5",
                                    "scm-bid-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * 根据当前用户的权限，检查是否有操作权限
     *
     * @param opkey 操作的key
     */
    public String checkPermisstion(String opkey, ListSelectedRowCollection listSelectedRowColl) {
        // Each known operation key maps to one permission item, checked against the org chosen by
        // getOrgId. The first check that fails returns its localized message. Unknown keys, and
        // keys whose check passes, fall through to an empty string, which beforeDoOperation treats
        // as allowed.
        String appId = this.getView().getFormShowParameter().getServiceAppId();
        String formId = FormTypeConstants.getFormConstant("templatemanage", getClass());
        long orgId = getOrgId();
        if ("new".equals(opkey)) {
            // 判断当前用户是否有新增的权限
            boolean haspermission = PermissionUtils.checkPermission("QXX0002", orgId, appId, formId);
            if (!haspermission) {
                return ResManager.loadKDString("该用户没有新增的权限，请联系管理员！",
                        "TemplateMangeList_6", "scm-bid-formplugin", new Object[0]);
            }
        }

        if ("save".equals(opkey)) {
            // 判断当前用户是否有保存的权限
            boolean haspermission = PermissionUtils.checkPermission("QXX0196", orgId, appId, formId);
            if (!haspermission) {
                return ResManager.loadKDString("该用户没有保存的权限，请联系管理员！",
                        "TemplateMangeList_7", "scm-bid-formplugin", new Object[0]);
            }
        }

        if ("modify".equals(opkey)) {
            // 判断当前用户是否有修改的权限
            boolean haspermission =
                    PermissionUtils.checkPermission("QXX0003", orgId, appId, formId);
            if (!haspermission) {
                return ResManager.loadKDString("该用户没有修改的权限，请联系管理员！",
                        "TemplateMangeList_8", "scm-bid-formplugin", new Object[0]);
            }
        }

        if ("submit".equals(opkey)) {
            // 判断当前用户是否有提交的权限
            boolean haspermission =
                    PermissionUtils.checkPermission("QXX0009", orgId, appId, formId);
            if (!haspermission) {
                return ResManager.loadKDString("该用户没有提交的权限，请联系管理员！",
                        "TemplateMangeList_9", "scm-bid-formplugin", new Object[0]);
            }
        }

        if ("unsubmit".equals(opkey)) {
            // 判断当前用户是否有撤销的权限
            boolean haspermission =
                    PermissionUtils.checkPermission("QXX0010", orgId, appId, formId);
            if (!haspermission) {
                return ResManager.loadKDString("该用户没有撤销的权限，请联系管理员！",
                        "TemplateMangeList_10", "scm-bid-formplugin", new Object[0]);
            }
        }

        if ("enable".equals(opkey)) {
            // 判断当前用户是否有启用的权限
            boolean haspermission =
                    PermissionUtils.checkPermission("QXX0008", orgId, appId, formId);
            if (!haspermission) {
                return ResManager.loadKDString("该用户没有启用的权限，请联系管理员！",
                        "TemplateMangeList_11", "scm-bid-formplugin", new Object[0]);
            }
        }

        if ("disable".equals(opkey)) {
            // 判断当前用户是否有禁用的权限
            boolean haspermission =
                    PermissionUtils.checkPermission("QXX0011", orgId, appId, formId);
            if (!haspermission) {
                return ResManager.loadKDString("该用户没有禁用的权限，请联系管理员！",
                        "TemplateMangeList_12", "scm-bid-formplugin", new Object[0]);
            }
        }

        if ("setdefault".equals(opkey)) {
            // 判断当前用户是否有设为默认的权限
            boolean haspermission =
                    PermissionUtils.checkPermission("setdefault", orgId, appId, formId);
            if (!haspermission) {
                return ResManager.loadKDString("该用户没有设为默认的权限，请联系管理员！",
                        "TemplateMangeList_13", "scm-bid-formplugin", new Object[0]);
            }
        }

        if ("delete".equals(opkey)) {
            // 判断当前用户是否有删除的权限
            boolean haspermission =
                    PermissionUtils.checkPermission("QXX0004", orgId, appId, formId);
            if (!haspermission) {
                return ResManager.loadKDString("该用户没有删除的权限，请联系管理员！",
                        "TemplateMangeList_14", "scm-bid-formplugin", new Object[0]);
            }
        }

        if ("audit".equals(opkey)) {
            // 判断当前用户是否有审核的权限
            boolean haspermission =
                    PermissionUtils.checkPermission("QXX0006", orgId, appId, formId);
            if (!haspermission) {
                return ResManager.loadKDString("该用户没有审核的权限，请联系管理员！",
                        "TemplateMangeList_15", "scm-bid-formplugin", new Object[0]);
            }
        }

        if ("unaudit".equals(opkey)) {
            // 判断当前用户是否有反审核的权限
            boolean haspermission =
                    PermissionUtils.checkPermission("QXX0007", orgId, appId, formId);
            if (!haspermission) {
                return ResManager.loadKDString("该用户没有反审核的权限，请联系管理员！",
                        "TemplateMangeList_16", "scm-bid-formplugin", new Object[0]);
            }
        }
        if (SUBMIT_AUDIT.equals(opkey)) {
            // 判断当前用户是否有提交并审核的权限
            boolean haspermission =
                    PermissionUtils.checkPermission("SubmitAudit", orgId, appId, formId);
            if (!haspermission) {
                return ResManager.loadKDString("该用户没有提交并审核的权限，请联系管理员！",
                        "TemplateMangeList_17", "scm-bid-formplugin", new Object[0]);
            }
        }
        // An empty string means no objection. The caller tests it with isBlank.
        return "";
    }

    private long getOrgId() {
        long orgId = -1;
        // The first selected main org is used; for example, a selection of [5, 8] gives 5. With no
        // selection, the request context's org is used instead.
        List<Long> mainOrgIds = ((ListView) this.getView()).getSelectedMainOrgIds();
        if (mainOrgIds == null || mainOrgIds.size() == 0) {
            orgId = RequestContext.get().getOrgId();
        } else {
            orgId = mainOrgIds.get(0);
        }
        return orgId;
    }


    public void createTemplateType() {
        String billKey = FormTypeConstants.getFormConstant("templatetype", getClass());
        // The type record is located by model type "bidassinvite", not by its id or number.
        QFilter qFilter = new QFilter("modeltype", "=", "bidassinvite");
        boolean exists = QueryServiceHelper.exists(billKey, qFilter.toArray());
        DynamicObject[] ids;
        // When no record is found, a new one is built with an ORM-generated id. Its number, name,
        // longnumber and fullname are all set to the localized name, and it is marked as a leaf.
        if (!exists) {
            DynamicObject templateType = new DynamicObject(EntityMetadataCache.getDataEntityType(billKey));
            String name = ResManager.loadKDString("评标邀请函", "TemplateMangeList_18",
                    "scm-bid-formplugin", new Object[0]);
            ORM orm = ORM.create();
            long genLongId = orm.genLongId(EntityMetadataCache.getDataEntityType(billKey));
            templateType.set("id", genLongId);
            templateType.set("number", name);
            templateType.set("name", name);
            templateType.set("longnumber", name);
            templateType.set("fullname", name);
            templateType.set("isleaf", Boolean.TRUE);
            templateType.set("modeltype", "bidassinvite");
            SaveServiceHelper.save(new DynamicObject[] {templateType});
        } else {
            ids = BusinessDataServiceHelper.load(billKey,
                    "id,number,name,longnumber,fullname", qFilter.toArray());
            // When records exist, only the first one loaded is renamed and saved. Its four name
            // fields are reset to the localized text on every initialize, following the current
            // language.
            DynamicObject data = ids[0];
            String name = ResManager.loadKDString("评标邀请函", "TemplateMangeList_18",
                    "scm-bid-formplugin", new Object[0]);
            data.set("number", name);
            data.set("name", name);
            data.set("longnumber", name);
            data.set("fullname", name);
            SaveServiceHelper.save(new DynamicObject[] {data});
        }
    }
}
