/*
 * Serves as the list plugin for supplier question and clarification bills. A system parameter
 * named "enable", read for the root organization, decides which filter fields, list columns and
 * toolbar buttons appear. setFilter narrows the rows using custom parameters passed in by the
 * opening form, and the custom data provider fills in the supplier name and section for each row.
 * Before an operation runs, a status text taken from the bid evaluation can block it. After a
 * successful send, bid opening detail for the clarified supplier is copied into the bill and
 * saved. Deadline adjustment opens a modal form, and closing that form sends control back through
 * a "refresh" operation.
 */
package kd.scm.bid.formplugin.bill.clarify;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.BizLog;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IQuestionClarifyService;
import kd.scm.bid.business.bill.serviceImpl.QuestionClarifyServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.ClarifyStatusEnum;
import kd.scm.bid.formplugin.bill.helper.OrgUnitHelper;
import kd.scm.bid.formplugin.bill.helper.SystemParamHelper;
import kd.scm.bid.formplugin.bill.util.QuestionClarifyUtil;

/**
 * @description: 供应商问题答疑清单
 */
public class QuestionClarifyList extends AbstractListPlugin {

    /**
     * Each plugin instance creates its own service and util. The service reloads list data on
     * refresh, and the util supplies status texts, attachment sync and bill show parameters.
     */
    protected IQuestionClarifyService questionClarifyService = new QuestionClarifyServiceImpl();
    protected QuestionClarifyUtil questionClarifyUtil = new QuestionClarifyUtil();

    /**
     * Toolbar item keys, used only to show or hide buttons in afterBindData. They are separate
     * from the operation keys below, although the send and adjust-deadline keys hold the same
     * strings.
     */
    private static final String TBL_SEND = "tbl_send";
    private static final String TBL_CANCEL = "tbl_cancel";
    private static final String TBL_SEND_DELETE = "tbl_send_delete";
    private static final String TBL_DELETE = "tbl_delete";
    private static final String TBL_ADJUSTDEADLINE = "tbl_adjustdeadline";
    // 操作key
    private static final String KEY_SEND = "tbl_send";
    /**
     * Operation keys, compared against FormOperate.getOperateKey() in the switch in
     * checkBidEvalStatusCanOperate and in afterDoOperation. The switch needs constant labels, so
     * these must stay compile-time constants.
     */
    private static final String KEY_CANCEL = "unsubmit";
    private static final String KEY_SENDDELETE = "senddelete";
    private static final String KEY_DELETE = "delete";
    private static final String KEY_ADJUSTDEADLINE = "tbl_adjustdeadline";
    // 回调事件id
    private static final String CALLBACKID_ADJUSTCALLBACK = "adjustcallback";

