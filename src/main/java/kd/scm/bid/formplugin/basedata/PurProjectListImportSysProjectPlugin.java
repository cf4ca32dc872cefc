/*
 * Runs the purchase project list: it checks row deletes and child creation, opens a project picker
 * after the import operation succeeds, and imports the picked projects when that picker closes.
 * The page cache links the handlers. setFilter stores the default org id, which afterDoOperation
 * reads. billListHyperLinkClick stores the clicked row id, which confirmCallBack reads. Confirm
 * dialogs raised in beforeItemClick and billListHyperLinkClick come back through confirmCallBack,
 * keyed by their callback ids. Modal forms come back through closedCallBack, keyed by BD_PROJECT
 * or BID_PURPROJECT.
 */
package kd.scm.bid.formplugin.basedata;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.bid.business.basedata.IPurProjectService;
import kd.scm.bid.business.basedata.serviceImpl.PurProjectServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.constant.entity.DefaultOrgReg;
import kd.scm.bid.common.util.DefaultOrgUtil;

/**
 * 采购项目列表插件
 */
public class PurProjectListImportSysProjectPlugin extends AbstractListPlugin {
    //实体标识--房产项目
    public static final String REBM_PURPROJECT = "rebm_purproject";
    //实体标识--采购项目
    public static final String BID_PURPROJECT = "bid_purproject";
    //实体标识--主系统项目
    public static final String BD_PROJECT = "bd_project";
    //引入系统项目操作
    public static final String IMPORTSYSPROJECT = "importsysproject";
    //禁用链接点击事件
    public static final String DISABLELINKCLICK = "disablelinkclick";
    //删除整树
    public static final String NEEDDELETEALLTREE = "needdeletealltree";
    //缓存行id
    public static final String CACHEFOCUSROWPKID = "cachefocusrowpkid";
    //缓存orgid的QFilter
    public static final String CACHEORGIDQFILTER = "cacheorgidqfilter";
    //列表行删除按钮
    public static final String TBLDELETE = "tbldel";

    /**
     * Service that closedCallBack calls once for each picked bd_project record. Because the field
     * is protected, subclasses can read or reassign it.
     */
    protected IPurProjectService purProjectService = new PurProjectServiceImpl();

