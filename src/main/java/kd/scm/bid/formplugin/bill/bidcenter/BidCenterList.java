/*
 * Drives the bid center list page. It narrows the list query by organisation permission, user role
 * and a search on the status column. It fills computed status columns for each row and sends list
 * operations and hyperlink clicks to other forms. setFilter builds the query filters, and the
 * custom data provider installed in beforeCreateListDataProvider computes each row's current-step
 * status text plus an "id,status,…" string. afterBindData caches those strings as a JSON list
 * under "currentbillno", and reFilterByStatus later turns a status search into an id filter over
 * that cached list. The "load" page-cache flag decides whether afterBindData rebuilds this cache:
 * "0" or blank rebuilds it, and "1" keeps the previous set.
 */
package kd.scm.bid.formplugin.bill.bidcenter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.logging.BizLog;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.bid.business.bidcenter.IBidCenterService;
import kd.scm.bid.business.bidcenter.impl.BidCenterServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.constant.entity.DefaultOrgReg;
import kd.scm.bid.common.constant.entity.bidcenter.BidCenterConstant;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.util.DefaultOrgUtil;
import kd.scm.bid.formplugin.bill.util.PermissionUtils;

/**
 * 标准招标->招标中心列表插件
 */
public class BidCenterList extends AbstractListPlugin {

    /**
     * Supplies the per-user project visibility filter used in setFilter and the permission-member
     * lookup used when the project name link is clicked.
     */
    private IBidCenterService bidCenterService = new BidCenterServiceImpl();

    /**
     * Read in this class only for the answer-entry permission tip (ADD_ANSWER_TIP).
     */
    private BidCenterConstant bidCenterConstant = new BidCenterConstant();

    /**
     * 页面缓存中当前页单据ID及流程状态列表的键
     */
    public static final String CURRENT_BILLNO_PAGE = "currentbillno";

    /**
     * Row field that MyListDataProvider fills with "id,status1,status2…" and that afterBindData
     * collects into the page cache.
     */
    public static final String CURRENT_BILLNO_ROW = "idandstatus";
    /**
     * 当前模块是否重新加载流程单据
     */
    public static final String CURRENT_BILLNO_RELOAD = "load";

    /**
     * 需要刷新的标识
     */
    public static final String NEED_REFRESH = "needrefresh";

