/*
 * Drives the list of bid payment records. It limits which records a user sees, checks bulk actions
 * on the selected rows, and opens the forms where those actions are completed. setFilter builds a
 * project-id filter from the user's organisations, role and project-member assignments, and caches
 * the chosen organisation for the record-list shortcuts. beforeDoOperation cancels an operation
 * when the selection mixes projects or payment types, has the wrong status, or conflicts with
 * bid-opening or award state; afterDoOperation then opens the matching payment, refund or repulse
 * form for the same selection. Cancel-payment passes twice: the first pass asks for confirmation,
 * confirmCallBack caches a flag and re-invokes it, and the second pass clears the flag and
 * proceeds; repulse finishes in closedCallBack, which saves the reason, refreshes and notifies
 * suppliers.
 */
package kd.scm.bid.formplugin.bill;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.bid.business.bill.IBidPayFileService;
import kd.scm.bid.business.bill.IBidPayService;
import kd.scm.bid.business.bill.serviceImpl.BidPayFileServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidPayServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.paycomon.PaySendMsg;
import kd.scm.bid.common.util.MessageChannelUtil;
import kd.scm.bid.formplugin.bill.helper.OrgUnitHelper;
import kd.scm.bid.formplugin.bill.helper.SystemParamHelper;

/**
 *
 * 缴费界面表单插件
 */
public class BidPayListUI extends AbstractListPlugin {

    /**
     * Service that loads a payment-list record by id, writes its status and repulse reason, and
     * finds the payment bill for a project and payment type.
     */
    private IBidPayService bidPayService = new BidPayServiceImpl();

    /**
     * Service used only to find the payment-certificate file attached to a payment-list row.
     */
    private IBidPayFileService bidPayFileService = new BidPayFileServiceImpl();