    /**
     * Resolves the list's default org from the app id, the form id mapped for "purproject" and the
     * current control filters, then caches it as a string under CACHEORGIDQFILTER. It adds no
     * filter to the event itself. When no org resolves, nothing is written, and afterDoOperation
     * then skips the useorg condition unless an earlier value is still cached.
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        String appId = this.getView().getFormShowParameter().getServiceAppId();
        String formId = FormTypeConstants.getFormConstant("purproject", this.getClass());
        DefaultOrgReg defaultOrgReg = new DefaultOrgReg(appId, "02", formId, getControlFilters(), "org.id");
        Long orgId = DefaultOrgUtil.getListUIDefaultOrg(defaultOrgReg);
        if (orgId != null) {
            this.getPageCache().put(CACHEORGIDQFILTER, String.valueOf(orgId));
        }
    }

    /**
     * Left empty, so the list data provider is created without changes from this plugin.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    /**
     * Only the row delete item (TBLDELETE) is checked. A tip cancels the click if any selected row
     * has children or is enabled. Otherwise the click may be cancelled so the user can confirm
     * deleting the whole tree; a Yes answer runs "delete" through confirmCallBack.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String purProjectEntityNumber = FormTypeConstants.getFormConstant("purproject", this.getClass());
        ListSelectedRowCollection listSelectedRowCollection = ((IListView) this.getView()).getSelectedRows();
        // An empty selection returns before any check; the delete branch below relies on the
        // collection being non-null.
        if (listSelectedRowCollection != null && listSelectedRowCollection.size() == 0) {
            return;
        }
        if (evt.getItemKey().equals(TBLDELETE)) {
            //如果选中的数据存在下级则禁止删除。
            Set<Object> idSet = new HashSet<>();
            // The primary keys of the selected rows form the set used in every "in" filter that
            // follows.
            for (ListSelectedRow listSelectedRow : listSelectedRowCollection) {
                idSet.add(listSelectedRow.getPrimaryKeyValue());
            }
            //加载下级采购项目数据
            DynamicObject[] sonPurProjectLoadArray = BusinessDataServiceHelper.load(purProjectEntityNumber
                    , "id"
                    , new QFilter[]{new QFilter("parent", "in", idSet)});
            // Any child under any selected row blocks the delete, so past this point each selected
            // row is a leaf.
            if (sonPurProjectLoadArray != null && sonPurProjectLoadArray.length > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("仅支持删除末级节点项目。"
                        , "PurProjectListImportSysProjectPlugin_0", "scm-bid-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            DynamicObject[] purProjectEnableArray = BusinessDataServiceHelper.load(purProjectEntityNumber
                    , "enable", new QFilter[]{new QFilter("id", "in", idSet)});
            // A single enabled row in the selection cancels the delete for all selected rows.
            for (DynamicObject purProjectEnableArrayOne : purProjectEnableArray) {
                if (purProjectEnableArrayOne.getBoolean("enable")) {
                    this.getView().showTipNotification(ResManager.loadKDString("数据已经启用，不能删除。"
                            , "PurProjectListImportSysProjectPlugin_1", "scm-bid-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }
            // Uses the same parent filter as the child check above; since that check returned on
            // any hit, this load normally comes back empty, and the length-zero branches below do
            // the work.
            DynamicObject[] purProjectLoadArray = BusinessDataServiceHelper.load(purProjectEntityNumber
                    , String.join(",", "parent", "id")
                    , new QFilter[]{new QFilter("parent", "in", idSet)});
            //父级id集合(去除的选中集合)
            Set<Object> parentIdSet = new HashSet<>();
            //删除末级ID集合
            Set<Object> lastLevelIdSet = new HashSet<>();
            //删除末级父级ID集合
            Set<Object> lastLevelParentIdSet = new HashSet<>();
            //确认是否需要弹出树整删的确认实现
            if (purProjectLoadArray != null && purProjectLoadArray.length > 0) {
                // For each loaded child, a parent that is itself selected goes into parentIdSet
                // (the selection holds a subtree). A parent outside the selection is recorded as
                // both a last-level id and a last-level parent id.
                for (DynamicObject purProjectLoadOne : purProjectLoadArray) {
                    DynamicObject purProjectParent = purProjectLoadOne.getDynamicObject("parent");
                    if (purProjectParent != null) {
                        Object purProjectParentPkValue = purProjectParent.getPkValue();
                        //如果父级ID在选中集合中
                        if (idSet.contains(purProjectParentPkValue)) {
                            parentIdSet.add(purProjectParentPkValue);
                        } else {
                            //父级ID不在选中集合中，代表选中删除项包含末级
                            lastLevelIdSet.add(purProjectParentPkValue);
                            lastLevelParentIdSet.add(purProjectParentPkValue);
                        }
                    }
                }
            }
            //选中项均无下级时，收集选中项的父级ID
            if (purProjectLoadArray != null && purProjectLoadArray.length == 0) {
                // When the selection has no children, the selected rows' own parents are
                // collected; top-level rows have a null parent and add nothing. Example: selecting
                // leaves 11 and 12 under parent 1 gives lastLevelParentIdSet {1}.
                DynamicObject[] lastPurProjectLoadArray = BusinessDataServiceHelper.load(purProjectEntityNumber
                        , String.join(",", "parent", "id")
                        , new QFilter[]{new QFilter("id", "in", idSet)});
                for (DynamicObject lastPurProjectLoadArrayOne : lastPurProjectLoadArray) {
                    DynamicObject lastPurProjectParent = lastPurProjectLoadArrayOne.getDynamicObject("parent");
                    if (lastPurProjectParent != null) {
                        lastLevelParentIdSet.add(lastPurProjectParent.getPkValue());
                    }
                }

            }
            //选中项均为末级时，末级ID集合即为选中集合
            if (purProjectLoadArray != null && purProjectLoadArray.length == 0) {
                // lastLevelIdSet now refers to idSet itself, not a copy, so both names point to
                // the selected keys.
                lastLevelIdSet = idSet;
            }
            // Stays false unless a selected row is a loaded parent or a last-level row sits under
            // some parent. When it stays false, the click is not cancelled and the standard delete
            // proceeds.
            boolean needConFirm = false;
            //判断父级是否为空，当前行中ID是否被其他项目的父级选择过
            if (!needConFirm && parentIdSet != null) {
                // True when any selected row was found as the parent of a loaded row.
                needConFirm = parentIdSet.size() > 0;
            }
            //判断当前集合中是否包含树结构
            if (!needConFirm && lastLevelIdSet != null && lastLevelIdSet.size() > 0) {
                // True as soon as one last-level row has a parent, that is, it is not a top-level
                // project. Selecting only top-level leaves never sets it.
                DynamicObject[] lastLevelPurProjectLoadArray = BusinessDataServiceHelper.load(purProjectEntityNumber
                        , String.join(",", "parent", "id")
                        , new QFilter[]{new QFilter("id", "in", lastLevelIdSet)});
                for (DynamicObject lastLevelPurProjectLoadOne : lastLevelPurProjectLoadArray) {
                    DynamicObject lastLevelPurProjectParent = lastLevelPurProjectLoadOne.getDynamicObject("parent");
                    if (lastLevelPurProjectParent != null) {
                        needConFirm = true;
                        break;
                    }
                }
            }
            //判断当前删除项的父节点对应的其他子项是否全部被选择
            if (needConFirm && lastLevelIdSet != null && lastLevelIdSet.size() > 0) {
                // Looks for siblings: rows under the same parents that are not in the delete set.
                // Example: parent 1 has children 11, 12 and 13. Selecting 11 and 12 finds 13, so
                // no prompt appears. Selecting all three finds none, so the confirm is shown.
                DynamicObject[] sameLevelPurProjectArray = BusinessDataServiceHelper.load(purProjectEntityNumber
                        , "id"
                        , new QFilter[]{new QFilter("parent", "in", lastLevelParentIdSet)
                                , new QFilter("id", "not in", lastLevelIdSet)});
                //删除项父级节点下没有其他项目
                if (sameLevelPurProjectArray == null || sameLevelPurProjectArray.length <= 0) {
                    //删除整树
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(NEEDDELETEALLTREE, this);
                    // The listener's NEEDDELETEALLTREE id routes the answer to the matching branch
                    // of confirmCallBack.
                    String confirmTip = ResManager.loadKDString("删除采购项目，系统将会连带删除该项目树中所有项目，是否继续。"
                            , "PurProjectListImportSysProjectPlugin_2", "scm-bid-formplugin", new Object[0]);
                    this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                    // Cancelling stops this click; deletion runs later only if the user answers
                    // Yes.
                    evt.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * Handles "new" and IMPORTSYSPROJECT. For "new", it cancels the standard operation and opens
     * the bill form itself in a modal, with the focus row as parentId. It refuses child creation
     * when the focus row no longer exists, when the row's source is not "addnew", or when
     * documents outside the project entities reference it.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if ("new".equals(operateKey)) {
            Object focusRowPkId = ((IListView) this.getView()).getFocusRowPkId();
            if (focusRowPkId != null) {
                //判断当前id是否存在，如果存在还需要执行新增下级操作，否则认为焦点行被用户删除。
                boolean focusRowExists = QueryServiceHelper.exists(BID_PURPROJECT, focusRowPkId);
                if (!focusRowExists) {
                    this.getView().showTipNotification(ResManager.loadKDString("数据不存在或已被删除，请刷新页面后重试。"
                            , "PurProjectListImportSysProjectPlugin_3", "scm-bid-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // Loads only projectsource. A null result skips every check below, and the form
                // still opens with the focus row as parent.
                DynamicObject purProject = BusinessDataServiceHelper.loadSingle(focusRowPkId, BID_PURPROJECT, "projectsource");
                if (purProject != null) {
                    boolean needReturn = false;
                    String message = "";
                    String projectSource = purProject.getString("projectsource");
                    //只有新增来源的项目可以新增下级
                    if (!"addnew".equals(projectSource)) {
                        needReturn = true;
                        if ("ec".equals(projectSource)) {
                            message = ResManager.loadKDString("该项目由建筑工程项目同步，请通过源单维护下级。"
                                    , "PurProjectListImportSysProjectPlugin_4", "scm-bid-formplugin", new Object[0]);
                        } else if ("remd".equals(projectSource)) {
                            message = ResManager.loadKDString("该项目由地产主数据项目同步，请通过源单维护下级。"
                                    , "PurProjectListImportSysProjectPlugin_5", "scm-bid-formplugin", new Object[0]);
                        } else if ("sys".equals(projectSource)) {
                            message = ResManager.loadKDString("该项目由系统云项目同步，请通过源单维护下级。"
                                    , "PurProjectListImportSysProjectPlugin_6", "scm-bid-formplugin", new Object[0]);
                        } else if ("eas".equals(projectSource)) {
                            message = ResManager.loadKDString("该项目由EAS工程项目同步，请通过源单维护下级。"
                                    , "PurProjectListImportSysProjectPlugin_7", "scm-bid-formplugin", new Object[0]);
                        } else {
                            message = ResManager.loadKDString("历史数据需要执行调度计划后重试。"
                                    , "PurProjectListImportSysProjectPlugin_8", "scm-bid-formplugin", new Object[0]);
                        }
                    }
                    // Runs whatever the source is. Passing true ignores references held by
                    // bid_purproject or rebm_purproject rows. When a reference is found, its
                    // message replaces any source message set above.
                    if (checkPurProjectRefrence(focusRowPkId, true)) {
                        needReturn = true;
                        message = ResManager.loadKDString("该项目已被其他业务单据引用，不允许新增下级。"
                                , "PurProjectListImportSysProjectPlugin_9", "scm-bid-formplugin", new Object[0]);
                    }
                    if (needReturn) {
                        this.getView().showTipNotification(message);
                        args.setCancel(needReturn);
                        return;
                    }
                }
            }
            //打开新增页面，有焦点行时以其作为上级
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId((((IListView) this.getView()).getBillFormId()));
            billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            billShowParameter.setStatus(OperationStatus.ADDNEW);
            if (focusRowPkId != null) {
                billShowParameter.setCustomParam("parentId", focusRowPkId);
            }
            // The BID_PURPROJECT action id makes closedCallBack refresh the list when this form
            // closes.
            CloseCallBack callback = new CloseCallBack(this, BID_PURPROJECT);
            billShowParameter.setCloseCallBack(callback);
            this.getView().showForm(billShowParameter);
            // The standard "new" operation is cancelled because this handler has already shown the
            // form itself.
            args.setCancel(true);
            return;
        } else if (IMPORTSYSPROJECT.equals(operateKey)) {
            //校验是否有导入权限
            QFilter[] filter = new QFilter[]{new QFilter("number", "=", "QXX0429")};
            DynamicObject permissionObj = BusinessDataServiceHelper.loadSingle("perm_permitem", "id,number", filter);
            int hasPermission = 0;
            if (permissionObj != null) {
                Long userId = Long.parseLong(RequestContext.get().getUserId());
                Long orgId = RequestContext.get().getOrgId();
                String permItemId = permissionObj.get("id").toString();
                // The check uses the request context's user and current org plus the list's bill
                // form. Only a result of exactly 1 counts as granted; every other value cancels
                // the import.
                hasPermission = PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId,
                        this.getView().getFormShowParameter().getServiceAppId(),
                        ((IListView) this.getView()).getBillFormId(), permItemId);
            }
            if (hasPermission != 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("没有引入系统项目的权限。"
                        , "PurProjectListImportSysProjectPlugin_10", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
            }

        }
    }


    /**
     * After a successful IMPORTSYSPROJECT, opens the bd_project list without quick or standard
     * filters and hides projects to skip. Those are projects already linked from this form type,
     * plus top-level ones whose name or number matches an existing purchase project. The picker's
     * answer returns to closedCallBack as BD_PROJECT.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
        String operateKey = formOperate.getOperateKey();
        if (IMPORTSYSPROJECT.equals(operateKey)) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                String billFormId = ((IListView) this.getView()).getBillFormId();
                ListShowParameter parameter = ShowFormHelper.createShowListForm(BD_PROJECT, true);
                parameter.setShowUsed(true);
                parameter.setShowQuickFilter(false);
                parameter.setShowFilter(false);
                CloseCallBack callback = new CloseCallBack(this, BD_PROJECT);
                parameter.setCloseCallBack(callback);
                //基础资料列表过滤
                List<QFilter> qFilters = new ArrayList<>();
                //项目状态-审核通过的C
                qFilters.add(new QFilter("status", "=", "C"));
                //启用状态
                qFilters.add(new QFilter("enable", "=", Boolean.TRUE));
                //1. 之前被引入过的主系统项目数据
                Set<Long> bdProjectIdNotInSet = new HashSet<>();
                // Every purchase project of this form type that already references a bd_project
                // adds that project's id to the exclusion set.
                DynamicObject[] alreadyImportBdProjectArray = BusinessDataServiceHelper.load(billFormId
                        , "bdproject"
                        , new QFilter[]{new QFilter("bdproject", "is not null", null)
                                , new QFilter("entitytypeid", "=", billFormId)});
                for (DynamicObject alreadyImportBdProject : alreadyImportBdProjectArray) {
                    DynamicObject bdProject = alreadyImportBdProject.getDynamicObject("bdproject");
                    if (bdProject != null) {
                        bdProjectIdNotInSet.add(bdProject.getLong("id"));
                    }
                }
                //2. 去除采购项目中已维护的相同名称或编码的一级项目
                DynamicObjectCollection allPurProjectColl = QueryServiceHelper.query(billFormId,
                        String.join(",", "name", "number"),
                        new QFilter[]{new QFilter("id", "!=", 0L)
                                , new QFilter("entitytypeid", "=", billFormId)});
                // Names and numbers come from every row of this form type, child rows included.
                // They are held in lists, so each contains check below is a linear scan.
                List<String> nameList = new ArrayList<>(allPurProjectColl.size());
                List<String> numberList = new ArrayList<>(allPurProjectColl.size());
                for (DynamicObject purProject : allPurProjectColl) {
                    nameList.add(purProject.getString("name"));
                    numberList.add(purProject.getString("number"));
                }
                //去除1. 的项目
                qFilters.add(new QFilter("id", "not in", bdProjectIdNotInSet));
                // The org id cached by setFilter. When none was stored, bd_project rows of every
                // use org are scanned.
                String orgIdStr = this.getView().getPageCache().get(CACHEORGIDQFILTER);
                if (StringUtils.isNotBlank(orgIdStr)) {
                    qFilters.add(new QFilter("useorg", "=", Long.parseLong(orgIdStr)));
                }
                // This query only feeds the exclusion set. Its status, enable, not-yet-imported
                // and org conditions decide which ids get excluded; they are not handed to the
                // picker.
                DynamicObjectCollection bdProjectColl = QueryServiceHelper.query(BD_PROJECT, "id,parent,name,number"
                        , qFilters.toArray(new QFilter[0]));
                for (DynamicObject bdProject : bdProjectColl) {
                    //过滤掉采购项目也维护了的一级项目
                    if (bdProject.getLong("parent") == 0 && (nameList.contains(bdProject.getString("name"))
                            || numberList.contains(bdProject.getString("number")))) {
                        bdProjectIdNotInSet.add(bdProject.getLong("id"));
                    }
                }
                // The picker receives only this single "not in" filter on the combined exclusion
                // set.
                List<QFilter> qfs = new ArrayList<>();
                //去除1. + 2. 的项目
                qfs.add(new QFilter("id", "not in", bdProjectIdNotInSet));
                // Set on the list filter parameter before showForm, so the exclusion applies when
                // the picker opens.
                parameter.getListFilterParameter().setQFilters(qfs);
                this.getView().showForm(parameter);
            }
        }
    }

    /**
     * Has two return paths. Rows picked in the bd_project list (action BD_PROJECT) are imported
     * one at a time. Closing a bill form opened by this plugin (action BID_PURPROJECT) only
     * refreshes the list.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData != null && BD_PROJECT.equals(actionId)) {
            //导入主系统项目中的数据
            ListSelectedRowCollection returnDataCollection = (ListSelectedRowCollection) returnData;
            //主系统项目中的数据id
            Set<Long> bdProjectIdSet = returnDataCollection.stream().map(rd -> Long.valueOf(rd.getPrimaryKeyValue().toString())).collect(Collectors.toSet());
            //已经存在的存放到Collection
            Set<String> alreadyImportIdSet = new HashSet<>();
            for (Object bdProjectId : bdProjectIdSet) {
                if (alreadyImportIdSet.contains(bdProjectId.toString())) {
                } else {
                    // whereabouts is "bid" for bid_purproject and "rebm" otherwise. For
                    // rebm_purproject, a bd_project whose systemtype is "ec" also passes the id of
                    // the ec_project that links to it; other cases pass 0.
                    String billFormId = ((IListView) this.getView()).getBillFormId();
                    String whereabouts = "";
                    Long ecprojectId = 0l;
                    if (BID_PURPROJECT.equals(billFormId)) {
                        whereabouts = "bid";
                    } else if (REBM_PURPROJECT.equals(billFormId)) {
                        whereabouts = "rebm";
                        DynamicObject bdproject = BusinessDataServiceHelper.loadSingle(bdProjectId, BD_PROJECT, "systemtype");
                        String source = bdproject.getString("systemtype");
                        if ("ec".equals(source)) {
                            DynamicObject ecProject = BusinessDataServiceHelper.loadSingle("ec_project",
                                    "id", new QFilter[]{
                                            new QFilter("bdproject", "=", bdProjectId)});
                            ecprojectId = ecProject == null ? null : ecProject.getLong("id");
                        }
                    } else {
                        whereabouts = "rebm";
                    }
                    // Each picked id is imported with the source "sys", and the list is refreshed
                    // after each import.
                    purProjectService.importBdProjectById(bdProjectId, ecprojectId, whereabouts,
                            "sys");
                    getView().invokeOperation("refresh");
                }
            }
        } else if (BID_PURPROJECT.equals(actionId)) {
            getView().invokeOperation("refresh");
        }

    }

    /**
     * Runs before a row's hyperlink opens it. A missing row cancels the click with a tip. For a
     * disabled row with any reference (skipOwn is false, so project-to-project references count
     * too), it caches the row id, asks whether to continue and cancels the default open. Enabled
     * rows and unreferenced rows open normally.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        Object focusRowPkId = ((IListView) this.getView()).getFocusRowPkId();
        // Existence is checked against the bid_purproject entity.
        boolean exists = ORM.create().exists(BID_PURPROJECT, focusRowPkId);
        if (!exists) {
            this.getView().showTipNotification(ResManager.loadKDString("数据不存在或已被删除，请刷新后重试。"
                    , "PurProjectListImportSysProjectPlugin_11", "scm-bid-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // Only enable is loaded; enabled rows skip the reference check and open as usual.
        DynamicObject purProjectLoad = BusinessDataServiceHelper.loadSingle(focusRowPkId, BID_PURPROJECT, "enable");
        if (!purProjectLoad.getBoolean("enable")) {
            if (checkPurProjectRefrence(focusRowPkId, false)) {
                // Cached because the confirm answer arrives in a later request, where
                // confirmCallBack reads this id back.
                this.getPageCache().put(CACHEFOCUSROWPKID, focusRowPkId.toString());
                //当前行已被引用，点击项目名称后弹出确认，是否继续
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(DISABLELINKCLICK, this);
                String confirmTip = ResManager.loadKDString("该项目已被引用，不允许修改项目信息，是否继续。"
                        , "PurProjectListImportSysProjectPlugin_12", "scm-bid-formplugin", new Object[0]);
                this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                args.setCancel(true);
            }
        }
    }

    /**
     * Routes answers by callback id. Yes on DISABLELINKCLICK opens the cached row for editing with
     * onlyEditCommon set to "true". Yes on NEEDDELETEALLTREE invokes "delete". A No answer does
     * nothing in either case.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (StringUtils.equals(DISABLELINKCLICK, callBackId)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                String focusRowPkId = this.getPageCache().get(CACHEFOCUSROWPKID);
                // A missing or empty cache entry opens nothing.
                if (focusRowPkId != null && !StringUtils.isEmpty(focusRowPkId)) {
                    BillShowParameter billShowParameter = new BillShowParameter();
                    billShowParameter.setFormId(((IListView) this.getView()).getBillFormId());
                    billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    billShowParameter.setStatus(OperationStatus.EDIT);
                    billShowParameter.setPkId(focusRowPkId);
                    billShowParameter.setCustomParam("onlyEditCommon", "true");
                    // Closing the edit form refreshes the list through the BID_PURPROJECT branch
                    // of closedCallBack.
                    CloseCallBack callback = new CloseCallBack(this, BID_PURPROJECT);
                    billShowParameter.setCloseCallBack(callback);
                    this.getView().showForm(billShowParameter);
                }
            }
        } else if (StringUtils.equals(NEEDDELETEALLTREE, callBackId)) {
            // Only Yes runs the delete; No leaves the earlier cancelled click as the final
            // outcome.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                //执行删除整树操作-继续默认删除方法
                this.getView().invokeOperation("delete");
            }
        }

    }

    /**
     * 判断当前项目是否被其他业务单引用
     */
    protected boolean checkPurProjectRefrence(Object focusRowPkId, boolean skipOwn) {
        // Collects every reference to the row under the list's bill form. With skipOwn, only a
        // reference from an entity other than bid_purproject or rebm_purproject counts, and
        // references with a null entity key are ignored. Without skipOwn, any reference at all
        // returns true.
        String billFormId = ((IListView) this.getView()).getBillFormId();
        List<BaseDataRefenceKey> allRefs = BaseDataRefrenceHelper.getAllRefs(billFormId, focusRowPkId);
        if (skipOwn) {
            for (BaseDataRefenceKey baseDataRefenceKey : allRefs) {
                String refEntityKey = baseDataRefenceKey.getRefEntityKey();
                if (refEntityKey != null && !BID_PURPROJECT.equals(refEntityKey) && !REBM_PURPROJECT.equals(refEntityKey)) {
                    return true;
                }
            }
            return false;
        } else {
            return !allRefs.isEmpty();
        }

    }

}