    /**
     * Builds the list filters in this order: an org-name search rewritten to org ids, a status
     * search rewritten to an id filter, the default-org permission filter, a visibility filter for
     * non-admin users, then the project base-data filter. Every addition goes into the event's own
     * filter list.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        RequestContext context = RequestContext.get();
        Long userId = context.getCurrUserId();
        QFilter filter4Org = null;
        boolean isOrg = false;
        List<QFilter> qFilters = e.getQFilters();
        // No user filters means a fresh load, so the flag tells afterBindData to rebuild the
        // cached id/status strings.
        if (qFilters == null || qFilters.size() <= 0) {
            this.getPageCache().put(CURRENT_BILLNO_RELOAD, "0");
        }
        boolean  statusFlag = true;
        if (qFilters != null) {
            // 处理业务组织
            Optional<QFilter> of = qFilters.stream()
                    .filter(filter -> "org.name".equals(filter.getProperty()))
                    .findFirst();
            // An "org.name" search is replaced by an id filter on either the owning org or the
            // entrusted org, using the search's own operator. For example, a name match that finds
            // org ids {5,7} becomes "org in {5,7} OR entrustmentorgunit in {5,7}". It also skips
            // the status-search handling below and marks the cache for rebuild.
            if (of.isPresent()) {
                isOrg = true;
                QFilter f = of.get();
                qFilters.remove(f);
                DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id",
                        new QFilter[] { new QFilter("name", f.getCP(), f.getValue()) });
                // The ids are those of bos_org rows whose name matches the search's operator and
                // value.
                Set<?> orgIds = orgs.stream().map(org -> org.get("id")).collect(Collectors.toSet());
                QFilter q1 = new QFilter("org", f.getCP(), orgIds);
                QFilter q2 = new QFilter("entrustmentorgunit", f.getCP(), orgIds);
                filter4Org = q1.or(q2);
                this.getPageCache().put(CURRENT_BILLNO_RELOAD, "0");
                statusFlag = false;
            }
        }
        // Status search: only the first filter on either status column is handled, and it is
        // removed from the list and replaced by an id filter.
        if (qFilters != null && statusFlag) {
            int index = 0;
            String tempStr = "";
            for (int i = 0; i < qFilters.size(); i++) {
                QFilter filter = qFilters.get(i);
                if (filter.getProperty().equals(CURRENT_BILLNO_PAGE) || filter.getProperty().equals("rebmcurrentbillno")) {
                    tempStr = filter.getValue().toString();
                    index = i;
                    break;
                }
            }
            if (StringUtils.isNotBlank(tempStr)) {
                qFilters.remove(index);
                // One character is dropped from each end of the search value before it is parsed
                // as comma-separated status terms. For example, a seven-character value passes on
                // its middle five characters.
                QFilter filter = reFilterByStatus(tempStr.substring(1,tempStr.length()-1));
                if (filter != null) {
                    qFilters.add(filter);
                    // Setting the flag to "1" stops afterBindData from overwriting the cache with
                    // the filtered rows, so later status searches still match against the full
                    // earlier result.
                    this.getPageCache().put(CURRENT_BILLNO_RELOAD, "1");
                }
            }
        }
        // 没有选择采购组织的情况下：
        List<Long> orgIds = ((ListView) this.getView()).getSelectedMainOrgIds();
        String appId = getView().getFormShowParameter().getServiceAppId();
        String formId = FormTypeConstants.getFormConstant("project",this.getClass());
        DefaultOrgReg defaultOrgReg = new DefaultOrgReg(appId, "02", formId, getControlFilters(),
                "org.id");
        // Org permission filtering runs only when a default org resolves for this app, org view
        // "02" and the project form.
        Long orgId = DefaultOrgUtil.getListUIDefaultOrg(defaultOrgReg);
        if (orgId != null) {
            // 存在默认组织，按组织权限过滤
            QFilter orgNameFilter = filter4Org;
            String orgNotLimitflag = "select";
            // With no org picked, the filter uses whichever list is smaller: permitted orgs
            // ("has", filtered with in) or non-permitted orgs ("not", filtered with not in). For
            // example, with 100 orgs in view "02" and 30 permitted, notSize 70 > 30 gives an in
            // filter over 30 ids. With 80 permitted, notSize 20 ≤ 80 gives the 20 other ids with
            // not in.
            if (orgIds == null || orgIds.size() <= 0) {
                // 查询用户有权限的组织
                HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(userId, appId, formId, "47150e89000000ac");
                if (allPermOrgs.hasAllOrgPerm()) {
                    orgIds = OrgUnitServiceHelper.getAllOrgByViewNumber("02", true);
                    orgNotLimitflag = "all";
                } else {
                    List<Long> allOrgList = OrgUnitServiceHelper.getAllOrgByViewNumber("02", true);
                    orgIds = allPermOrgs.getHasPermOrgs();
                    // 查询不属于orgIds列表的采购组织是否小于orgIds列表。
                    int allSize = allOrgList.size();
                    int hasSize = orgIds.size();
                    int notSize = allSize - hasSize;
                    if (notSize > hasSize) {
                        orgNotLimitflag = "has";
                    } else {
                        orgNotLimitflag = "not";
                        if(allOrgList.removeAll(orgIds)){
                            orgIds = allOrgList;
                        }
                    }
                }
            }
            // "all" only requires org or entrusted org to differ from -1.
            if("all".equals(orgNotLimitflag)){ // 所有采购组织权限
                filter4Org = new QFilter("org","not in", -1)
                        .or(new QFilter("entrustmentorgunit","not in",-1));
            }else if("not".equals(orgNotLimitflag)){ // 数据大时，采购组织权限的反面
                // For "not", a row passes if its org is outside the excluded ids, or if it has a
                // positive entrusted org outside them.
                filter4Org = new QFilter("org","not in", orgIds)
                        .or(new QFilter("entrustmentorgunit","not in",orgIds)
                                .and(new QFilter("entrustmentorgunit",">",0)));
            }else{
                // Both "select" (orgs picked in the list) and "has" keep rows whose org or
                // entrusted org is in orgIds.
                filter4Org = new QFilter("org","in", orgIds)
                        .or(new QFilter("entrustmentorgunit","in",orgIds));
            }
            // An org-name search, when present, is ANDed with the permission filter so both
            // conditions apply.
            if (orgNameFilter != null) {
                filter4Org = orgNameFilter.and(filter4Org);
            }
            //当前列表页缓存默认采购组织
            this.getPageCache().put("org", String.valueOf(orgId));
        }
        // When no default org resolves, an org-name search filter is still added by itself.
        if (filter4Org != null && qFilters != null) {
            qFilters.add(filter4Org);
        }
        //根据用户的角色判断是否有相关权限
        Set<String> roles = PermissionServiceHelper.getRolesByUser(userId);
        // Users without the bid admin role see only the projects the service allows, plus projects
        // where they are an evaluation expert (getProficientFilter).
        if (!roles.contains(getBidAdminRoleID()) && qFilters != null) {
            QFilter bidQFilter = bidCenterService.getCenterLookPermissionBidIdFilter(userId);
            qFilters.add(bidQFilter.or(getProficientFilter()));
        }
        //招标立项相关基础资料过滤
        BaseDataServiceHelper baseDataServiceHelper = new BaseDataServiceHelper();
        // The base-data filter is built for the project form in the default org and is added only
        // when the helper returns one.
        if (orgId != null) {
            QFilter qfilter = BaseDataServiceHelper.getBaseDataFilter(FormTypeConstants.getFormConstant("project", this.getClass()),orgId);
            if(qfilter != null && qFilters != null){
                qFilters.add(qfilter);
            }
        }
        super.setFilter(e);
    }

    /**
     * Shows exactly one of the two status columns: "currentbillno" when the app is "bid", and
     * "rebmcurrentbillno" for any other app. The value 63 makes a column visible and 0 hides it.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> listColumns = args.getListColumns();
        //招投标appid：bid 采招协同：rebm
        String appId = this.getView().getFormShowParameter().getServiceAppId();
        boolean visiable = false;
        if ("bid".equals(appId)) {
            visiable = true;
        }
        for (IListColumn item : listColumns) {
            String fieldName = item.getListFieldKey();
            if ("currentbillno".equals(fieldName)) {
                item.setVisible(visiable ? 63 : 0);
                continue;
            }
            if ("rebmcurrentbillno".equals(fieldName)) {
                item.setVisible(!visiable ? 63 : 0);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String loadFlag = this.getPageCache().get(CURRENT_BILLNO_RELOAD);
        // On a fresh or org-searched load (flag blank or "0"), every matching row's "idandstatus"
        // string is cached as a JSON array, such as ["101,A,B","102,C"].
        if (StringUtils.isBlank(loadFlag) || "0".equals(loadFlag)) {
            BillList billList = this.getControl("billlistap");
            // Cached page rows are cleared before all dataCount rows are read from the provider
            // starting at 0. The cache therefore covers every matching row, not just the visible
            // page.
            PageRowCacheUtils.clearPageRowcache(this.getView().getPageId(), "billlistap");
            IListModel model = billList.getListModel();
            int dataCount = model.getDataCount();
            DynamicObjectCollection data = model.getProvider().getData(0, dataCount);
            List<String> collect = data.stream().map(row -> row.getString(CURRENT_BILLNO_ROW)).collect(Collectors.toList());
            String toJSONString = JSON.toJSONString(collect);
            this.getPageCache().put(CURRENT_BILLNO_PAGE, toJSONString);
        }
        // The flag ends as "1" after every binding, so the cache is rebuilt only after setFilter
        // resets the flag to "0".
        this.getPageCache().put(CURRENT_BILLNO_RELOAD, "1");
    }
    /**
     *      方法描述：根据当前单据所处的流程状态进行筛选
     *   @ param   [pageCacge]
     *   @ return  kd.bos.orm.query.QFilter
     */
    public QFilter reFilterByStatus(String pageCacge) {
        // Splits the search text on commas and trims each term. A cached row matches if any comma
        // part equals a term, and its leading id is kept. For example, term "B" against
        // ["101,A,B","102,C"] gives "id in {101}". When nothing matches, "id = -1" is returned,
        // which selects no rows.
        String[] currentbillno = pageCacge.split(",");
        Set<String> billNoSet = new TreeSet<>();
        for (String currentBillNo : currentbillno) {
            billNoSet.add(currentBillNo.trim());
        }
        PageRowCacheUtils.clearPageRowcache(this.getView().getPageId(), "billlistap");
        BillList billList = this.getControl("billlistap");
        IListModel model = billList.getListModel();
        // This needs the JSON array that afterBindData cached on an earlier load of the page.
        String jsonStr = this.getPageCache().get(CURRENT_BILLNO_PAGE);
        List<String> data = JSONObject.parseArray(jsonStr, String.class);
        Set<Long> idSet = data.parallelStream().filter(row -> {
            String[] split = row.split(",");
            for (int i = 0; i < split.length; i++) {
                String s = split[i].trim();
                if (billNoSet.contains(s)) {
                    return true;
                }
            }
            return false;
        }).map(row -> Long.parseLong(row.split(",")[0])).collect(Collectors.toSet());
        if (idSet != null && idSet.size() > 0) {
            return new QFilter("id", "in", idSet);
        } else {
            return new QFilter("id", "=", -1);
        }
    }