    /**
     * Runs only when the "enable" parameter is off: it strips the bill status filter from the
     * common filters, and both bill status and submit date from the scheme filters. The same
     * parameter hides the matching columns in beforeCreateListColumns.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        //判断是否集团控制中心版本
        boolean enable = SystemParamHelper.getSystemParameter(getAppId(), OrgUnitHelper.ROOT_ORG_ID, "enable");
        if (!enable) {
            List<FilterColumn> commonFilter = args.getCommonFilterColumns();
            for (int i = 0; i < commonFilter.size(); i++) {
                if ("billstatus".equals(commonFilter.get(i).getFieldName())) {
                    commonFilter.remove(i);
                }
            }
            List<FilterColumn> schemeFilterColumn = args.getSchemeFilterColumns();
            // Each removal is followed by stepping the index back, so the element that slides into
            // slot i is checked on the next pass. The continue keeps the submit date test from
            // reading a slot that has already changed.
            for (int i = 0; i < schemeFilterColumn.size(); i++) {
                if ("billstatus".equals(schemeFilterColumn.get(i).getFieldName())) {
                    schemeFilterColumn.remove(i);
                    i--;
                    continue;
                }
                if ("submitdate".equals(schemeFilterColumn.get(i).getFieldName())) {
                    schemeFilterColumn.remove(i);
                    i--;
                }
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent setfilterevent) {
        //追加过滤条件
        List<QFilter> qFilters = setfilterevent.getQFilters();
        // Both custom parameters come from the form that opened this list. Each is parsed with
        // Long.parseLong on its string form, so it must hold a numeric id; when a parameter is
        // absent, no filter is added for it.
        Object bidevaluationid = this.getView().getFormShowParameter().getCustomParam("bidevaluationid");
        if (bidevaluationid != null) {
            Long bidEvaluationId = Long.parseLong(bidevaluationid.toString());
            QFilter filter = new QFilter("bidevaluationid", "=", bidEvaluationId);
            qFilters.add(filter);
        }
        Object multQuery = this.getView().getFormShowParameter().getCustomParam("multQuery");
        if (multQuery != null) {
            Long bidEvaluationId = Long.parseLong(multQuery.toString());
            QFilter filter = new QFilter("multiquestclarifyid", "=", bidEvaluationId);
            qFilters.add(filter);
        }
        //供应商名称过滤
        Optional<QFilter> filterOp = qFilters.stream().filter(filter -> filter.getValue().toString().contains("suppliername")).findAny();
        if (filterOp.isPresent()) {
            QFilter qFilter = filterOp.get();
            qFilters.remove(qFilter);
            String property = qFilter.getValue().toString();
            // The text after the first "#" is the search term. For example, a value of "x#abc"
            // gives s = "abc" and the new filter "clarifysupplier#abc".
            String[] split = property.split("#");
            String s = split[1];
            qFilter = new QFilter("1", "ftlike", "clarifysupplier#" + s);
            qFilters.add(qFilter);
        }
        super.setFilter(setfilterevent);
        BizLog.log(ResManager.loadKDString("质疑、澄清过滤条件", "QuestionClarifyList_0", "scm-bid-formplugin", new Object[0]) + setfilterevent);
    }

    @Override
    public void afterBindData(EventObject event){
        super.afterBindData(event);
        FormShowParameter showParameter = this.getView().getFormShowParameter();

        // Any non-null value, true or false, counts as online bid evaluation. All five buttons are
        // hidden and the method returns early, so the parameter and history checks below are
        // skipped.
        Boolean isOnlineBidEval = (Boolean)showParameter.getCustomParam("OnlineBidEval");
        if (isOnlineBidEval != null){
            this.getView().setVisible(false, new String[] {TBL_DELETE, TBL_SEND, TBL_CANCEL, TBL_ADJUSTDEADLINE,TBL_SEND_DELETE});
            return;
        }
        //根据系统参数决定是现在发送还是直接发送
        boolean enable = SystemParamHelper.getSystemParameter(getAppId(), OrgUnitHelper.ROOT_ORG_ID, "enable");
        // When the parameter is on, a bill goes through send, cancel, send-delete and deadline
        // adjustment, and plain delete is hidden. When it is off, only plain delete is offered.
        if (enable) {
            this.getView().setVisible(true, new String[]{TBL_SEND, TBL_CANCEL, TBL_ADJUSTDEADLINE,TBL_SEND_DELETE});
            this.getView().setVisible(false, new String[]{TBL_DELETE});
        } else {
            this.getView().setVisible(true, new String[]{TBL_DELETE});
            this.getView().setVisible(false, new String[]{TBL_SEND, TBL_CANCEL, TBL_ADJUSTDEADLINE,TBL_SEND_DELETE});
        }
        //是否是历史答疑清单
        String viewhistory = (String) getView().getFormShowParameter().getCustomParam("viewhistory");
        // A non-empty viewhistory parameter runs after the enable branch and hides the
        // send-related buttons again. Plain delete keeps whatever visibility the branch gave it.
        if (StringUtils.isNotEmpty(viewhistory)) {
            this.getView().setVisible(false, new String[]{TBL_SEND, TBL_CANCEL, TBL_ADJUSTDEADLINE,TBL_SEND_DELETE});
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        ListSelectedRow src = ((IListView) getView()).getCurrentSelectedRowInfo();
        // The refresh runs before the null check on the selected row, so the service refreshes the
        // data even when no row is selected.
        if ("refresh".equals(operateKey)) {
            refreshListData();
        }

        // With no selected row, no status check is made and the operation goes ahead.
        if (null == src) {
            return;
        }
        // A non-empty notice cancels the operation and shows the notice as a tip. Keys the switch
        // does not list, such as "refresh", get null and pass through.
        String notification = checkBidEvalStatusCanOperate(operateKey);
        if (StringUtils.isNotEmpty(notification)) {
            getView().showTipNotification(notification);
            args.setCancel(true);
            return;
        }
    }

    public void refreshListData() {
        FormShowParameter showParameter = getView().getFormShowParameter();
        // bidProjectId must be present and numeric. A missing value makes toString() fail on null
        // before the service is called.
        Long bidProjectId = Long.parseLong(showParameter.getCustomParam("bidProjectId").toString());
        String openType = (String) showParameter.getCustomParam("openType");
        questionClarifyService.refreshCurrentQCListData(bidProjectId, openType);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the close of the deadline adjustment form triggers a refresh. That refresh goes
        // back through beforeDoOperation and so into refreshListData.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), CALLBACKID_ADJUSTCALLBACK)) {
            getView().invokeOperation("refresh");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        OperationResult opResult = args.getOperationResult();

        // A failed operation result stops all post-processing. A null result is treated like
        // success and processing goes on.
        if (opResult != null && !opResult.isSuccess()) {
            return;
        }

        ListSelectedRow src = ((IListView) getView()).getCurrentSelectedRowInfo();
        if (null == src) {
            return;
        }
        Object pk = src.getPrimaryKeyValue();

        // The full bill is loaded again, not read from the list row, because
        // addBidSectionSupplierDetail needs its project, open type, supplier string and section
        // entries. The refresh afterwards redisplays the new status and send date.
        if (KEY_SEND.equals(operateKey)) {
            DynamicObject questionClarify = BusinessDataServiceHelper.loadSingle(pk, FormTypeConstants.getFormConstant("questionclarify", this.getClass()));
            addBidSectionSupplierDetail(questionClarify);
            questionClarifyUtil.synFileInClarifyAttachPanel(getAppId(), pk);
            this.getView().invokeOperation("refresh");
        } else if (KEY_ADJUSTDEADLINE.equals(operateKey)) {
            // By this point beforeDoOperation has already checked the bid evaluation status for
            // the same key, so a blocked adjustment never gets here.
            itemClick_AdjustClarifyDeadline(pk);
        }
    }

    /*
     * 调整澄清截止时间
     */
    public void itemClick_AdjustClarifyDeadline(Object pkId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setCustomParam("qcId", pkId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        String adjustFormId = FormTypeConstants.getFormConstant("adjustclarifydeadline", this.getClass());
        // When the resolved form id contains "rebm", its final character is trimmed before the
        // form is opened.
        if(adjustFormId.contains("rebm")){
            adjustFormId = adjustFormId.substring(0, adjustFormId.length() - 1);
        }
        showParameter.setFormId(adjustFormId);
        showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACKID_ADJUSTCALLBACK));
        this.getView().showForm(showParameter);
    }

    /*
     * 根据单据上的评标单状态判断当前操作的可执行性
     */
    public String checkBidEvalStatusCanOperate(String operateKey) {
        FormShowParameter showParameter = getView().getFormShowParameter();
        String evalStatusText = (String) showParameter.getCustomParam("evalStatusText");
        if (StringUtils.isEmpty(evalStatusText)) {
            Object bidEvalId = showParameter.getCustomParam("bidEvalId");
            if (bidEvalId == null) {
                return null;
            }

            Long bidPk = Long.parseLong(bidEvalId.toString());
            // Only the billstatus field is loaded. The entity name is the app id plus
            // "_bidevaluation", so for the "bid" app it is "bid_bidevaluation".
            DynamicObject bidEval = BusinessDataServiceHelper.loadSingle(bidPk, getAppId() + "_bidevaluation", "billstatus");
            evalStatusText = questionClarifyUtil.getEvalStatusText(bidEval.getString("billstatus"));
            if (StringUtils.isEmpty(evalStatusText)) {
                return null;
            }
        }

        String notification = null;
        switch (operateKey) {
            case KEY_SEND:
                notification = String.format(ResManager.loadKDString("评标单%s，不允许发送。", "QuestionClarifyList_1", "scm-bid-formplugin", new Object[0]), evalStatusText);
                break;
            case KEY_CANCEL:
                notification = String.format(ResManager.loadKDString("评标单%s，不允许撤销。", "QuestionClarifyList_2", "scm-bid-formplugin", new Object[0]), evalStatusText);
                break;
            case KEY_SENDDELETE:
            // Send-delete and plain delete share the same refusal message.
            case KEY_DELETE:
                notification = String.format(ResManager.loadKDString("评标单%s，不允许删除。", "QuestionClarifyList_3", "scm-bid-formplugin", new Object[0]), evalStatusText);
                break;
            case KEY_ADJUSTDEADLINE:
                notification = String.format(ResManager.loadKDString("评标单%s，不允许调整截止时间。", "QuestionClarifyList_4", "scm-bid-formplugin", new Object[0]), evalStatusText);
                break;
        }

        return notification;
    }

    /*
     * 澄清发送的时候，分标段分供应商把报价详情带入清单中
     */
    public void addBidSectionSupplierDetail(DynamicObject data) {
        DynamicObject bidProject = data.getDynamicObject("bidproject");
        String opentype = data.getString("opentype");

        QFilter bidProjectFilter = new QFilter("bidproject", "=", bidProject.getPkValue());
        QFilter openTypeFilter = new QFilter("openType", "=", opentype);
        DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("bidopen", this.getClass()), "id," + "bidsection,bidsection.sectionname," + "supplierdetail,supplierdetail.pursupplier,supplierdetail.purentrycontent,supplierdetail.purentryproject," + "supplierdetail.materialid,supplierdetail.materialdes,supplierdetail.qty," + "supplierdetail.inclutaxprice,supplierdetail.inclutaxamount," + "supplierdetail.taxrate,supplierdetail.taxamount,supplierdetail.excepttaxamount," + "supplierdetail.costrate", new QFilter[]{bidProjectFilter, openTypeFilter});
        String clarifysupplier = data.getString("clarifysupplier");
        String[] values = clarifysupplier.split("&&");
        Long supplierId = Long.parseLong(values[0]);
        String clarifySectionName = "";
        if (values.length == 3) {
            clarifySectionName = values[2];
        }

        // 做一次校验，如果发现与当前质疑、澄清清单的供应商、标段信息一致，则不用重新设置明细了
        Boolean reloadDetail = Boolean.TRUE;
        DynamicObjectCollection clarifybidsections = data.getDynamicObjectCollection("bidsection");
        if (clarifybidsections.size() > 0) {
            DynamicObject clarifybidsection = clarifybidsections.get(0);
            String currentSection = clarifybidsection.getString("sectionname");
            if ((StringUtils.isEmpty(clarifySectionName) || clarifySectionName.equals(currentSection)) && clarifybidsection.getDynamicObjectCollection("supplierdetail").size() > 0) {
                DynamicObject supplierdetail = clarifybidsection.getDynamicObjectCollection("supplierdetail").get(0);
                long currentSupplierId = (Long) supplierdetail.getDynamicObject("pursupplier").getPkValue();
                if (supplierId.equals(currentSupplierId)) {
                    reloadDetail = Boolean.FALSE;
                }
            }
        }

        if (reloadDetail) {
            // The old sections are cleared first so a rebuild never leaves stale rows from another
            // supplier or section alongside the new ones.
            data.getDynamicObjectCollection("bidsection").clear();
            DynamicObjectCollection bidsectioncoll = bidOpen.getDynamicObjectCollection("bidsection");
            boolean enablemultisection = bidProject.getBoolean("enablemultisection");
            for (int i = 0; i < bidsectioncoll.size(); i++) {
                DynamicObject bidsection = bidsectioncoll.get(i);
                String sectionName = bidsection.getString("sectionname");
                int k = 1;
                // On a project without multiple sections, every bid opening section is copied.
                // With multiple sections, only the section whose name equals clarifySectionName is
                // copied, so an empty section name matches only a section named "".
                if (!enablemultisection || clarifySectionName.equals(sectionName)) {
                    DynamicObjectCollection supplierDetail = bidsection.getDynamicObjectCollection("supplierdetail");
                    DynamicObject clarifyBidsection = data.getDynamicObjectCollection("bidsection").addNew();
                    clarifyBidsection.set("seq", k++);
                    clarifyBidsection.set("sectionname", sectionName);
                    DynamicObjectCollection clarifySupplierDetailColl = clarifyBidsection.getDynamicObjectCollection("supplierdetail");
                    int index = 1;
                    for (int j = 0; j < supplierDetail.size(); j++) {
                        DynamicObject supplierentry = supplierDetail.get(j);
                        DynamicObject pursupplier = supplierentry.getDynamicObject("pursupplier");
                        // Only the clarified supplier's rows are copied, numbered from 1 within
                        // each section, and only the identifying and quantity fields are set on
                        // them.
                        if (supplierId.equals(pursupplier.getPkValue())) {
                            DynamicObject newSupplierDetail = clarifySupplierDetailColl.addNew();
                            newSupplierDetail.set("seq", index++);
                            newSupplierDetail.set("pursupplier", supplierentry.get("pursupplier"));
                            newSupplierDetail.set("purentrycontent", supplierentry.get("purentrycontent"));
                            newSupplierDetail.set("purentryproject", supplierentry.get("purentryproject"));
                            newSupplierDetail.set("materialid", supplierentry.get("materialid"));
                            newSupplierDetail.set("materialdes", supplierentry.get("materialdes"));
                            newSupplierDetail.set("qty", supplierentry.get("qty"));
                        }
                    }
                }
            }
        }

        // The send date and the unclarified status are set and the bill is saved whether or not
        // the detail was rebuilt.
        Date now = new Date();
        data.set("senddate", now);
        data.set("billstatus", ClarifyStatusEnum.UNCLARIFIED);
        SaveServiceHelper.save(new DynamicObject[]{data});
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Wraps the default provider so each page of rows gets two display-only values. The
        // supplier name is the second "&&" part of clarifysupplier, so "1001&&SupplierA" shows
        // "SupplierA". For a multi-section project, the section name comes from the bill's first
        // section entry, which costs one extra bill load per row.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int startRow, int pageSize) {
                DynamicObjectCollection rows = super.getData(startRow, pageSize);
                if (rows.isEmpty()) {
                    return rows;
                }
                for (DynamicObject row : rows) {
                    String clarifysupplier = row.getString("clarifysupplier");
                    String[] values = clarifysupplier.split("&&");
                    String supplierName = values[1];
                    row.set("suppliername", supplierName);

                    boolean enableMultiSection = row.getDynamicObject("bidproject").getBoolean("enablemultisection");
                    if (enableMultiSection) {
                        DynamicObject questionClarify = BusinessDataServiceHelper.loadSingle(row.getPkValue(), getAppId() + "_" + "questionclarify");
                        String sectionName = questionClarify.getDynamicObjectCollection("bidsection").get(0).getString("sectionname");
                        row.set("visisection", sectionName);
                    }
                }

                return rows;
            }
        });
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<IListColumn> columnList = args.getListColumns();
        String appId = getAppId();
        boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");
        // The status and submit date columns follow the same "enable" parameter as the filters
        // removed in filterContainerInit, so a hidden filter never faces a shown column, or the
        // reverse.
        for (IListColumn item : columnList) {
            String fieldName = item.getListFieldKey();
            if ("billstatus".equals(fieldName)) {
                item.setVisible(enable ? 63 : 0);
            }
            if ("submitdate".equals(fieldName)) {
                item.setVisible(enable ? 63 : 0);
            }
        }
    }

    /**
     * Takes the third segment of this class's package name. "kd.scm.bid.formplugin.bill.clarify"
     * yields "bid", which is then used as a prefix for entity names and as the key for system
     * parameter lookups.
     */
    private String getAppId() {
        String appName = this.getClass().getPackage().getName().split("\\.")[2];
        return appName;
    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);

        String fieldName = args.getFieldName();
        // Only a click on the clarification theme is handled. In every branch the default open is
        // cancelled and a show parameter from the util is opened instead; when "enable" is on, its
        // status is forced to VIEW.
        if (StringUtils.equals(fieldName, "clarifytheme")) {
            ListSelectedRow row = ((IListView) getView()).getCurrentSelectedRowInfo();
            Object billId = row.getPrimaryKeyValue();

            FormShowParameter showParameter = this.getView().getFormShowParameter();

            String evalStatusText = (String) showParameter.getCustomParam("evalStatusText");

            Boolean isOnlineBidEval = (Boolean)showParameter.getCustomParam("OnlineBidEval");
            BillShowParameter billShowParameter = null;

            // The bid evaluation is looked up only when no status text was passed and the list is
            // not in online bid evaluation. A non-empty status text from that lookup opens the
            // form from getOpenQuestionClarifyBillUnEnable. Otherwise the form from
            // getOpenQuestionClarifyBill is used.
            if (!StringUtils.isNotEmpty(evalStatusText) && isOnlineBidEval == null) {
                Object bidEvalId = showParameter.getCustomParam("bidEvalId");
                if (bidEvalId != null) {
                    DynamicObject bidEval = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(bidEvalId.toString())), getAppId() + "_bidevaluation", "billstatus");
                    evalStatusText = questionClarifyUtil.getEvalStatusText(bidEval.getString("billstatus"));
                    if (StringUtils.isNotEmpty(evalStatusText)) {
                        args.setCancel(true);
                        billShowParameter = questionClarifyUtil.getOpenQuestionClarifyBillUnEnable(getAppId(), billId);
                        //判断是否集团控制中心版本 如果集团控制中心版本，查看清单进入只能查看状态
                        boolean enable = SystemParamHelper.getSystemParameter(getAppId(), OrgUnitHelper.ROOT_ORG_ID, "enable");
                        if (enable) {
                            billShowParameter.setStatus(OperationStatus.VIEW);
                        }
                        this.getView().showForm(billShowParameter);
                        getView().showForm(billShowParameter);
                        return;
                    }
                }

                args.setCancel(true);
                billShowParameter = questionClarifyUtil.getOpenQuestionClarifyBill(getAppId(), billId);
                //判断是否集团控制中心版本 如果集团控制中心版本，查看清单进入只能查看状态
                boolean enable = SystemParamHelper.getSystemParameter(getAppId(), OrgUnitHelper.ROOT_ORG_ID, "enable");
                if (enable) {
                    billShowParameter.setStatus(OperationStatus.VIEW);
                }
                getView().showForm(billShowParameter);
            } else {
                // This path is taken when a status text was passed in or the list is in online bid
                // evaluation. In either case the form from getOpenQuestionClarifyBillUnEnable is
                // opened, with no lookup of the bid evaluation.
                args.setCancel(true);
                //此时其他状态
                billShowParameter = questionClarifyUtil.getOpenQuestionClarifyBillUnEnable(getAppId(), billId);
                //判断是否集团控制中心版本 如果集团控制中心版本，查看清单进入只能查看状态
                boolean enable = SystemParamHelper.getSystemParameter(getAppId(), OrgUnitHelper.ROOT_ORG_ID, "enable");
                if (enable) {
                    billShowParameter.setStatus(OperationStatus.VIEW);
                }
                getView().showForm(billShowParameter);
            }
        }
    }

}
