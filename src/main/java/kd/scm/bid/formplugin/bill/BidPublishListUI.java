/*
 * Drives the bid announcement list. It shapes the list's columns, filters and row text, and checks
 * toolbar clicks and operations before the platform runs them. A custom "viewhistory" parameter
 * switches the list into a history mode. afterDoOperation opens a second list that carries this
 * flag and a bidProjectId. That second instance's filterContainerInit, setFilter and afterBindData
 * read both values back to lock the filters, limit the rows to the project's earlier announcements
 * and hide the toolbar. Republish runs an ordered chain of database checks on the first selected
 * row and stops at the first check that fails; only when all pass does it open the announcement
 * form in add-new mode with copy flags. MyListDataProvider rewrites the project name and step
 * columns of each page the grid loads.
 */
package kd.scm.bid.formplugin.bill;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IQuestionClarifyService;
import kd.scm.bid.business.bill.serviceImpl.QuestionClarifyServiceImpl;
import kd.scm.bid.business.util.BidUtils;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.formplugin.bill.helper.OrgUnitHelper;
import kd.scm.bid.formplugin.bill.helper.SystemParamHelper;
import kd.scm.bid.formplugin.bill.util.BidHistoryUtil;
import kd.scm.bid.formplugin.bill.util.OperationLogUtil;
import kd.scm.bid.formplugin.util.ReBackBidUtil;

/**
 * @desc: 招标公告清单列表插件类
 */
public class BidPublishListUI extends AbstractListPlugin {

    /**
     * One service instance is shared by every plugin instance. beforeDoOperation uses it to look
     * for unfinished query and clarification work on the project before a republish.
     */
    private static final IQuestionClarifyService questionClarifyService = new QuestionClarifyServiceImpl();