    /**
     * 根据当前用户作为评标专家参与的评标设置过滤条件
     *
     * @return 招标立项ID过滤条件
     */
    private QFilter getProficientFilter() {
        // Loads the online evaluation records whose evaluator entries name the current user, and
        // returns "id in" their project ids. With no such records the set is empty.
        RequestContext requestContext = RequestContext.get();
        Long userId = Long.valueOf(requestContext.getUserId());
        QFilter filter = new QFilter("bidevaluator.proficientname.id", "=", userId);
        String formId = FormTypeConstants.getFormConstant("onlinebideval",this.getClass());
        DynamicObject[] onlinebidevals = BusinessDataServiceHelper.load(formId, "bidproject", new QFilter[] { filter });
        Set<Long> bidProIds = new HashSet<>(onlinebidevals.length);
        for (DynamicObject onlinebideval : onlinebidevals) {
            // Evaluation records without a project are skipped.
            if (null != onlinebideval.getDynamicObject("bidproject")) {
                bidProIds.add(Long.parseLong(onlinebideval.getDynamicObject("bidproject").getPkValue().toString()));
            }
        }
        QFilter idQFilter = new QFilter("id", "in", bidProIds);
        return idQFilter;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        String appId = this.getView().getFormShowParameter().getServiceAppId();
        // Only "bidnew" is checked here. The org comes from the cached default org, and -1 is used
        // when it is missing or not a number. Failing the permission check shows the tip from the
        // constant map and cancels the operation, so no form opens.
        if ("bidnew".equals(operateKey)) {
            //录入操作：判断基本操作权限
            String orgIdStr = this.getPageCache().get("org");
            Long orgId = -1l;
            if (StringUtils.isNotEmpty(orgIdStr)) {
                try {
                    orgId = Long.parseLong(orgIdStr);
                } catch (Exception e) {
                    orgId = -1l;
                    BizLog.log(ResManager.loadKDString("招标中心orgId转换异常：", "BidCenterList_0", "scm-bid-formplugin") + e.getMessage());
                }
            }
            String permisionCode = BidCenterConstant.OPKEY_PERMISIONCODE_MAP.get(operateKey);
            String formId = FormTypeConstants.getFormConstant("project",this.getClass());
            boolean hasPermission = PermissionUtils.checkPermission(permisionCode, orgId, appId, formId);
            if (!hasPermission) {
                String tip = BidCenterConstant.OPKEY_PERMISIONTIP_MAP.get(operateKey);
                this.getView().showErrorNotification(tip);
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        OperationResult opResult = args.getOperationResult();
        // A failed operation stops here; a null result is treated as success.
        if(opResult != null && !opResult.isSuccess()){
            return;
        }
        // "bidnew" opens the new project form and then also reaches the final else branch, which
        // opens the bid center only if OPKEY_FLEX_MAP contains the key.
        if (operateKey.equals("bidnew")) {
            // 录入操作
            showNewBid();
        }
        boolean isAnswer = StringUtils.equals("bidanswerquestion", operateKey);
        if (isAnswer) {
            //答疑录入处理
            ListSelectedRow src = ((IListView)this.getView()).getCurrentSelectedRowInfo();
            if (src == null) {
                return;
            }
            Long bidProjectId = Long.parseLong(src.getPrimaryKeyValue().toString());
            String formId = FormTypeConstants.getFormConstant("answerquestion_reco",this.getClass());
            QFilter bidFilter = new QFilter("bidproject.id", "=", bidProjectId);
            // If the selected project already has an answer record, the bid center form opens for
            // this operation. Otherwise the user needs permission "QXX0002" on the project's org
            // or entrusted org, and a new answer record form opens in a new tab with the project
            // id.
            Boolean haveAnswerDataReco = QueryServiceHelper.exists(formId, new QFilter[] { bidFilter });
            if (haveAnswerDataReco) {
                this.doBidProcessOp(operateKey);
            } else {
                //判断基本操作权限
                String bidFormId = FormTypeConstants.getFormConstant("project",this.getClass());
                DynamicObject entity = BusinessDataServiceHelper.loadSingle(bidProjectId, bidFormId, "entrustmentorgunit,org");
                // Permission is checked against the answer record form id, with the orgs of the
                // loaded project.
                Boolean checkOpPermision = this.checkOpPermission("QXX0002",entity,formId);
                if (!checkOpPermision) {
                    this.getView().showErrorNotification(bidCenterConstant.ADD_ANSWER_TIP);
                    return;
                }
                //打开新增答疑录入界面
                Map<String, Object> recoEditMap = new HashMap<>();
                recoEditMap.put("formId", formId);
                FormShowParameter recoEditPara = FormShowParameter.createFormShowParameter(recoEditMap);
                recoEditPara.setStatus(OperationStatus.ADDNEW);
                recoEditPara.setCustomParam("bidproject", bidProjectId);
                OpenStyle openStyle = recoEditPara.getOpenStyle();
                openStyle.setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(recoEditPara);
            }
        } else {
            this.doBidProcessOp(operateKey);
        }
    }

    /**
     *      方法描述：招标立项域从招标中心进入
     *   @ param   [operateKey]
     *   @ return  void
     */
    public void doBidProcessOp(String operateKey) {
        // Only keys in OPKEY_FLEX_MAP act here. The selected row's project opens in the bid center
        // form in edit status, carrying the operation key and the project id. The NEED_REFRESH
        // callback reloads the list when the form closes.
        if (BidCenterConstant.OPKEY_FLEX_MAP.containsKey(operateKey)) {
            ListSelectedRow src = ((IListView)this.getView()).getCurrentSelectedRowInfo();
            if (src == null) {
                return;
            }
            Object primaryKeyValue = src.getPrimaryKeyValue();
            BillShowParameter showParameter = new BillShowParameter();
            String formId = FormTypeConstants.getFormConstant("bidcenter",this.getClass());
            showParameter.setFormId(formId);
            showParameter.setPkId(primaryKeyValue);
            showParameter.setCustomParam("opKeyFromList", operateKey);
            showParameter.setCustomParam("bidProjectId", primaryKeyValue);
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            CloseCallBack back = new CloseCallBack(this,NEED_REFRESH);
            showParameter.setCloseCallBack(back);
            this.getView().showForm(showParameter);
        }
    }

    /**
     *      方法描述：打开招标立项单的新增界面
     */
    public void showNewBid() {
        // Opens a new project form in a new tab. It passes the cached default org, which is null
        // if setFilter never cached one, plus a marker parameter. The close callback refreshes the
        // list.
        BillShowParameter showParameter = new BillShowParameter();
        String formId = FormTypeConstants.getFormConstant("project",this.getClass());
        showParameter.setFormId(formId);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setHasRight(true);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        String orgId = this.getPageCache().get("org");
        showParameter.setCustomParam("org", orgId);
        showParameter.setCustomParam("BidCenterNewBid", "BidCenterNewBid");
        CloseCallBack back = new CloseCallBack(this,NEED_REFRESH);
        showParameter.setCloseCallBack(back);
        this.getView().showForm(showParameter);
    }

    /**
     *      方法描述：弹窗关闭事件，用于录入操作完成后的界面刷新
     *   @ param   [closedCallBackEvent]
     *   @ return  void
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only callbacks with the NEED_REFRESH action reload the list; doBidProcessOp and
        // showNewBid both register that action.
        if (NEED_REFRESH.equals(closedCallBackEvent.getActionId())) {
            BillList x = getView().getControl("billlistap");
            x.refresh();
        }
    }

    // 招标名称跳转招标中心单据，当前步骤打开流程进度界面
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        // Both handled columns read the currently selected row's primary key as the project id.
        ListSelectedRow sr = ((IListView)this.getView()).getCurrentSelectedRowInfo();
        Object bidProjectId = sr.getPrimaryKeyValue();
        // The "currentstep" column opens the project progress form as a read-only modal for that
        // project.
        if (StringUtils.equals("currentstep",fieldName)) {
            args.setCancel(true);
            FormShowParameter showParameter = new FormShowParameter();
            String formId = FormTypeConstants.getFormConstant("projectprocess",this.getClass());
            showParameter.setFormId(formId);
            showParameter.setCustomParam("bidProjectId", bidProjectId);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        } else if (StringUtils.equals("name",fieldName)) {
            //根据权限判断用户是否可以查看详情

            args.setCancel(true);
            RequestContext context = RequestContext.get();
            String userId =  context.getUserId();
            getView().getFormShowParameter().getServiceAppId();
            Set<String> roles = PermissionServiceHelper.getRolesByUser(Long.valueOf(userId));
            boolean isAdmin = roles.contains(getBidAdminRoleID());
            // Non-admins need a permission-member entry of type "01" for the project, and also the
            // "bidproject" permission code on the project's org or entrusted org. Admins skip both
            // checks.
            if (!isAdmin) {
                DynamicObject permissionMember = bidCenterService.getPermissionMember(userId,bidProjectId,"01");
                if (permissionMember == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前用户没有招标立项的业务经办权限，不允许查看。", "BidCenterList_1", "scm-bid-formplugin"));
                    return;
                }
                String permisionCode = BidCenterConstant.OPKEY_PERMISIONCODE_MAP.get("bidproject");
                String formId = FormTypeConstants.getFormConstant("project",this.getClass());
                DynamicObject entity = BusinessDataServiceHelper.loadSingle(bidProjectId, formId, "id,org,entrustmentorgunit");
                boolean hasPermission = this.checkOpPermission(permisionCode,entity,formId);
                if (!hasPermission) {
                    String tip = BidCenterConstant.OPKEY_PERMISIONTIP_MAP.get("bidproject");
                    this.getView().showErrorNotification(tip);
                    return;
                }
            }
            // Opens the project in the bid center form through doBidProcessOp, so OPKEY_FLEX_MAP
            // must contain "bidproject".
            this.doBidProcessOp("bidproject");
        }
    }


    /**
     *      方法描述：判断是否有招标立项的功能权限
     *   @ param   [permisionCode, entity, formId]
     *   @ return  boolean
     */
    private boolean checkOpPermission(String permisionCode, DynamicObject entity, String formId) {
        String appId = getView().getFormShowParameter().getServiceAppId();
        // The entity must carry a non-null "org". Permission on either the org or the entrusted
        // org is enough, and the entrusted org is checked only when set.
        long orgId = (Long) entity.getDynamicObject("org").getPkValue();
        boolean orgHasPermission = PermissionUtils.checkPermission(permisionCode, orgId, appId, formId);
        DynamicObject entrustmentorgunit = entity.getDynamicObject("entrustmentorgunit");
        if (entrustmentorgunit == null) {
            return orgHasPermission;
        }
        Long entrustmentorgunitId = (Long) entrustmentorgunit.getPkValue();
        boolean entrustmentorgHasPermission = PermissionUtils.checkPermission(permisionCode, entrustmentorgunitId, appId, formId);
        return (orgHasPermission || entrustmentorgHasPermission);
    }

    /**
     *      方法描述：获取招标中心管理员角色ID
     *   @ param   []
     *   @ return  java.lang.String
     */
    public String getBidAdminRoleID() {
        // This fixed role id is compared with the user's role set in setFilter and in the project
        // name link check.
        return "/FFXFSRKI73+";
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // The provider receives the app id so that it reads the app-prefixed status bill entities.
        args.setListDataProvider(new BidCenterList.MyListDataProvider(this.getView().getFormShowParameter().getServiceAppId()));
    }

    // 内部类
    static class MyListDataProvider extends ListDataProvider {

        /**
         * App id that selects the "rebm" or "bid" entity prefix in getBillEntityName.
         */
        private String appid;

        public MyListDataProvider() {}

        public MyListDataProvider(String appid) {
            this.appid = appid;
        }

        @Override
        public DynamicObjectCollection getData(int start, int size) {
            // Loads the requested rows, then fetches each project's latest status for nine related
            // bill types with one query per type covering all ids on the page.
            DynamicObjectCollection rows = super.getData(start, size);
            if (rows.isEmpty()) {
                return rows;
            }

            Set<Object> ids = rows.stream().map(r -> r.getPkValue()).collect(Collectors.toSet());

            // 采购资审计划单据(公告资审邀请、邀请供应商),bid
            Map<Object, String> supplierinvitation = getStatusByBillType(ids, getBillEntityName(appid,"supplierinvitation"));
            // 采购公告单据 编辑,bid
            Map<Object, String> biddocument_edit = getStatusByBillType(ids, getBillEntityName(appid,"biddocument_edit"));
            // 采购公告单据（发布,变更）,bid
            Map<Object, String> bidpublish = getStatusByBillType(ids, getBillEntityName(appid,"bidpublish"));
            // 答疑录入,bid
            Map<Object, String> answerquestion = getStatusByBillType(ids, getBillEntityName(appid,"answerquestion"));
            // 开标纪要,bid
            Map<Object, String> bidopen = getStatusByBillType(ids, getBillEntityName(appid,"bidopen"));
            // 招标评估项,bid
            Map<Object, String> bidevaluation = getStatusByBillType(ids, getBillEntityName(appid,"bidevaluation"));
            // 谈判会,bid
            Map<Object, String> bustalk = getStatusByBillType(ids, getBillEntityName(appid,"bustalk"));
            // 决策,bid
            Map<Object, String> decision = getStatusByBillType(ids, getBillEntityName(appid,"decision"));
            // 澄清函,bid
            Map<Object, String> clarificaiton = getStatusByBillType(ids, getBillEntityName(appid,"clarificaiton"));

            // Each row's "currentstep" is a comma-separated list of step names. Each recognised
            // step looks up its status, and empty parts and unknown steps are ignored.
            for (DynamicObject row : rows) {
                if(row == null){
                    continue;
                }
                StringBuffer idAndStatus = new StringBuffer();
                Object purprojectID = row.getPkValue();
                String billstatus = row.getString("billstatus");
                String currentStepBillstatus = "";
                idAndStatus.append(row.getPkValue());
                // The "currentstep" value is cast to String before splitting.
                String[] currentSteps = ((String)row.get("currentstep")).split(",");
                StringBuffer tempStatus = new StringBuffer();
                for (String step : currentSteps) {
                    if (!StringUtils.isEmpty(step)) {
                        String status = "";
                        if ("BidProject".equals(step)) {
                            status = billstatus;
                        }else if ("SupplierInvitation".equals(step)) {
                            status = supplierinvitation.get(purprojectID);
                        }else if ("BidDocument".equals(step)) {
                            status = biddocument_edit.get(purprojectID);
                        }else if ("BidPublish".equals(step)) {
                            status = bidpublish.get(purprojectID);
                        }else if ("BidAnswerQuestion".equals(step)) {
                            status = answerquestion.get(purprojectID);
                        }else if ("BidOpen".equals(step)) {
                            status = bidopen.get(purprojectID);
                            // An open-bid status of "p" in any case is shown as "INP".
                            if (StringUtils.equalsIgnoreCase(status,"p")) {
                                status = "INP";
                            }
                        }else if ("BidEvaluation".equals(step)) {
                            status = bidevaluation.get(purprojectID);
                        }else if("BidBustalk".equals(step)) {
                            status = bustalk.get(purprojectID);
                        }else if("BidDecision".equals(step)) {
                            status = decision.get(purprojectID);
                        }else if("Clarificaiton".equals(step)) {
                            status = clarificaiton.get(purprojectID);
                        }
                        if (StringUtils.isNotEmpty(status)) {
                            if (StringUtils.isNotEmpty(currentStepBillstatus)) {
                                currentStepBillstatus = currentStepBillstatus + " ";
                            }
                            try {
                                // Display text joins status aliases with spaces. When the enum
                                // throws IllegalArgumentException for a value, the raw status is
                                // used instead. Either way the raw status is also added to the id
                                // string.
                                currentStepBillstatus += BillStatusEnum.getAliasByVal(status);
                                String k = status + ",";
                                tempStatus.append(k);
                            } catch (IllegalArgumentException e) {
                                currentStepBillstatus += status;
                                String k = status + ",";
                                tempStatus.append(k);
                            }
                        }
                    }
                }
                // Both status columns receive the same text; beforeCreateListColumns shows only
                // one of them.
                row.set("currentbillno", currentStepBillstatus);
                row.set("rebmcurrentbillno",currentStepBillstatus);
                // The id string is the id, a comma, then the statuses without the trailing comma.
                // For example, id 101 with statuses A and B gives tempStatus "A,B," and then
                // "101,A,B". With no statuses it becomes "101,".
                if (!StringUtils.isBlank(tempStatus) && tempStatus.length() > 1) {
                    String k = "," + tempStatus.substring(0, tempStatus.length()-1);
                    idAndStatus.append(k);
                }else{
                    String k = "," + tempStatus;
                    idAndStatus.append(k);
                }
                row.set("idandstatus",idAndStatus);
            }
            return rows;
        }

        /**
         *      方法描述：按创建时间倒序取各招标立项在指定单据中最新的单据状态。
         *      purprojectID 招标立项ID集合；billEntityName 单据实体编码
         *   @ param   [purprojectID, billEntityName]
         *   @ return  java.util.Map<java.lang.Object,java.lang.String>
         */
        private Map<Object, String> getStatusByBillType(Set<Object> purprojectID, String billEntityName) {
            // Bills are loaded newest first by create time, so the first status stored for a
            // project is its latest one. Later bills only fill a project whose stored status is
            // absent or empty.
            DynamicObject[] bills = BusinessDataServiceHelper.load(billEntityName, "id,billstatus,bidproject", new QFilter[] {new QFilter("bidproject", "in", purprojectID)}, "createtime desc");
            Map<Object, String> result = new HashMap<>();
            if (bills != null && bills.length > 0) {
                for (DynamicObject bill : bills) {
                    // Each loaded bill is expected to reference a project.
                    Object bidproject = bill.getDynamicObject("bidproject").getPkValue();
                    String billstatus = bill.getString("billstatus");
                     if (!CollectionUtils.isEmpty(result)) {
                         String billStatus = result.get(bidproject);
                         if (StringUtils.isEmpty(billStatus)) {
                             result.put(bidproject, billstatus);
                         }
                     }else{
                         result.put(bidproject, billstatus);
                     }
                }
            }
            return result;
        }

        /**
         * The app "rebm" gives the prefix "rebm", and any other app id, including null, gives
         * "bid". For example, ("rebm","bidopen") becomes "rebm_bidopen".
         */
        private String getBillEntityName(String appID,String billType) {
            String entityName = "";
            if("rebm".equals(appID)){
                entityName = "rebm";
            }else{
                entityName = "bid";
            }
            entityName += "_" + billType;
            return entityName;
        }
    }
}