    /**
     * Database route for the raw SQL on t_bidpay_refrenentity run by checkHasRecord,
     * jumpConfirmEdit and jumpRefunmEdit.
     */
    private static DBRoute DBROUTE = DBRoute.of("scm");
    /**
     * Separator of the respbusiness text on member records, which holds several duty codes in one
     * string.
     */
    private static final String COMMA = ",";
    /**
     * Resource project passed to every ResManager.loadKDString call so the localized tip texts are
     * found.
     */
    private static final String SCMC = "scm-bid-formplugin";

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The custom provider post-processes every page of rows before the list shows it.
        args.setListDataProvider(new MyListDataProvider());
    }

    /**
     * Rewrites only display values of the loaded page; the stored records are not changed.
     */
    private static class MyListDataProvider extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // The base provider does the query, paging and filtering; an empty page is returned as
            // is.
            DynamicObjectCollection rows = super.getData(start, limit);
            if (rows.isEmpty()) {
                return rows;
            }
            for (DynamicObject row : rows) {
                String reason = row.getString("reason");
                if(StringUtils.isNotEmpty(reason)){
                    // A non-empty repulse reason is replaced by the localized "view" label, so the
                    // column shows a short link text; clicking it is handled under the "reason"
                    // key in billListHyperLinkClick, which opens the full record. Rows with no
                    // reason keep an empty cell.
                    row.set("reason",ResManager.loadKDString("查看","BidPayListUI_0",SCMC,new Object[0]));
                }
                //获取包组是否启用
                DynamicObject bidproject = row.getDynamicObject("bidproject");
                // When the row's project has no sections enabled, the section name is blanked so
                // no leftover value is shown.
                boolean enablemultisection = bidproject.getBoolean("enablemultisection");
                if(!enablemultisection){
                    row.set("sectionname","");
                }
            }
            return rows;
        }
    }
    /**
     * 按组织权限和项目成员权限过滤缴费记录
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // Two branches build the filter: a user holding the app's payment role sees every payment
        // of projects owned or entrusted by the selected organisations, while anyone else sees
        // only those projects where they also hold the payment duty or are named as payment owner
        // on a record.
        RequestContext requestContext = RequestContext.get();
        Long userId = Long.valueOf(requestContext.getUserId());
        List<Long> selectOrgs = ((ListView)this.getView()).getSelectedMainOrgIds();
        List<QFilter> filterList = e.getQFilters();
        Set<String> roles = PermissionServiceHelper.getRolesByUser(userId);
        // The form constant decides which app's permissions and role are checked: any form id
        // other than bid_pay_list is treated as the rebm app, independently of getAppId.
        String billFormId = FormTypeConstants.getFormConstant("pay_list", this.getClass());
        String appId = "bid";
        if(!"bid_pay_list".equals(billFormId)){
            appId = "rebm";
        }
        // The cached value is read by jumpConfirmList and jumpRefunmList and passed on to the
        // record lists; "-1" is written whenever not exactly one organisation is selected, whether
        // none or several.
        if (selectOrgs != null && selectOrgs.size() == 1 ) {
            Long aLong = selectOrgs.get(0);
            getView().getPageCache().put("selectorg", aLong.toString());
        } else {
            getView().getPageCache().put("selectorg", "-1");
        }
        // With no organisation picked, the list is filled in place with every organisation the
        // user may see in view "02" for this form, or with all organisations of that view when the
        // permission covers all of them.
        if (selectOrgs != null && selectOrgs.size() == 0) {

            HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(Long.parseLong(RequestContext.get().getUserId()), "02", appId, billFormId, "47150e89000000ac");
            if (allPermOrgs.hasAllOrgPerm()) {
                selectOrgs.addAll(OrgUnitServiceHelper.getAllOrgByViewNumber("02", true));
            } else {
                selectOrgs.addAll(allPermOrgs.getHasPermOrgs());
            }
        }
        // Membership in the role id fixed for each app picks the branch; the two id strings are
        // matched exactly as given.
        boolean flag = false;
        if("bid".equals(appId)){
            flag = roles.contains("/FFXFSRKI73+");
        }else{
            flag = roles.contains("/V6OAY0JH+8R");
        }
        if(flag){
            // A project matches when either its own organisation or its entrusted organisation is
            // among the selected ones.
            DynamicObject[] bidProjects = BusinessDataServiceHelper.load("bid_project", "id",
                    new QFilter[] { new QFilter("org", "in", selectOrgs).or(
                            new QFilter("entrustmentorgunit", "in", selectOrgs)) });
            Set<Long> bidprojectIds = new HashSet<>(bidProjects.length);
            for (int i = 0; i < bidProjects.length; i++) {
                bidprojectIds.add(bidProjects[i].getLong("id"));
            }
            filterList.add(new QFilter("bidproject.id", "in", bidprojectIds));

        }else{

            // Same organisation scope as the role branch; here it becomes the first of the two
            // sets intersected below.
            DynamicObject[] bidProjects = BusinessDataServiceHelper.load("bid_project", "id",
                    new QFilter[] { new QFilter("org", "in", selectOrgs).or(
                            new QFilter("entrustmentorgunit", "in", selectOrgs)) });
            Set<Long> bidprojectIds1 = new HashSet<>(bidProjects.length);
            for (int i = 0; i < bidProjects.length; i++) {
                bidprojectIds1.add(bidProjects[i].getLong("id"));
            }

            // Member and leader-member rows of the current user show on which projects the user is
            // assigned and with which duties.
            QFilter flter1 = new QFilter("user", "=", userId);
            // 通过业务负责人找到是否是分配了缴费权限
            DynamicObject[] members = BusinessDataServiceHelper.load("bid_memberentity",
                    "bidproject,isdirector,respbusiness", new QFilter[]{flter1});
            DynamicObject[] leaders = BusinessDataServiceHelper.load("bid_leadermemberentity", "bidproject,isdirector,respbusiness", new QFilter[]{flter1});
            Set<Long> bidprojectIds2 = new HashSet<>();
            for (int i = 0; i < members.length; i++) {
                DynamicObject temp = members[i];
                String isdirector = temp.getString("isdirector");
                // A director on a member row qualifies for that project whatever its duties; an
                // empty project reference is recorded as id 0.
                if (StringUtils.equals("true", isdirector)) {
                    bidprojectIds2.add(StringUtils.isEmpty(members[i].getString("bidproject")) ? 0 : Long.parseLong(members[i].getString("bidproject")));
                } else {
                    String respbusiness = temp.getString("respbusiness");//业务
                    // Otherwise the duty codes are split at commas and the project qualifies only
                    // when "16" is one of the tokens; the comparison is on whole tokens, so "160"
                    // does not count.
                    String[] split = respbusiness.split(COMMA);
                    if (split != null && split.length > 0) {

                        List<String> list = Arrays.asList(split);
                        Set<String> set = new HashSet<>(list);
                        if (set.contains("16")) {
                            bidprojectIds2.add(StringUtils.isEmpty(members[i].getString("bidproject")) ? 0 : Long.parseLong(members[i].getString("bidproject")));
                        }
                    }
                }
            }

            // Leader-member rows qualify only through duty code "16", using the same whole-token
            // test as member rows.
            for (int i = 0; i < leaders.length; i++) {
                DynamicObject temp = leaders[i];
                temp.getString("isdirector");
                String respbusiness = temp.getString("respbusiness");
                String[] split = respbusiness.split(COMMA);
                if (split != null && split.length > 0) {

                    List<String> list = Arrays.asList(split);
                    Set<String> set = new HashSet<>(list);
                    if (set.contains("16")) {
                        bidprojectIds2.add(StringUtils.isEmpty(leaders[i].getString("bidproject")) ? 0 : Long.parseLong(leaders[i].getString("bidproject")));
                    }

                }
            }
            // Collects projects of payment records whose respbusiness text contains the user id;
            // the match is a LIKE on the text.
            Set<Long> bidprojectIds3 = new HashSet<>();
            // 析取缴费列表中，缴费负责人，是包含当前用户的记录
            DynamicObject[] reps = BusinessDataServiceHelper.load("bid_pay_list", "bidproject"
                    , new QFilter[]{new QFilter("respbusiness", "like", "%" + userId + "%")});
            for (int i = 0; i < reps.length; i++) {
                // Payment records without a project reference are skipped.
                if(reps[i].getDynamicObject("bidproject")!=null){
                    bidprojectIds3.add(reps[i].getDynamicObject("bidproject").getLong("id"));
                }
            }

            // f1 is the organisation scope intersected with the assigned projects, f2 the same
            // scope intersected with the payment-owner projects. Example: organisation projects
            // {1,2,3}, assigned {2,5}, owner {3,7} give f1 = {2} and f2 = {3}, so payments of
            // projects 2 and 3 are listed, and 5 and 7 drop out as they lie outside the selected
            // organisations.
            Set<Long> f1 = new HashSet<>();
            f1.clear();
            // 当前用户可操作的数据的org权限
            f1.addAll(bidprojectIds1);
            // 分配了投标专员负责的项目
            f1.retainAll(bidprojectIds2);

            Set<Long> f2 = new HashSet<>();
            f2.clear();
            f2.addAll(bidprojectIds1);
            // 缴费负责人为当前用户能看到的
            f2.retainAll(bidprojectIds3);
            // The two sets are joined with OR, so a row passes if its project is in either one.
            filterList.add((new QFilter("bidproject.id", "in", f1)).or(new QFilter("bidproject.id", "in", f2)));
        }
        //去除登陆组织的限制
        e.setMainOrgQFilter(null);
        // The base handling runs only after the project filter is in place and the
        // main-organisation filter has been cleared.
        super.setFilter(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        // The root organisation's "enable" system parameter picks the toolbar: when on, separate
        // confirm-payment and repulse buttons replace the combined batch bar, and when off the
        // reverse. beforeDoOperation reads the same parameter to decide which bid-opening states
        // block confirmation.
        boolean enable = SystemParamHelper.getSystemParameter(this.getAppId(), OrgUnitHelper.ROOT_ORG_ID, "enable");
        if(enable){
            //隐藏整体操作按钮，显示分开的操作按钮
            this.getView().setVisible(Boolean.FALSE, new String[] { "bar_batch" });
            this.getView().setVisible(Boolean.TRUE, new String[] { "bar_surepay" ,"bar_repulse" });
        }else{
            this.getView().setVisible(Boolean.TRUE, new String[] { "bar_batch" });
            this.getView().setVisible(Boolean.FALSE, new String[] { "bar_surepay","bar_repulse" });
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation key selects the checks; any failing check shows a tip, cancels the
        // operation and returns at once, so one message appears and later rows are not examined.
        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        // These two keys only open the confirmation and refund record lists and need no selection,
        // so all checks are bypassed.
        if(StringUtils.equals(key,"bar_playcofirmcord")||StringUtils.equals(key,"surepaylist")){
            return;
        }else {
            BillList list = (BillList) this.getView().getControl("billlistap");
            // Every other key except refresh and close needs at least one selected row;
            // afterDoOperation relies on this when it reads the first selected row.
            if(list.getSelectedRows().size()<=0 && !StringUtils.equals(key,"refresh") && !StringUtils.equals(key,"close")) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择数据在进行操作。", "BidPayListUI_1", SCMC, new Object[0]));
                args.setCancel(true);
                return;
            }
            // Refund checks each row for a permitted status, one common project, one common
            // payment type and no existing refund record, then checks the project's award or
            // failure state.
            if (StringUtils.equals(key, "refund")) {
                // 退费
                ListSelectedRowCollection rows = list.getSelectedRows();
                Set<String> refunprojectPk = new HashSet<>(16);
                Set<Long> tempIds  = new HashSet<>(16);
                Set<String> typeStrSet = new HashSet<>(16);

                if (rows != null && rows.size() > 0) {
                    for (ListSelectedRow row : rows) {
                        Long id = (Long) row.getPrimaryKeyValue();
                        // Each row is reloaded through the service, so the checks use current data
                        // rather than the list cells.
                        DynamicObject paylist = bidPayService.getPayListById(id);

                        Long projectId = (Long)paylist.getDynamicObject("bidproject").getPkValue();
                        String status = paylist.getString("status");
                        // Statuses "0", "4", "1" and "3" are all rejected with the same
                        // paid-and-confirmed tip, so only other status values go on to the project
                        // and type checks.
                        if(!"0".equals(status) && !"4".equals(status)){
                            if("1".equals(status)){
                                this.getView().showTipNotification(ResManager.loadKDString("只有状态是已缴费已确认的才能点击确认退费！", "BidPayListUI_3", SCMC, new Object[0]));
                                args.setCancel(true);
                                return;
                            }
                            if("3".equals(status)){
                                this.getView().showTipNotification(ResManager.loadKDString("只有状态是已缴费已确认的才能点击确认退费！", "BidPayListUI_3", SCMC, new Object[0]));
                                args.setCancel(true);
                                return;
                            }
                            DynamicObject bidproject = paylist.getDynamicObject("bidproject");
                            // The first row fixes the project and later rows must match it; rows
                            // of projects 10, 10 and 11 are rejected at the third row. The payment
                            // type below is checked the same way.
                            if(refunprojectPk.size() == 0){
                                refunprojectPk.add(bidproject.getPkValue().toString());
                            }else{
                                if(!refunprojectPk.contains(bidproject.getPkValue().toString())){
                                    this.getView().showTipNotification(ResManager.loadKDString("仅支持选择同一招标项的多条记录确认退费！", "BidPayListUI_44", SCMC, new Object[0]));
                                    args.setCancel(true);
                                    return;
                                }
                            }
                            String typeStr = paylist.getString("type");
                            if(typeStrSet.size() == 0){
                                typeStrSet.add(typeStr);
                            }else{
                                if(!typeStrSet.contains(typeStr)){
                                    this.getView().showTipNotification(ResManager.loadKDString("请对同一款项类型进行批量操作！", "BidPayListUI_38", SCMC, new Object[0]));
                                    args.setCancel(true);
                                    return;
                                }
                            }

                        }else{
                            this.getView().showTipNotification(ResManager.loadKDString("只有状态是已缴费已确认的才能点击确认退费！", "BidPayListUI_3", SCMC, new Object[0]));
                            args.setCancel(true);
                            return;
                        }
                        tempIds.add(projectId);
                        // 只有没有退费记录的才能继续操作
                        String payListId = paylist.getPkValue().toString();
                        // Code "02" marks refund records in the reference table, so a payment that
                        // already has one cannot be refunded again.
                        boolean checkFlag = checkHasRecord(payListId,"02");
                        if(checkFlag){
                            this.getView().showTipNotification(ResManager.loadKDString("已经存在退费记录不能执行操作！", "BidPayListUI_45", SCMC, new Object[0]));
                            args.setCancel(true);
                            return;
                        }
                    }
                }
                // As every row shares one project, ids holds a single project id here.
                List<Long> result = new ArrayList<>(tempIds);
                Long[] ids = new Long[result.size()];
                result.toArray(ids);

                // Award decision bills of that project are loaded, leaving out those in status
                // "XX".
                QFilter qFilter = new QFilter("bidproject.id", "in", ids).and("billstatus", "!=", "XX");

                DynamicObjectCollection bidDecisions = QueryServiceHelper.query("bid_decision", "id, billstatus", new QFilter[]{qFilter});
                if(null != bidDecisions && bidDecisions.size() != 0){
                    for(DynamicObject bidDecision : bidDecisions){
                        String billstatus = bidDecision.getString("billstatus");
                        // A decision in any of these five states (begin, saved, submitted,
                        // auditing or INVALIDXX) blocks the refund; decisions in other states let
                        // it pass.
                        if(billstatus.equals(BillStatusEnum.DISBEGIN.getVal()) || billstatus.equals(BillStatusEnum.SAVE.getVal()) ||
                                billstatus.equals(BillStatusEnum.SUBMIT.getVal()) || billstatus.equals(BillStatusEnum.AUDITING.getVal()) ||
                                billstatus.equals(BillStatusEnum.INVALIDXX.getVal())){
                            this.getView().showTipNotification(ResManager.loadKDString("只有已流标或者定标单已审核后才允许退费！", "BidPayListUI_6", SCMC, new Object[0]));
                            args.setCancel(true);
                            return;
                        }
                    }
                }else{
                    // 再验证是不是流标
                    QFilter qFilter1 = new QFilter("id", "in", ids);
                    // With no decision bill at all, the project itself must be in the INVALID
                    // status, which the tip calls a failed bid; any other status blocks the
                    // refund.
                    DynamicObjectCollection bidProjects = QueryServiceHelper.query("bid_project", "id, billstatus", new QFilter[]{qFilter1});
                    for(DynamicObject bidProject : bidProjects){
                        String billstatus = bidProject.getString("billstatus");
                        if(!billstatus.equals(BillStatusEnum.INVALID.getVal())){
                            this.getView().showTipNotification(ResManager.loadKDString("只有已流标或者定标单已审核后才允许退费！", "BidPayListUI_6", SCMC, new Object[0]));
                            args.setCancel(true);
                            return;
                        }
                    }
                }

            }
            // Repulse, confirm payment and cancel payment share these checks, each on a freshly
            // loaded record.
            if (StringUtils.equals(key, "repulse") || StringUtils.equals(key, "surepay") || StringUtils.equals(key, "cancelpay")) {
                //校验所选记录能否打回、确认缴费或取消缴费
                ListSelectedRowCollection rows = list.getSelectedRows();
                if (rows != null && rows.size() > 0) {
                    Set<String> projectPk = new HashSet<>(16);
                    Set<String> typeStrSet = new HashSet<>(16);
                    for (ListSelectedRow row : rows) {
                        SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Boolean isDeadline = Boolean.TRUE;
                        Long id = (Long) row.getPrimaryKeyValue();
                        DynamicObject paylist = bidPayService.getPayListById(id);
                        DynamicObject bidproject = paylist.getDynamicObject("bidproject");
                        // All rows must belong to the project of the first row, using the same
                        // rule as refund.
                        if(projectPk.size() == 0){
                            projectPk.add(bidproject.getPkValue().toString());
                        }else{
                            if(!projectPk.contains(bidproject.getPkValue().toString())){
                                this.getView().showTipNotification(ResManager.loadKDString("仅支持选择同一招标项的多条记录确认缴费！", "BidPayListUI_37", SCMC, new Object[0]));
                                args.setCancel(true);
                                return;
                            }
                        }
                        // Rows whose isOpen flag is false block all three operations, as the tip
                        // about the portal being closed at bid release says.
                        boolean isopen = paylist.getBoolean("isOpen");
                        if(!isopen){
                            this.getView().showTipNotification(ResManager.loadKDString("包含发标时关闭门户的数据，不能进行打回、确定缴费和取消缴费操作。", "BidPayListUI_7", SCMC, new Object[0]));
                            args.setCancel(true);
                            return;
                        }

                        // Confirm and repulse need status "1" and cancel-payment needs status "2";
                        // one row in another status stops the whole batch.
                        String status = paylist.getString("status");
                        if(StringUtils.equals(key, "surepay") && !"1".equals(status)){//选择的数据状态：1为已缴费待确认
                            this.getView().showTipNotification(ResManager.loadKDString("只有状态是已缴费待确认的才能点击缴费确认。", "BidPayListUI_8", SCMC, new Object[0]));
                            args.setCancel(true);
                            return;
                        }
                        if(StringUtils.equals(key, "cancelpay") && !"2".equals(status)){//选择的数据状态：2为已缴费已确认
                            this.getView().showTipNotification(ResManager.loadKDString("只有状态是已缴费已确认的才能点击取消确定。", "BidPayListUI_9", SCMC, new Object[0]));
                            args.setCancel(true);
                            return;
                        }
                        if(StringUtils.equals(key, "repulse") && !"1".equals(status)){//选择的数据状态：1为已缴费待确认
                            this.getView().showTipNotification(ResManager.loadKDString("只有状态是已缴费待确认的才能点击打回。", "BidPayListUI_10", SCMC, new Object[0]));
                            args.setCancel(true);
                            return;
                        }
                        // For confirm and repulse only, rows must share one payment type and have
                        // no record of code "01" in the reference table, the code under which
                        // confirmation and repulse records are kept.
                        if(StringUtils.equals(key, "surepay") || StringUtils.equals(key, "repulse")){
                            String typeStr = paylist.getString("type");
                            if(typeStrSet.size() == 0){
                                typeStrSet.add(typeStr);
                            }else{
                                if(!typeStrSet.contains(typeStr)){
                                    this.getView().showTipNotification(ResManager.loadKDString("请对同一款项类型进行批量操作！", "BidPayListUI_38", SCMC, new Object[0]));
                                    args.setCancel(true);
                                    return;
                                }
                            }
                            // 只有没有确认缴费或打回记录的才能继续操作
                            String payListId = paylist.getPkValue().toString();
                            boolean checkFlag = checkHasRecord(payListId,"01");
                            if(checkFlag){
                                this.getView().showTipNotification(ResManager.loadKDString("缴费记录已经存在确认缴费或打回记录，不能再进行此操作！", "BidPayListUI_39", SCMC, new Object[0]));
                                args.setCancel(true);
                                return;
                            }
                        }
                        Long projectId = (Long) paylist.getDynamicObject("bidproject").getPkValue();
                        QFilter qFilter = new QFilter("id", "=", projectId);
                        DynamicObject bidProject = QueryServiceHelper.queryOne("bid_project", "id, billstatus, bidopendeadline, bidopentype", new QFilter[]{qFilter});
                        // The project's bid-open type decides which opening bill is looked up:
                        // technical-first and business-first each take the opening of the matching
                        // part, and any other type takes the single opening bill. The deadline
                        // read here is used further down.
                        String bidOpenType = bidProject.getString("bidopentype");
                        DynamicObject bidOpen = null;
                        if (StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(), bidOpenType)) {
                            // 分开开标
                            qFilter = new QFilter("bidproject.id", "=", projectId);
                            qFilter.and(new QFilter("opentype", "=", BidOpenTypeEnum.TECHNICAL.getValue()));
                            // The separate-opening form id comes from FormTypeConstants for this
                            // class, while the single-opening case below queries bid_bidopen
                            // directly.
                            bidOpen = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant(("bidopen"),this.getClass()), "id, billstatus", new QFilter[]{qFilter});
                        } else if(StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(), bidOpenType)) {
                            // 分开开标
                            qFilter = new QFilter("bidproject.id", "=", projectId);
                            qFilter.and(new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS.getValue()));
                            bidOpen = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant(("bidopen"),this.getClass()), "id, billstatus", new QFilter[]{qFilter});
                        } else {
                            // 一次开标
                            qFilter = new QFilter("bidproject.id", "=", projectId);
                            bidOpen = QueryServiceHelper.queryOne("bid_bidopen", "id, billstatus", new QFilter[]{qFilter});
                        }

                        // For confirmation, the opening bill's status can block it: with "enable"
                        // on only "O" and "P" block (already opened and opening in progress, per
                        // the tips); with it off "B", "C" and "I" block as well. Without an
                        // opening bill nothing is blocked here.
                        if(StringUtils.equals(key, "surepay") && bidOpen != null) {
                            String billstatus = bidOpen.getString("billstatus");
                            boolean enable = SystemParamHelper.getSystemParameter(this.getAppId(), OrgUnitHelper.ROOT_ORG_ID, "enable");
                            if(enable){
                                if(billstatus.equals("O")){
                                    this.getView().showTipNotification(ResManager.loadKDString("你选择的数据已开标，不允许缴费。", "BidPayListUI_11", SCMC, new Object[0]));
                                    args.setCancel(true);
                                    return;
                                }
                                if(billstatus.equals("P")){
                                    this.getView().showTipNotification(ResManager.loadKDString("你选择的数据正在开标中，不允许缴费。", "BidPayListUI_12", SCMC, new Object[0]));
                                    args.setCancel(true);
                                    return;
                                }
                            }
                            if(!enable && (billstatus.equals("B") || billstatus.equals("C")
                                    || billstatus.equals("O") || billstatus.equals("P")
                                    || billstatus.equals("I"))){
                                this.getView().showTipNotification(ResManager.loadKDString("你选择的数据开标单已提交，不允许缴费。", "BidPayListUI_13", SCMC, new Object[0]));
                                args.setCancel(true);
                                return;
                            }
                        }

                        //未设置开标时间时，按开标单状态判断是否能操作
                        Object bidOpenTime = bidProject.get("bidopendeadline");
                        // When the project has a bid-open deadline, or there is no opening bill,
                        // the row is accepted and the next row is checked; only projects without a
                        // deadline reach the opening-status test.
                        if (bidOpenTime != null || null == bidOpen) {
                            continue;
                        }
                        // This test applies to all three operations, so repulse and cancel-payment
                        // are also stopped once opening is in progress or done.
                        if ( "P".equals(bidOpen.getString("billstatus"))) {
                            this.getView().showTipNotification(ResManager.loadKDString("你选择的记录对应的开标单正在开标中，不允许再进行操作。", "BidPayListUI_14", SCMC, new Object[0]));
                            args.setCancel(true);
                            return;
                        } else if ("O".equals(bidOpen.getString("billstatus"))) {
                            this.getView().showTipNotification(ResManager.loadKDString("你选择的记录对应的开标单已开标，不允许再进行操作。", "BidPayListUI_15", SCMC, new Object[0]));
                            args.setCancel(true);
                            return;
                        }
                    }
                }
            }

            // Cancel-payment needs a confirmation: on the first pass no flag is cached, so the
            // operation is cancelled and a yes/no box opens; confirmCallBack caches "yes" and
            // invokes cancelpay again, and on that second pass the flag is cleared here and the
            // operation proceeds.
            if(StringUtils.equals(key, "cancelpay")){
                String canclePay = this.getPageCache().get("canclePay");
                if(null == canclePay){
                    args.setCancel(true);
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("cancelpay", this);
                    this.getView().showConfirm(ResManager.loadKDString("请确认是否取消缴费？", "BidPayListUI_17", SCMC, new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                    return;
                }else{
                    // Clearing the flag makes the next cancel-payment ask again.
                    this.getPageCache().put("canclePay", null);
                }
            }
            // Batch registration requires all rows to share one project and one payment type; both
            // are gathered into sets and a set of more than one entry rejects the batch.
            if (StringUtils.equals(key, "batch")) {
                ListSelectedRowCollection rows = list.getSelectedRows();
                Set<Long> tempIds  = new HashSet<Long>();
                Set<String> types = new HashSet<String>();
                if (rows != null && rows.size() > 0) {
                    for (ListSelectedRow row : rows) {
                        Long id = (Long) row.getPrimaryKeyValue();
                        DynamicObject paylist = bidPayService.getPayListById(id);
                        Long projectId = (Long)paylist.getDynamicObject("bidproject").getPkValue();
                        String type = paylist.getString("type");
                        tempIds.add(projectId);
                        types.add(type);
                    }
                }
                if(tempIds.size()>1){
                    this.getView().showTipNotification(ResManager.loadKDString("不允同时对多个缴费单进行批量登记。", "BidPayListUI_18", SCMC, new Object[0]));
                    args.setCancel(true);
                    return;
                }
                if(types.size()>1){
                    this.getView().showTipNotification(ResManager.loadKDString("不允同时对标书费和投标保证金进行批量登记。", "BidPayListUI_19", SCMC, new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * 校验是否存在退费或者缴费记录
     */
    public boolean checkHasRecord(String payListId, String entitytype){
        // Looks for a reference-table row with the given record-type code and payment-list id;
        // this class passes "01" for confirmation or repulse records and "02" for refund records.
        Set<Long> payIdSet = new HashSet<>();
        String sql = "select fplaylistid from t_bidpay_refrenentity where "
                + "fcombofield = ? and fplaylistid = ? ";
        // The id arrives as text and is bound as a long, so a non-numeric string makes
        // Long.valueOf throw NumberFormatException.
        Object payListIdParam = payListId == null ? null : Long.valueOf(payListId);
        DB.query(DBROUTE, sql, new Object[]{entitytype, payListIdParam}, rs -> {
            // Reading stops after the first row, since only whether a row exists matters.
            while(rs.next()&&(payIdSet.size()<=0)){
                payIdSet.add(rs.getLong(1));
            }
            return 0;
        });
        return payIdSet.size()>0?true:false;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Each callback id is handled the same way: Yes caches a flag and re-runs the operation,
        // any other answer clears the flag.
        if ("refund".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.getPageCache().put("agreeRefund", "yes");
                this.getView().invokeOperation("refund");
            } else {
                this.getPageCache().put("agreeRefund", null);
            }
        }
        if ("surepay".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.getPageCache().put("agreePay", "yes");
                this.getView().invokeOperation("surepay");
            } else {
                this.getPageCache().put("agreePay", null);
            }
        }
        if ("cancelpay".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // Re-invoking cancelpay sends it through beforeDoOperation again, which now finds
                // "yes" and lets it through.
                this.getPageCache().put("canclePay", "yes");
                this.getView().invokeOperation("cancelpay");
            } else {
                this.getPageCache().put("canclePay", null);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Runs when the repulse form opened by afterDoOperation closes; closing it without return
        // data changes nothing.
        if("repulse".equals(actionId)&&closedCallBackEvent.getReturnData()!=null){
            // The repulse form returns the reason, the user and date of the repulse, and the
            // payment-list ids it was opened for.
            Map<String, Object> map = (Map<String, Object>) closedCallBackEvent.getReturnData();
            String backreason = (String)map.get("reason");
            DynamicObject backuser =  (DynamicObject)map.get("backuser");
            Date backdate = (Date)map.get("backdate");
            List<Long> paylistids = (List<Long>)map.get("paylistid");
            // The same reason, user and date are written to every returned payment record.
            bidPayService.updatePayListReason(paylistids, backreason, backuser, backdate);
            this.getView().showSuccessNotification(ResManager.loadKDString("打回成功。", "BidPayListUI_20", SCMC, new Object[0]));
            BillList x = (BillList) this.getView().getControl("billlistap");
            // Refreshing makes the list show the new reason through the data provider's "view"
            // label.
            x.refresh();
            // The list selection still holds the repulsed rows, so their suppliers are messaged
            // with the repulse templates.
            sendPaySureMessage(actionId);
            LogServiceHelper.addLog(this.getView(),ResManager.loadKDString("打回","BidPayListUI_21",SCMC,new Object[0]),ResManager.loadKDString("缴费单打回成功","BidPayListUI_22",SCMC,new Object[0]));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Each branch runs only after a successful operation; the repulse, refund and confirm
        // branches take project and type from the first selected row, relying on beforeDoOperation
        // having required a non-empty selection of one project and one type.
        String key = afterDoOperationEventArgs.getOperateKey();
        if (StringUtils.equals(key, "repulse") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            List<Long> paylistids = new ArrayList<>();
            BillList list = (BillList) this.getView().getControl("billlistap");
            ListSelectedRowCollection rows = list.getSelectedRows();
            if (rows != null && rows.size() > 0) {
                for (ListSelectedRow row : rows) {
                    Long id = (Long) row.getPrimaryKeyValue();
                    paylistids.add(id);
                }
            }
            // The first selected id stands for the whole selection.
            Long aLong = paylistids.get(0);

            DynamicObject paylist = bidPayService.getPayListById(aLong);
            String typeStr = paylist.getString("type");
            DynamicObject bidproject = paylist.getDynamicObject("bidproject");

            // The repulse form opens modally with all selected ids; its close callback "repulse"
            // is handled in closedCallBack.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bid_pay_back");

            showParameter.setCustomParam("paylistid", paylistids);
            showParameter.setCustomParam("ishistory", "false");
            showParameter.setCustomParam("bidproject", bidproject.getPkValue().toString());
            showParameter.setCustomParam("type", typeStr);

            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.EDIT);

            CloseCallBack callBack = new CloseCallBack(this, "repulse");
            showParameter.setCloseCallBack(callBack);
            this.getView().showForm(showParameter);
        } else if (StringUtils.equals(key, "batch") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            BillList list = (BillList) this.getView().getControl("billlistap");
            ListSelectedRowCollection rows = list.getSelectedRows();
            if (rows != null && rows.size() > 0) {
                Long id = (Long) rows.get(0).getPrimaryKeyValue();
                DynamicObject paylist = bidPayService.getPayListById(id);
                Long projectId = (Long)paylist.getDynamicObject("bidproject").getPkValue();
                String type = paylist.getString("type");
                // The existing payment bill for the first row's project and type opens for editing
                // in a new tab; when none exists nothing opens.
                DynamicObject pay = bidPayService.getPayByBidProjectIdAndType(projectId,type);
                if(null!=pay){
                    BillShowParameter showParameter = new BillShowParameter();

                    // Form ids here are built from getAppId, so "bid" gives bid_pay.
                    showParameter.setFormId(this.getAppId() + "_pay");

                    showParameter.setPkId(pay.getPkValue());

                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setStatus(OperationStatus.EDIT);
                    this.getView().showForm(showParameter);
                }
            }
        } else if (StringUtils.equals(key, "refund") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            //跳到退费登记的界面中
            List<Long> paylistids = new ArrayList<>();
            BillList list = (BillList) this.getView().getControl("billlistap");
            ListSelectedRowCollection rows = list.getSelectedRows();
            if (rows != null && rows.size() > 0) {
                for (ListSelectedRow row : rows) {
                    Long id = (Long) row.getPrimaryKeyValue();
                    paylistids.add(id);
                }
            }
            Long aLong = paylistids.get(0);
            DynamicObject paylist = bidPayService.getPayListById(aLong);
            DynamicObject bidproject = paylist.getDynamicObject("bidproject");
            String typeStr = paylist.getString("type");
            BillShowParameter showParameter = new BillShowParameter();

            // The refund registration form opens in a new tab with all selected ids, the payment
            // type and the project as custom parameters.
            showParameter.setFormId(this.getAppId() + "_refund_pay");
            showParameter.setCustomParam("paylistid", paylistids);
            showParameter.setCustomParam("type", typeStr);
            showParameter.setCustomParam("bidproject", bidproject.getPkValue().toString());
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.EDIT);
            this.getView().showForm(showParameter);
        }
        if (StringUtils.equals(key, "surepay") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            //跳到缴费确认的界面中
            List<Long> paylistids = new ArrayList<>();
            BillList list = (BillList) this.getView().getControl("billlistap");
            ListSelectedRowCollection rows = list.getSelectedRows();
            if (rows != null && rows.size() > 0) {
                for (ListSelectedRow row : rows) {
                    Long id = (Long) row.getPrimaryKeyValue();
                    paylistids.add(id);
                }
            }
            Long aLong = paylistids.get(0);
            DynamicObject paylist = bidPayService.getPayListById(aLong);
            DynamicObject bidproject = paylist.getDynamicObject("bidproject");
            String typeStr = paylist.getString("type");
            BillShowParameter showParameter = new BillShowParameter();
            // Confirmation opens the same payment form as batch, but it receives the selected ids,
            // type and project as custom parameters instead of a record id.
            showParameter.setFormId(this.getAppId() + "_pay");
            showParameter.setCustomParam("paylistid",paylistids);
            showParameter.setCustomParam("type", typeStr);
            showParameter.setCustomParam("bidproject", bidproject.getPkValue().toString());
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.EDIT);
            this.getView().showForm(showParameter);
        }
        // These two keys only open record lists; a failed operation opens nothing.
        if(StringUtils.equals(key,"bar_playcofirmcord")){
            if(!afterDoOperationEventArgs.getOperationResult().isSuccess()){
                return;
            }
            jumpConfirmList();
        }
        if(StringUtils.equals(key,"surepaylist")){
            if(!afterDoOperationEventArgs.getOperationResult().isSuccess()){
                return;
            }
            jumpRefunmList();
        }

        if(StringUtils.equals(key, "cancelpay") && afterDoOperationEventArgs.getOperationResult().isSuccess()){
            // After a successful cancel-payment, every selected payment returns to status "1", the
            // status that confirm and repulse require, and the list is refreshed.
            updatePayListStatus("1");
        }
    }

    /**
     * 缴费确认记录
     */
    public void jumpConfirmList(){
        // Opens the list of payment-confirmation bills in a new tab with multi-select, passing the
        // organisation cached by setFilter, which is "-1" unless exactly one was selected.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setAppId(this.getAppId());
        showParameter.setBillFormId(this.getAppId() + "_pay");
        OpenStyle openStyle=new OpenStyle();
        openStyle.setShowType(ShowType.MainNewTabPage);
        showParameter.setOpenStyle(openStyle);
        showParameter.setMultiSelect(true);
        String selectorg = this.getView().getPageCache().get("selectorg");
        showParameter.setCustomParam("selectorg", selectorg);
        this.getView().showForm(showParameter);
    }

    /**
     * 退费确认记录
     */
    public void jumpRefunmList(){
        // Same as jumpConfirmList, but for the refund bills of this app.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setAppId(this.getAppId());
        showParameter.setBillFormId(this.getAppId() +"_refund_pay");
        OpenStyle openStyle=new OpenStyle();
        openStyle.setShowType(ShowType.MainNewTabPage);
        showParameter.setOpenStyle(openStyle);
        showParameter.setMultiSelect(true);
        String selectorg = this.getView().getPageCache().get("selectorg");
        showParameter.setCustomParam("selectorg", selectorg);
        this.getView().showForm(showParameter);
    }

    /**
     * 缴费确认记录编辑
     */
    public void jumpConfirmEdit(Object rowPk){
        // Reads the record ids linked to the payment under code "01"; frecordid is read as text
        // and parsed into a long.
        String sql = "select fplaylistid,frecordid from t_bidpay_refrenentity where "
                + "fplaylistid in ( ? ) and fcombofield = '01'";
        List<Long> payConfirmRecordSet = new ArrayList<>();
        DB.query(DBROUTE, sql, new Object[]{rowPk}, rs -> {
            while(rs.next()){
                payConfirmRecordSet.add(Long.parseLong(rs.getString(2)));
            }
            return 0;
        });
        // Without a confirmation record the user is told to confirm the payment first.
        if(payConfirmRecordSet.size()==0){
            this.getView().showTipNotification(ResManager.loadKDString("当前没有生成缴费确认记录，请进行缴费确认生成缴费确认记录！", "BidPayListUI_41", SCMC, new Object[0]));
            return;
        }
        BillShowParameter  showParameter = new BaseShowParameter();
        showParameter.setAppId(this.getAppId());
        showParameter.setFormId(this.getAppId() +"_pay");
        OpenStyle openStyle=new OpenStyle();
        openStyle.setShowType(ShowType.MainNewTabPage);
        showParameter.setOpenStyle(openStyle);
        // When several records link to the payment, the first one the query returns is opened.
        showParameter.setPkId(payConfirmRecordSet.get(0));
        this.getView().showForm(showParameter);
    }


    /**
     * 退费确认记录编辑
     */
    public void  jumpRefunmEdit(Object rowPk){
        // Refund counterpart of jumpConfirmEdit, using code "02" and the refund form.
        String sql = "select fplaylistid,frecordid from t_bidpay_refrenentity where "
                + "fplaylistid in ( ? ) and fcombofield = '02'";
        List<Long> payConfirmRecordSet = new ArrayList<>();
        DB.query(DBROUTE, sql, new Object[]{rowPk}, rs -> {
            while(rs.next()){
                payConfirmRecordSet.add(Long.parseLong(rs.getString(2)));
            }
            return 0;
        });
        if(payConfirmRecordSet.size()==0){
            this.getView().showTipNotification(ResManager.loadKDString("当前没有生成退费确认记录，请进行退费确认生成退费确认记录！", "BidPayListUI_43", SCMC, new Object[0]));
            return;
        }
        BillShowParameter  showParameter = new BaseShowParameter();
        showParameter.setAppId(this.getAppId());
        showParameter.setFormId(this.getAppId() +"_refund_pay");
        OpenStyle openStyle=new OpenStyle();
        openStyle.setShowType(ShowType.MainNewTabPage);
        showParameter.setOpenStyle(openStyle);
        showParameter.setPkId(payConfirmRecordSet.get(0));
        this.getView().showForm(showParameter);
    }

    /**
     * Notifies the supplier of each selected row about the operation named by key; in this class
     * it is called only from closedCallBack with "repulse".
     */
    private void sendPaySureMessage(String key) {
        HashMap<String,Object> msgParam = new HashMap<>();
        BillList list = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection rows = list.getSelectedRows();
        if (rows != null && rows.size() > 0) {
            for (ListSelectedRow row : rows) {
                // A fresh set for each row means each message goes to that row's supplier only.
                Set<Long> sentSupplierIds = new HashSet<>();
                Long id = (Long) row.getPrimaryKeyValue();
                // msgParam is one map shared by all rows; each row overwrites the same keys before
                // its message is sent.
                msgParam.put("id", id);
                // The record is loaded from the appId_pay_list entity, which is bid_pay_list when
                // getAppId returns "bid".
                DynamicObject payList = BusinessDataServiceHelper.loadSingle(id, this.getAppId()+"_pay_list");
                DynamicObject bidProject = payList.getDynamicObject("bidproject");
                Long projectId = (Long) bidProject.getPkValue();
                Long supplierId = (Long)payList.getDynamicObject("supplier").getPkValue();
                String notifyType = null;
                // Type "0" and all other types use different template scenes, and the notify
                // channel is looked up for the chosen scene.
                if ("0".equals(payList.getString("type"))) {
                    if ("repulse".equals(key)) {
                        msgParam.put("tplScene", "bidpayrepulse");
                        notifyType = MessageChannelUtil.getNotifyType("bidpayrepulse", "bid_pay_list");
                    } else if ("surepay".equals(key)){
                        msgParam.put("tplScene", "bidpaysurepay");
                        notifyType = MessageChannelUtil.getNotifyType("bidpaysurepay", "bid_pay_list");
                    } else if ("refund".equals(key)) {
                        msgParam.put("tplScene", "refundenderfee");
                        return;
                    }
                } else {
                    if ("repulse".equals(key)) {
                        msgParam.put("tplScene", "bidpaybondrepulse");
                        notifyType = MessageChannelUtil.getNotifyType("bidpaybondrepulse", "bid_pay_list");
                    } else if ("surepay".equals(key)){
                        msgParam.put("tplScene", "bidpaybondsurepay");
                        notifyType = MessageChannelUtil.getNotifyType("bidpaybondsurepay", "bid_pay_list");
                    } else if ("refund".equals(key)) {
                        msgParam.put("tplScene", "bidpayrefund");
                        notifyType = MessageChannelUtil.getNotifyType("bidpayrefund", "bid_pay_list");
                    }
                }

                sentSupplierIds.add(supplierId);

                String appId = this.getAppId();

                // The supplier's tender record on this project is looked up in the app's tender
                // entity, ten_mytender for bid and resp_mytender otherwise, so the message can
                // link to it.
                DynamicObject myTender = null;
                if("bid".equals(appId)){
                     DynamicObject[] myTenderArr = BusinessDataServiceHelper.loadFromCache(EntityMetadataCache.getDataEntityType("ten_mytender"), new QFilter[]{new QFilter("bidproject", "=", projectId), new QFilter("supplier", "=", supplierId)}).values().toArray(new DynamicObject[0]);
                    myTender= (myTenderArr.length > 0)? myTenderArr[0] : null;
                }else{
                    DynamicObject[] myTenderArr = BusinessDataServiceHelper.loadFromCache(EntityMetadataCache.getDataEntityType("resp_mytender"), new QFilter[]{new QFilter("bidproject", "=", projectId), new QFilter("supplier", "=", supplierId)}).values().toArray(new DynamicObject[0]);
                    myTender= (myTenderArr.length > 0)? myTenderArr[0] : null;
                }

                // pkId stays 0 when the supplier has no tender record.
                Long tenderPk = 0L;

                if (myTender != null){
                    tenderPk = myTender.getLong("id");
                }
                // Title and content are left null; urlParams names the keys that form the link,
                // which points at the tender form and its bid-payment button.
                msgParam.put("notifyType", notifyType);
                msgParam.put("pkId", tenderPk);
                msgParam.put("title", null);
                msgParam.put("content", null);
                msgParam.put("msgentity", "bid_pay_list");
                msgParam.put("operation", key);
                msgParam.put("targetButtonId","button_bid_pay");
                msgParam.put("urlParams", Arrays.asList("formId", "pkId", "supplierId", "targetButtonId"));
                msgParam.put("appId", appId);
                if("bid".equals(appId)){
                    msgParam.put("formId", "ten_mytender");
                }else{
                    msgParam.put("formId", "resp_mytender");
                }
                PaySendMsg.sendMessage(msgParam, projectId, sentSupplierIds, appId);
            }
        }
    }

    /**
     * Writes the status to each selected payment one at a time through the service, then refreshes
     * the list so the new status shows.
     */
    private void updatePayListStatus(String status) {
        BillList list = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection rows = list.getSelectedRows();
        if (rows != null && rows.size() > 0) {
            for (ListSelectedRow row : rows) {
                Long id = (Long) row.getPrimaryKeyValue();
                bidPayService.updatePayListStatus(id, status);
            }
        }
        BillList x = (BillList) this.getView().getControl("billlistap");
        x.refresh();
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // The clicked row's id comes from the view; each handled column cancels the default link
        // action and opens its own form.
        ListSelectedRow data = ((IListView)this.getView()).getCurrentSelectedRowInfo();
        MainEntityType payListMainType = EntityMetadataCache.getDataEntityType("bid_pay_list");
        String key = args.getHyperLinkClickEvent().getFieldName();
        // The project-name link opens the refund record when the payment's status is "3" and the
        // confirmation record otherwise; the status comes from a cached load of bid_pay_list.
        if(StringUtils.equals("bidproject_name",key)){
            args.setCancel(true);
            Object rowPk = data.getPrimaryKeyValue();
            DynamicObject temp = BusinessDataServiceHelper.loadSingleFromCache(data.getPrimaryKeyValue(), payListMainType);
            String status = temp.getString("status");
            if("3".equals(status)){
                jumpRefunmEdit(rowPk);
            }else{
                jumpConfirmEdit(rowPk);
            }

        }
        if(StringUtils.equals("certificate",key)){
            args.setCancel(true);
            // The certificate link opens the payment's first file record in view mode; nothing
            // opens if it has none.
            DynamicObject file = bidPayFileService.getOneFileRecordByPaylistid((Long)data.getPrimaryKeyValue(),"id");
            if(null!=file){
                Map<String,Object> map = new HashMap<>();
                map.put("formId",this.getAppId() + "_pay_file");
                String pkId = file.getString("id");
                map.put("pkId",pkId);
                FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
                showParameter.setCustomParam("paylistid",(Long)data.getPrimaryKeyValue());
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(showParameter);
            }

        }
        // The reason link opens the payment record itself in view mode, captioned as the repulse
        // reason, so the full text written by closedCallBack can be read.
        if(StringUtils.equals("reason",key)){
            args.setCancel(true);
            Map<String,Object> map = new HashMap<>();
            map.put("formId",this.getAppId() + "_pay_list");
            map.put("pkId",data.getPrimaryKeyValue().toString());
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setCaption(ResManager.loadKDString("打回原因","BidPayListUI_35",SCMC,new Object[0]));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Returns "bid"; every form id built from getAppId in this class (bid_pay, bid_refund_pay,
     * bid_pay_file, bid_pay_list) follows from it, so a subclass that overrides it switches all of
     * them at once.
     */
    public String getAppId(){
        return "bid";
    }


}