    @Override
    public void billClosedCallBack(BillClosedCallBackEvent e) {
        // Refreshing after any bill opened from this list closes makes status changes made in that
        // bill show in the grid without a manual reload.
        super.billClosedCallBack(e);
        ((IListView) this.getView()).refresh();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // History mode is on whenever the "viewhistory" custom parameter is a non-empty string.
        // afterDoOperation sets it to "viewhistory" when it opens the history list; a missing or
        // empty value leaves the normal list.
        String viewhistory = (String) parameter.getCustomParam("viewhistory");
        Boolean enable = StringUtils.isNotEmpty(viewhistory);
        if (enable) {
            List<FilterColumn> CommonFilter = args.getCommonFilterColumns();
            List<FilterColumn> SchemeFilterColumn = args.getSchemeFilterColumns();
            // Clearing both the common and the scheme filter columns removes the user's filter
            // controls. The rows shown then come only from the fixed filters that setFilter adds
            // in history mode.
            CommonFilter.clear();
            SchemeFilterColumn.clear();
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // Columns are matched by list field key. modifytime gets visibility 0 and billstatus gets
        // 63; every other column keeps the visibility configured on the list.
        List<IListColumn> columnList = args.getListColumns();
        this.getView().getFormShowParameter();

        for (IListColumn item : columnList) {
            String fieldName = item.getListFieldKey();
            if ("modifytime".equals(fieldName)) {
                item.setVisible(0);
            }
            if ("billstatus".equals(fieldName)) {
                item.setVisible(63);
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Filters are added to the event's own list before the base setFilter runs, so they are
        // combined with whatever the base class adds.
        List<QFilter> filters = e.getQFilters();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String viewhistory = (String) parameter.getCustomParam("viewhistory");
        if (StringUtils.isEmpty(viewhistory)) {
            // The normal list takes its row restriction from BidHistoryUtil, the same helper whose
            // havePublishHistory decides whether the history list is opened.
            filters.add(BidHistoryUtil.getPublishListQFilter());
        } else {
            Object bidProjectId = parameter.getCustomParam("bidProjectId");
            // The cast needs bidProjectId to arrive as a Long. afterDoOperation passes the project
            // primary key it read from the loaded announcement.
            filters.add(new QFilter("bidproject.id", "=", (Long) bidProjectId));
            // History rows are the project's announcements with billstatus "X" whose source status
            // is not DISBEGIN. Rows flagged as the newest bill are left out.
            filters.add(new QFilter("billstatus", "=", "X"));
            filters.add(new QFilter("sourcebillstatus", "!=", BillStatusEnum.DISBEGIN.getVal()));
            filters.add(new QFilter("isnewbill", "!=", Boolean.TRUE));
            // Dropping the main organization filter lets the history list show every matching
            // announcement of the project, whatever the user's current organization.
            e.setMainOrgQFilter(null);
        }
        super.setFilter(e);
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        final String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
        // A null result is treated as success. Only an explicit failed result stops the follow-up
        // actions.
        if (opResult != null && !opResult.isSuccess()) {
            return;
        }
        if ("viewhistory".equals(operateKey)) {
            final ListSelectedRow sr = ((IListView) this.getView()).getCurrentSelectedRowInfo();
            // The history lookup uses the row under the cursor, not the whole selection. It
            // reloads that announcement only to read its bid project key.
            Object bidProjectId = BusinessDataServiceHelper.loadSingle(sr.getPrimaryKeyValue(), FormTypeConstants.getFormConstant("bidpublish", this.getClass()))
                    .getDynamicObject("bidproject").getPkValue();

            // When havePublishHistory reports no history for the project, a tip is shown instead
            // of opening an empty history list.
            if (BidHistoryUtil.havePublishHistory("bid", bidProjectId)) {
                ListShowParameter listShowParameter = new ListShowParameter();
                // The new list carries the project key and the "viewhistory" flag. Those two
                // parameters are what filterContainerInit, setFilter and afterBindData of the
                // opened list read to enter history mode. The list opens single-select in a new
                // main tab on the bidpublish_history form.
                listShowParameter.setCustomParam("bidProjectId", bidProjectId);
                listShowParameter.setCustomParam("viewhistory", "viewhistory");
                listShowParameter.setMultiSelect(false);
                listShowParameter.setHasRight(true);
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                listShowParameter.setBillFormId(FormTypeConstants.getFormConstant("bidpublish_history", this.getClass()));
                this.getView().showForm(listShowParameter);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("暂无历史再次发标记录", "BidPublishListUI_0", "scm-bid-formplugin"));
            }
        }
    }

    /**
     * Checks toolbar clicks before they run. Only the compile item tblbidpublish is examined here,
     * and a cancelled event stops the click.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        ListSelectedRowCollection listSelectedRowCollection = ((IListView) this.getView()).getSelectedRows();
        //判断是编制操作
        if (StringUtils.equals("tblbidpublish", evt.getItemKey())) {
            // An empty selection cancels the click before anything is loaded, so the get(0) below
            // always has a row. Only the first selected row is then loaded, with its status, bill
            // number and project bill number.
            if (listSelectedRowCollection.isEmpty() || listSelectedRowCollection.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BidPublishListUI_1", "scm-bid-formplugin"));
                evt.setCancel(true);
                return;
            }
            RequestContext context = RequestContext.get();
            context.getUserId();
            String selectNode = String.valueOf(listSelectedRowCollection.get(0).getPrimaryKeyValue());//获取选中行id
            QFilter filter = new QFilter("id", "=", Long.parseLong(selectNode));
            String entityName = FormTypeConstants.getFormConstant("bidpublish", this.getClass());
            DynamicObject bidPublish = BusinessDataServiceHelper.loadSingle(entityName, "billstatus,billno,bidproject.billno", new QFilter[]{filter});
            //不能同时对多条数据进行编制
            if (listSelectedRowCollection.size() > 1) {
                // Selecting more than one row cancels the click and shows a tip. The status check
                // below still runs on the first row.
                this.getView().showTipNotification(ResManager.loadKDString("不能同时对多条数据进行编制操作。", "BidPublishListUI_2", "scm-bid-formplugin"));
                evt.setCancel(true);
            }
            // Only DISBEGIN and SAVE statuses may be compiled. Any other status, including a null
            // one, shows a tip naming the project bill number and cancels the click.
            String billstatus = bidPublish.getString("billstatus");
            //只能编制未开始和暂存的状态
            if (!StringUtils.equals(billstatus, BillStatusEnum.DISBEGIN.getVal()) && !StringUtils.equals(billstatus, BillStatusEnum.SAVE.getVal())) {
                //当前单据状态只能为[未开始,暂存],不能进行编制。
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s：只能编制未开始和暂存状态的数据！", "BidPublishListUI_67", "scm-bid-formplugin"), bidPublish.get("bidproject.billno")));
                evt.setCancel(true);
                return;
            }
        }
    }

    private String getAppId() {
        // The app id is derived from the list's bill form id through BidUtils. addLog and the
        // ReBackBidUtil check use it.
        String formID = ((IListView) this.getView()).getBillFormId();
        return BidUtils.getAppID(formID);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // The selection is read once and shared by the republish, submit and delete branches
        // below, each chosen by the operation's operate key.
        ListSelectedRowCollection listSelectedRowCollection = ((IListView) this.getView()).getSelectedRows();
        FormOperate operate = (FormOperate) args.getSource();
        // 招标公告清单的再次发标操作
        if ("republish".equals(operate.getOperateKey())) {
            // For republish, an empty selection cancels before the first row is loaded. The checks
            // that follow run in a fixed order, and the first one that fails returns, so later
            // checks and the form opening never run.
            if (listSelectedRowCollection.isEmpty() || listSelectedRowCollection.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BidPublishListUI_1", "scm-bid-formplugin"));
                args.setCancel(true);
                return;
            }
            String selectNode = String.valueOf(listSelectedRowCollection.get(0).getPrimaryKeyValue());//获取选中行id
            QFilter filter = new QFilter("id", "=", Long.valueOf(selectNode));
            // 根据页面主键，查询招标公告
            DynamicObject bidPublish = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("bidpublish",
                    this.getClass()),"billstatus,billno,bidproject,isnewbill" ,new QFilter[]{filter});
            //不能同时对多条数据进行再次发标操作
            if (listSelectedRowCollection.size() > 1) {
                // The multi-row check comes after the load, so a multi-row selection still costs
                // one query before it is refused.
                this.getView().showTipNotification(ResManager.loadKDString("不能同时对多条数据进行再次发标操作。", "BidPublishListUI_4", "scm-bid-formplugin"));
                args.setCancel(true);
                return;
            }
            boolean isNewBill = bidPublish.getBoolean("isnewbill");
            String billStatus = bidPublish.getString("billStatus");
            // 只能操作最新的单据
            if (!isNewBill) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString(
                    "%s：只能编制未开始和暂存状态的数据", "BidPublishListUI_68", "scm-bid-formplugin"),
                    bidPublish.get("bidproject.billno")));
                args.setCancel(true);
                return;
            }
            /** 招投标优化 ：保证对应的招标立项项目没有出现在定标环节 */
            QFilter projectFilter = new QFilter("bidproject", "=",
                    bidPublish.getDynamicObject("bidproject").getPkValue());
            // Decisions in status INVALIDXX are excluded. Of the remaining decisions for the
            // project, only the first returned is inspected, and the republish goes on only when
            // its status is "D" or "XX".
            QFilter statusFilter = new QFilter("billstatus", "!=",
                BillStatusEnum.INVALIDXX.getVal());
            DynamicObject[] bidDecisionCol = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("decision",
                    this.getClass()), "billno,bidproject,billstatus",new QFilter[] { projectFilter, statusFilter });
            if (bidDecisionCol != null && bidDecisionCol.length > 0) {
                DynamicObject bidDecision = bidDecisionCol[0];
                String billStatusTemp = bidDecision.getString("billstatus");
                if (!billStatusTemp.equals("D") && !billStatusTemp.equals("XX")) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString(
                        "%s：该招标立项已进入定标环节，不允许再次发标。", "BidPublishListUI_69",
                        "scm-bid-formplugin"), bidPublish.get("bidproject.billno")));
                    args.setCancel(true);
                    return;
                }
            }
            Object bidproject = bidPublish.getDynamicObject("bidproject").getPkValue();
            /** 招投标优化 ：供应商失效申请审批中 不允许再次发标操作 */
            boolean flag = QueryServiceHelper.exists(FormTypeConstants.getFormConstant("supplierinvalid",
                    this.getClass()) ,new QFilter[]{new QFilter("bidproject","=",(Long) bidproject),new QFilter("billstatus","!=","C")});
            // Any supplierinvalid bill on the project whose status is not "C" blocks the
            // republish. exists only tests for a match and loads no rows.
            if(flag){
                this.getView().showTipNotification(ResManager.loadKDString("存在处于审批中的业务单据，请处理完成后再进行再次发标。","BidPublishListUI_7", "scm-bid-formplugin"));
                args.setCancel(true);
                return;
            }
            // 如果存在未办理完成的重新回标单，不能发标
            boolean exsitBackBid = new ReBackBidUtil(getAppId()).checkBackBidFinished(bidproject);
            // A true result from checkBackBidFinished blocks the republish with the unfinished
            // re-return tip. The utility is built with the app id from getAppId.
            if(exsitBackBid){
                this.getView().showTipNotification(ResManager.loadKDString("存在未办理完成的重新回标单，请处理完后再进行在次发标。","BidPublishEditUI_60", "scm-bid-formplugin"));
                args.setCancel(true);
                return;
            }
            // 如果不是已经发标的，不能发标
            if (!StringUtils.equals(BillStatusEnum.PUBLISHED.getVal(), billStatus)) {
                // Only announcements whose status equals PUBLISHED pass. The status was read
                // before the earlier checks, which have all run by this point.
                this.getView().showTipNotification(String.format(ResManager.loadKDString(
                    "%s：仅支持对已确认发标的发标单再次发标！", "BidPublishListUI_69",
                    "scm-bid-formplugin"), bidPublish.get("bidproject.billno")));
                args.setCancel(true);
                return;
            }
            // 判断单据关联的项目是否有未处理完的询标答疑
            Long projectId = (Long) bidPublish.getDynamicObject("bidproject").getPkValue();
            this.getView().getModel().getDataEntity(true).getPkValue();
            // This app id comes from the package name, not the form id. The package
            // kd.scm.bid.formplugin.bill splits on dots into kd, scm, bid and so on, and index 2
            // gives "bid". Moving the class to another package changes this value, which also
            // builds the "_bustalk" and "_negotiate_invite" entity names below.
            String appId = this.getClass().getPackage().getName().split("\\.")[2];
            String checkQueryIsProcess = questionClarifyService.checkQueryIsProcess(projectId, appId);
            // A non-blank string from the service is itself the message shown as an error
            // notification. A blank or null result lets the checks go on.
            if (StringUtils.isNotBlank(checkQueryIsProcess)) {
                this.getView().showErrorNotification(ResManager.loadKDString(checkQueryIsProcess, "BidPublishListUI_9", "BidPublishListUI_29"));
                return;
            }
            QFilter bidProjectFilter = new QFilter("bidproject.id", "=", projectId);
            // Bills of five later stages on the project are loaded when their status is "B" or
            // "I"; bid opens also match "P". The blocks below test the stages in a fixed order:
            // supplier invitation, bid document, bid open, online evaluation and evaluation. Only
            // the first non-empty stage is reported.
            QFilter billStatusFilter = new QFilter("billstatus", "=", "B").or(new QFilter("billstatus", "=", "I"));
            //查询供方入围
            DynamicObject[] supplierInvitations = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("supplierinvitation",
                    this.getClass()), "id,billstatus", new QFilter[]{billStatusFilter, bidProjectFilter});
            //查询标书编制
            DynamicObject[] bidDocuments = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("biddocument_edit",
                    this.getClass()), "id,billstatus", new QFilter[]{billStatusFilter, bidProjectFilter});
            //查询开标
            DynamicObject[] bidOpens = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("bidopen",
                    this.getClass()), "id,billstatus", new QFilter[]{new QFilter("billstatus", "in", new String[]{"B", "I", "P"}), bidProjectFilter});
            //查询在线评标
            DynamicObject[] onlineBidEvals = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("onlinebideval",
                    this.getClass()), "id,billstatus", new QFilter[]{billStatusFilter, bidProjectFilter});

            //查询评标
            DynamicObject[] bidEvaluations = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("bidevaluation",
                    this.getClass()), "id,billstatus", new QFilter[]{billStatusFilter, bidProjectFilter});
            //存在未完成的业务单据，请处理完成后再进行再次发标操作。
            if (supplierInvitations.length > 0) {
                // Only the first matching bill sets the wording: "B" shows the submitted message
                // and any other status shows the under-review one. showTip adds the common prefix.
                DynamicObject supplierInvitation = supplierInvitations[0];
                String billstatus = supplierInvitation.getString("billstatus");
                if (billstatus.equals("B")) {
                    showTip(ResManager.loadKDString("供方入围已提交", "BidPublishListUI_9", "scm-bid-formplugin"));
                } else {
                    showTip(ResManager.loadKDString("供方入围审核中", "BidPublishListUI_10", "scm-bid-formplugin"));
                }
                args.setCancel(true);
                return;
            }
            if (bidDocuments.length > 0) {
                DynamicObject bidDocument = bidDocuments[0];
                String billstatus = bidDocument.getString("billstatus");
                if (billstatus.equals("B")) {
                    showTip(ResManager.loadKDString("标书编制已提交", "BidPublishListUI_11", "scm-bid-formplugin"));
                } else {
                    showTip(ResManager.loadKDString("标书编制审核中", "BidPublishListUI_12", "scm-bid-formplugin"));
                }
                args.setCancel(true);
                return;
            }
            if (bidOpens.length > 0) {
                // Bid opens have a third wording for the remaining status, which the load filter
                // limits to "P".
                DynamicObject bidOpen = bidOpens[0];
                String billstatus = bidOpen.getString("billstatus");
                if (billstatus.equals("B")) {
                    showTip(ResManager.loadKDString("开标已提交", "BidPublishEditUI_6", "scm-bid-formplugin"));
                } else if (billstatus.equals("I")) {
                    showTip(ResManager.loadKDString("开标审核中", "BidPublishEditUI_7", "scm-bid-formplugin"));
                } else {
                    showTip(ResManager.loadKDString("开标中", "BidPublishEditUI_116", "scm-bid-formplugin"));
                }
                args.setCancel(true);
                return;
            }
            if (onlineBidEvals.length > 0) {
                DynamicObject onlineBidEval = onlineBidEvals[0];
                String billstatus = onlineBidEval.getString("billstatus");
                if (billstatus.equals("B")) {
                    showTip(ResManager.loadKDString(" 在线评标已提交", "BidPublishListUI_15", "scm-bid-formplugin"));
                } else {
                    showTip(ResManager.loadKDString(" 在线评标审核中", "BidPublishListUI_16", "scm-bid-formplugin"));
                }
                args.setCancel(true);
                return;
            }
            if (bidEvaluations.length > 0) {
                DynamicObject bidEvaluation = bidEvaluations[0];
                String billstatus = bidEvaluation.getString("billstatus");
                if (billstatus.equals("B")) {
                    showTip(ResManager.loadKDString("评标已提交", "BidPublishListUI_17", "scm-bid-formplugin"));
                } else {
                    showTip(ResManager.loadKDString("评标审核中", "BidPublishListUI_18", "scm-bid-formplugin"));
                }
                args.setCancel(true);
                return;
            }
            // 判断是否可以再次发标
            DynamicObject bidProject = bidPublish.getDynamicObject("bidproject");
            // canRePublish shows its own tip when it refuses. This branch only writes an operation
            // log entry with the localized operation and failure texts, then cancels.
            if (!canRePublish((Long) bidProject.getPkValue())) {
                addLog(ResManager.loadKDString("重新发标", "BidPublishListUI_19", "scm-bid-formplugin"), ResManager.loadKDString("重新发标失败", "BidPublishListUI_20", "scm-bid-formplugin"));
                args.setCancel(true);
                return;
            }
            /** 招投标优化 ：商务谈判进行中，则不允许进行再次发标操作*/
            boolean existFlag = QueryServiceHelper.exists(appId + "_bustalk",
                    new QFilter[] { new QFilter("bidproject", "=", (Long) bidproject),
                            new QFilter("billstatus", "in", new String[] { "B", "I" }) });
            if (existFlag) {
                this.getView().showTipNotification(ResManager.loadKDString(
                    "存在处于审批中的商务谈判单，请处理完成后再进行再次发标。", "BidPublishListUI_z1",
                    "scm-bid-formplugin"));
                args.setCancel(true);
                return;
            }
            // 查询已完成且开启在线协同的最新商务谈判单
            DynamicObject[] bustalks = BusinessDataServiceHelper.load(appId + "_bustalk",
                    "id,offerstoptime,createtime,openonlinesynergy,offerstoptime",
                    new QFilter[] { new QFilter("bidproject", "=", (Long) bidproject),
                            new QFilter("openonlinesynergy", "=", Boolean.TRUE),
                            new QFilter("billstatus", "in", new String[] { "C" }) },
                    "createtime desc");
            // The load keeps only completed ("C") negotiations with online synergy turned on,
            // sorted by createtime descending. Index 0 is therefore the newest, and it is the only
            // one inspected.
            if (bustalks.length > 0) {
                DynamicObject bustalk = bustalks[0];
                // Invitations are matched to the negotiation's id through bustalkid. One in status
                // "B" or "I" blocks the republish.
                boolean existsInvite = QueryServiceHelper.exists(appId + "_negotiate_invite",
                    new QFilter[] { new QFilter("bustalkid", "=",
                            (Long) bustalk.getPkValue()),
                            new QFilter("status", "in", new String[] { "B", "I" }) });
                if (existsInvite) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                        "存在处于审批中的商务谈判邀约函，请处理完成后再进行再次发标。", "BidPublishListUI_z2",
                        "scm-bid-formplugin"));
                    args.setCancel(true);
                    return;
                }
                // The openonlinesynergy test repeats the load filter. The deciding part is whether
                // offerstoptime is later than the current time; if so, a tip is shown and the
                // method returns before the form opens.
                if (bustalk.getBoolean("openonlinesynergy") && bustalk.getDate("offerstoptime").after(new Date())) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                        "商务谈判未到截止时间，不允许进行再次发标。", "BidPublishListUI_z3",
                        "scm-bid-formplugin"));
                    return;
                }
            }
            // Reaching here means every check passed. The announcement form opens in a new main
            // tab in add-new mode, with the source primary key as pkId and the iscopy and
            // isCopyRelateEntity flags set. sourcePublishId and isRePublish carry the source id
            // and the republish flag to the opened form.
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(FormTypeConstants.getFormConstant("bidpublish", this.getClass()));
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.getCustomParams().put("iscopy", Boolean.TRUE);
            parameter.getCustomParams().put("isCopyRelateEntity", Boolean.TRUE);
            parameter.setStatus(OperationStatus.ADDNEW);
            // The primary key is turned into text and parsed back to a long, so it must be
            // numeric. The same value is stored as sourcePublishId.
            parameter.setPkId(Long.parseLong(bidPublish.getPkValue().toString()));
            // 记录来源招标公告id
            parameter.setCustomParam("sourcePublishId", Long.parseLong(bidPublish.getPkValue().toString()));
            parameter.setCustomParam("isRePublish", Boolean.TRUE);
            // 打开再次发标单据
            this.getView().showForm(parameter);
        }

        if ("submit".equals(operate.getOperateKey())) {
            // Unlike republish, submit checks every selected row in turn. The first row that fails
            // cancels the whole submit and returns, so rows after it are not checked.
            for (int i = 0; i < listSelectedRowCollection.size(); i++) {
                Object pk = listSelectedRowCollection.get(i).getPrimaryKeyValue();
                DynamicObject bidPublish = BusinessDataServiceHelper.loadSingle(pk, FormTypeConstants.getFormConstant("bidpublish", this.getClass()), "bidproject.name,bidproject.isseparatedoc");
                // Only the project name and its isseparatedoc flag are loaded. The tip text is the
                // localized prompt, then the project name, then the missing panel's label.
                Object name = bidPublish.getDynamicObject("bidproject").get("name");
                boolean isseparatedoc = bidPublish.getDynamicObject("bidproject").getBoolean("isseparatedoc");
                StringBuilder builder = new StringBuilder();
                builder.append(ResManager.loadKDString("请输入", "BidPublishListUI_21", "scm-bid-formplugin")).append(name);
                // Projects with separate documents need at least one attachment in the business
                // panel com_attachmentpanel, which is checked first, and in the technical panel
                // tech_attachmentpanelap. Other projects need one attachment in attachmentpanel.
                if (isseparatedoc) {
                    List<Map<String, Object>> comAttachmentpanel = AttachmentServiceHelper.getAttachments(FormTypeConstants.getFormConstant("bidpublish", this.getClass()), pk, "com_attachmentpanel");
                    if (comAttachmentpanel.isEmpty()) {
                        builder.append(ResManager.loadKDString("的“商务标文件附件”。", "BidPublishListUI_22", "scm-bid-formplugin"));
                        this.getView().showTipNotification(builder.toString());
                        args.setCancel(true);
                        return;
                    } else {
                        List<Map<String, Object>> techAttachmentpanelap = AttachmentServiceHelper.getAttachments(FormTypeConstants.getFormConstant("bidpublish", this.getClass()), pk, "tech_attachmentpanelap");
                        if (techAttachmentpanelap.isEmpty()) {
                            builder.append(ResManager.loadKDString("的“技术标文件附件”。", "BidPublishListUI_23", "scm-bid-formplugin"));
                            this.getView().showTipNotification(builder.toString());
                            args.setCancel(true);
                            return;
                        }
                    }
                } else {
                    List<Map<String, Object>> attachmentList = AttachmentServiceHelper.getAttachments(FormTypeConstants.getFormConstant("bidpublish", this.getClass()), pk, "attachmentpanel");
                    if (attachmentList.isEmpty()) {
                        builder.append(ResManager.loadKDString("的“招标文件附件”。", "BidPublishListUI_24", "scm-bid-formplugin"));
                        this.getView().showTipNotification(builder.toString());
                        args.setCancel(true);
                        return;
                    }
                }
                Long projectId = (Long) bidPublish.getDynamicObject("bidproject").getPkValue();
                QFilter bidProjectFilter = new QFilter("bidproject.id", "=", projectId);
                // The same five stages as in republish are checked, but here bid opens match only
                // "B" and "I". A bid open in "P" therefore does not block a submit.
                QFilter billStatusFilter = new QFilter("billstatus", "=", "B").or(new QFilter("billstatus", "=", "I"));
                //查询供方入围
                DynamicObject[] supplierInvitations = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("supplierinvitation",
                        this.getClass()), "id,billstatus", new QFilter[]{billStatusFilter, bidProjectFilter});
                //查询标书编制
                DynamicObject[] bidDocuments = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("biddocument_edit",
                        this.getClass()), "id,billstatus", new QFilter[]{billStatusFilter, bidProjectFilter});
                //查询开标
                DynamicObject[] bidOpens = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("bidopen",
                        this.getClass()), "id,billstatus", new QFilter[]{billStatusFilter, bidProjectFilter});
                //查询在线评标
                DynamicObject[] onlineBidEvals = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("onlinebideval",
                        this.getClass()), "id,billstatus", new QFilter[]{billStatusFilter, bidProjectFilter});

                //查询评标
                DynamicObject[] bidEvaluations = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("bidevaluation",
                        this.getClass()), "id,billstatus", new QFilter[]{billStatusFilter, bidProjectFilter});
                //存在未完成的业务单据，请处理完成后再进行再次发标操作。
                if (supplierInvitations.length > 0) {
                    DynamicObject supplierInvitation = supplierInvitations[0];
                    String billstatus = supplierInvitation.getString("billstatus");
                    if (billstatus.equals("B")) {
                        showTip(ResManager.loadKDString("供方入围已提交", "BidPublishListUI_9", "scm-bid-formplugin"));
                    } else {
                        showTip(ResManager.loadKDString("供方入围审核中", "BidPublishListUI_10", "scm-bid-formplugin"));
                    }
                    args.setCancel(true);
                    return;
                }
                if (bidDocuments.length > 0) {
                    DynamicObject bidDocument = bidDocuments[0];
                    String billstatus = bidDocument.getString("billstatus");
                    if (billstatus.equals("B")) {
                        showTip(ResManager.loadKDString("标书编制已提交", "BidPublishListUI_11", "scm-bid-formplugin"));
                    } else {
                        showTip(ResManager.loadKDString("标书编制审核中", "BidPublishListUI_12", "scm-bid-formplugin"));
                    }
                    args.setCancel(true);
                    return;
                }
                if (bidOpens.length > 0) {
                    DynamicObject bidOpen = bidOpens[0];
                    String billstatus = bidOpen.getString("billstatus");
                    if (billstatus.equals("B")) {
                        showTip(ResManager.loadKDString("开标已提交", "BidPublishListUI_13", "scm-bid-formplugin"));
                    } else {
                        showTip(ResManager.loadKDString("开标审核中", "BidPublishListUI_14", "scm-bid-formplugin"));
                    }
                    args.setCancel(true);
                    return;
                }
                if (onlineBidEvals.length > 0) {
                    DynamicObject onlineBidEval = onlineBidEvals[0];
                    String billstatus = onlineBidEval.getString("billstatus");
                    if (billstatus.equals("B")) {
                        showTip(ResManager.loadKDString(" 在线评标已提交", "BidPublishListUI_15", "scm-bid-formplugin"));
                    } else {
                        showTip(ResManager.loadKDString(" 在线评标审核中", "BidPublishListUI_16", "scm-bid-formplugin"));
                    }
                    args.setCancel(true);
                    return;
                }
                if (bidEvaluations.length > 0) {
                    DynamicObject bidEvaluation = bidEvaluations[0];
                    String billstatus = bidEvaluation.getString("billstatus");
                    if (billstatus.equals("B")) {
                        showTip(ResManager.loadKDString("评标已提交", "BidPublishListUI_17", "scm-bid-formplugin"));
                    } else {
                        showTip(ResManager.loadKDString("评标审核中", "BidPublishListUI_18", "scm-bid-formplugin"));
                    }
                    args.setCancel(true);
                    return;
                }
            }
        }
        //只能删除暂存的数据
        if ("delete".equals(operate.getOperateKey())) {
            // Only rows whose source is "resupplierInvitation" get special handling. Rows with any
            // other or an empty source pass through to the standard delete.
            for (int i = 0; i < listSelectedRowCollection.size(); i++) {
                Object pk = listSelectedRowCollection.get(i).getPrimaryKeyValue();
                DynamicObject bidPublish = BusinessDataServiceHelper.loadSingle(pk, FormTypeConstants.getFormConstant("bidpublish", this.getClass()), "bidproject.billno,bidproject.name,source,billstatus");
                String source = bidPublish.getString("source");
                //获取再次发标入口来的数据
                if (!StringUtils.isEmpty(source) && source.equals("resupplierInvitation")) {
                    String billStatus = bidPublish.getString("billstatus");
                    // A row in status "A" is not removed; it is saved with status "D" and the list
                    // is refreshed. Any other status only shows a tip. In both cases the standard
                    // delete is cancelled and the method returns, so the first such row decides
                    // the whole operation and later rows are not handled.
                    if (!billStatus.equals("A")) {
                        getView().showTipNotification(String.format(ResManager.loadKDString("%s：只能删除暂存的数据", "BidPublishListUI_70", "scm-bid-formplugin")
                                , bidPublish.get("bidproject.billno")));
                    } else {
                        bidPublish.set("billstatus", "D");
                        SaveServiceHelper.save(new DynamicObject[]{bidPublish});
                        getView().invokeOperation("refresh");
                    }
                    args.setCancel(true);
                    return;
                }
            }
        }

    }

    private void addLog(String operation, String tip) {
        new LogServiceHelper();
        // The log entry carries the operation name, the message, the app id from getAppId and the
        // list's entity id. In this class addLog is called only when canRePublish refuses.
        AppLogInfo appLogInfo = OperationLogUtil.buildLogInfo(operation, tip, getAppId(), this.getView().getEntityId());
        LogServiceHelper.addLog(appLogInfo);
    }

    public void showTip(String tips) {
        StringBuilder builder = new StringBuilder();
        // Every stage message passed to showTip is prefixed with the common unfinished-documents
        // text and a line break, then shown in an OK/Cancel confirm box.
        builder.append(ResManager.loadKDString("存在未办理完成的业务单据，请处理完成后再进行再次发标。\r\n ", "BidPublishListUI_26", "scm-bid-formplugin"));
        builder.append(tips);
        this.getView().showConfirm(builder.toString(), MessageBoxOptions.OKCancel);
    }

    public boolean canRePublish(Long bidProjectId) {
        // canRePublish looks at the project's decision first and its bid open second. It returns
        // false only in the branches below that also show a tip, and true when the project has no
        // decision outside INVALIDXX and no bid open.
        QFilter filter = new QFilter("bidproject", "=", bidProjectId);
        QFilter bidDocustatusFilter = new QFilter("billstatus", "not in",
            new String[] { BillStatusEnum.ADJUSTING.getVal(), BillStatusEnum.INVALID.getVal(),
                    BillStatusEnum.INVALIDXX.getVal() });
        //查询开标单
        DynamicObject[] bidOpenCol = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("bidopen", this.getClass()),  "billno,bidproject,billstatus,createtime", new QFilter[]{filter}, "createtime asc");
        // Bid opens are sorted by createtime ascending, so bidOpenCol[0] below is the earliest.
        // Bid documents in ADJUSTING, INVALID or INVALIDXX are ignored.
        DynamicObject[] bidDocumentEditCol = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("biddocument_edit",
                this.getClass()), "billno,bidproject,billstatus", new QFilter[]{filter,bidDocustatusFilter});
        // editStatus defaults to AUDITED, so a project with no counted bid document is treated as
        // approved. billno then stays null, but the tips that print it are reached only when
        // editStatus is not AUDITED, which needs a document.
        String editStatus = BillStatusEnum.AUDITED.getVal();
        Object billno = null;
        if (bidDocumentEditCol != null && bidDocumentEditCol.length > 0) {
            editStatus = bidDocumentEditCol[0].getString("billstatus");
            billno = bidDocumentEditCol[0].get("bidproject.billno");
        }

        QFilter statusFilter = new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal());
        DynamicObject[] biddecisionCol = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("decision", this.getClass()), "billno,bidproject,billstatus", new QFilter[]{filter, statusFilter});
        // With a decision present, a DISBEGIN decision allows republish only when the first bid
        // document is AUDITED. Any other decision status refuses with the decision-stage tip.
        if (biddecisionCol.length != 0) {
            // 定标操作
            String billStatus = biddecisionCol[0].getString("billStatus");
            if (StringUtils.equals(BillStatusEnum.DISBEGIN.getVal(), billStatus)) {
                // 判断标书编制是否存在未审批的，存在则提示审批后再发标
                if (StringUtils.equals(BillStatusEnum.AUDITED.getVal(), editStatus)) {
                    return true;
                }
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("%s：存在未审批的标书编制，请审批后再再次发标。", "BidPublishListUI_71", "scm-bid-formplugin"), billno));
                return false;
            } else {
                this.getView().showTipNotification(String.format(ResManager.loadKDString(
                        "%s：该招标立项已进入定标环节，不允许再次发标。", "BidPublishListUI_69",
                        "scm-bid-formplugin"), biddecisionCol[0].get("bidproject.billno")));
                return false;
            }
        } else if (bidOpenCol.length != 0) {
            // 开标操作
            String billStatus = bidOpenCol[0].getString("billStatus");
            // Without a decision, an earliest bid open in DISBEGIN, SAVE, SUBMIT, AUDITING or
            // AUDITED also needs an AUDITED bid document. A bid open in any other status falls
            // through to true. For example, an earliest open in AUDITING with a first document in
            // SUBMIT gives false and the unapproved-document tip.
            if (StringUtils.equals(BillStatusEnum.DISBEGIN.getVal(), billStatus)
                    || StringUtils.equals(BillStatusEnum.SAVE.getVal(), billStatus)
                    || StringUtils.equals(BillStatusEnum.SUBMIT.getVal(), billStatus)
                    || StringUtils.equals(BillStatusEnum.AUDITING.getVal(), billStatus)
                    || StringUtils.equals(BillStatusEnum.AUDITED.getVal(), billStatus)) {
                // 判断标书编制是否存在未审批的，存在则提示审批后再发标
                if (StringUtils.equals(BillStatusEnum.AUDITED.getVal(), editStatus)) {
                    return true;
                }
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s：存在未审批的标书编制，请审批后再再次发标。", "BidPublishListUI_27", "scm-bid-formplugin"), billno));
                return false;
            }
            if (!StringUtils.equals(BillStatusEnum.OPEN.getVal(), billStatus) && StringUtils.equals("P", billStatus)) {
            }
        }
        return true;
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Clicking a project current-step or bid-step link cancels the default handling and opens
        // the project process form instead. It opens modally in view mode with the row's project
        // key, the fixed showFormType "fb" and the announcement id as nowId.
        if (StringUtils.equals("bidproject_currentstep", args.getHyperLinkClickEvent().getFieldName())
                || StringUtils.equals("bidstep", args.getHyperLinkClickEvent().getFieldName())
        ) {
            args.setCancel(true);
            // The row under the cursor is used, and its announcement is reloaded in full only to
            // read the bid project key.
            ListSelectedRow sr = ((IListView) this.getView()).getCurrentSelectedRowInfo();
            Object id = sr.getPrimaryKeyValue();
            Object bidProjectId = BusinessDataServiceHelper.loadSingle(id, FormTypeConstants.getFormConstant("bidpublish", this.getClass()))
                    .getDynamicObject("bidproject").getPkValue();
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(FormTypeConstants.getFormConstant("projectprocess", this.getClass()));
            showParameter.setCustomParam("bidProjectId", bidProjectId);
            showParameter.setCustomParam("showFormType", "fb");
            showParameter.setCustomParam("nowId",id);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        Boolean isCopy = (Boolean) e.getParameter().getCustomParam("iscopy");
        // The cast allows null. Only an explicit true iscopy makes the current row's id the
        // sourcePublishId of the bill being shown; other bills open unchanged.
        if (isCopy != null && isCopy) {
            ListSelectedRow sr = ((IListView) this.getView()).getCurrentSelectedRowInfo();
            Object id = sr.getPrimaryKeyValue();
            e.getParameter().setCustomParam("sourcePublishId", Long.parseLong(id.toString()));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String viewhistory = (String) parameter.getCustomParam("viewhistory");
        if (StringUtils.isNotEmpty(viewhistory)) {
            // History mode hides the listed toolbar items and the filter container, so the user
            // can neither act on rows nor change the fixed filters.
            this.getView().setVisible(false, "tblbidpublish", "tbldel", "tblsubmit",
                    "tblcheck", "tblrepublishbid", "viewhistory",
                    "baritemap1", "bar_more", "filtercontainer");
        }
        // 是否允许再次发标
        boolean enable = SystemParamHelper.getSystemParameter(getAppId(),
            OrgUnitHelper.ROOT_ORG_ID, "enable");
        // The republish button shows only when the app's "enable" system parameter at the root
        // organization is true. This runs in both modes, so either rule alone hides it.
        if (!enable) {
            this.getView().setVisible(false, "tblrepublishbid");
        }
    }

    /**
     * 获取打开 表单id
     * @param formType 表单类型，目前仅支持 projectprocess
     * @return String
     */
    public String getOpenFormId(String formType) {
        // formType must not be null, because a switch on a null String throws
        // NullPointerException. Any key other than "projectprocess" returns null.
        switch (formType) {
            case "projectprocess":
                return FormTypeConstants.getFormConstant("projectprocess", this.getClass());
            default:
                return null;
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Every page the list loads goes through MyListDataProvider.
        args.setListDataProvider(new MyListDataProvider());
    }

    /**
     * Post-processes one page at a time after the base provider loads it, filling the display
     * fields projectajdustname and bidstep on each row. Only rows already in the page are touched.
     */
    static class MyListDataProvider extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // The base query supplies the rows, and an empty page is returned unchanged.
            DynamicObjectCollection rows = super.getData(start, limit);

            // 处理修订项目名称
            if (rows.isEmpty()) {
                return rows;
            }
            for (DynamicObject row : rows) {
                // Each row is expected to carry bidproject with its currentstep. The row's own
                // status and isnewbill flag choose the display values.
                String projectName = row.getString("bidproject.name");
                DynamicObject bidProject = row.getDynamicObject("bidproject");
                String currentStep = bidProject.getString("currentstep");
                String billStatus = row.getString("billstatus");
                boolean isNewBill = row.getBoolean("isnewbill");
                // 添加(修订中)提示
                if (!isNewBill && StringUtils.isNotEmpty(projectName)
                        && !BillStatusEnum.INVALID.getVal().equals(billStatus)
                        && !projectName.endsWith(ResManager.loadKDString(
                        "（修订中）", "BidPublishListUI_28", "scm-bid-formplugin"))) {
                    // A row that is not the newest bill, has a project name, is not INVALID and
                    // does not already end with the revision suffix gets the suffix appended, so
                    // "P1" becomes "P1（修订中）". The endsWith test keeps the suffix from being added
                    // twice.
                    String format = String.format(ResManager.loadKDString(
                            "%1$s（修订中）", "BidPublishListUI_72", "scm-bid-formplugin"),
                            projectName);
                    row.set("projectajdustname", format);
                    // continue skips the step assignment below, so revised rows keep whatever
                    // bidstep the query returned.
                    continue;
                } else {
                    row.set("projectajdustname", projectName);
                }
                // 添加当前环节，再次发标单
                if (billStatus.equals("A") || billStatus.equals("B") || billStatus.equals("I")) {
                    // Rows in status "A", "B" or "I" show the fixed step ",BidPublish,"; every
                    // other row shows the project's currentstep. Clicking this column opens the
                    // project process view through billListHyperLinkClick.
                    row.set("bidstep", ",BidPublish,");
                } else {
                    row.set("bidstep", currentStep);
                }
            }
            return rows;
        }
    }
}
