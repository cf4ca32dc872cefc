/*
 * Runs the bid evaluation list: it guards toolbar buttons and operations with selection, status
 * and pending-business checks, and opens related forms such as project progress, price
 * clarification, question clarification and evaluation history. beforeItemClick and
 * beforeDoOperation cancel the event and show a tip when a rule fails, while afterDoOperation
 * opens forms only after an operation that did not fail. Submitting takes two passes: a missing or
 * non-positive expert score raises a confirm box, and confirmCallBack reruns submit with an
 * afterconfirm option that makes beforeDoOperation skip the score check. The app id cut from the
 * package name prefixes entity ids, and the system parameter enable switches the question-clarify
 * and history features on or off. setFilter and filterContainerInit switch the list between normal
 * and history mode from the viewhistory custom parameter.
 */
package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.bill.IBidEvaluationService;
import kd.scm.bid.business.bill.IQuestionClarifyService;
import kd.scm.bid.business.bill.serviceImpl.BidEvaluationServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.QuestionClarifyServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.formplugin.bill.helper.OrgUnitHelper;
import kd.scm.bid.formplugin.bill.helper.SystemParamHelper;
import kd.scm.bid.formplugin.bill.util.BidEvaluationUtil;
import kd.scm.bid.formplugin.bill.util.BidHistoryUtil;
import kd.scm.bid.formplugin.bill.util.InvalidBillUtil;
import kd.scm.bid.formplugin.bill.util.QuestionClarifyUtil;
import kd.scm.bid.formplugin.util.ReBackBidUtil;

/**
 * List plugin whose protected helpers and constants are reachable from subclasses, and whose
 * getAppId follows the subclass package, so one class can serve lists in different app packages.
 */
public class BidEvaluationList extends AbstractListPlugin {

    /**
     * Helper used only to create a new price clarification bill when none exists for the selected
     * evaluation.
     */
    protected BidEvaluationUtil bidEvaluationUtil = new BidEvaluationUtil();
    /**
     * Service that loads evaluations, their price clarification and score details, and checks
     * whether steps after evaluation have started.
     */
    protected IBidEvaluationService bidEvaluationService = new BidEvaluationServiceImpl();
    /**
     * Service for question clarification rules: whether a query bill is linked to an evaluation
     * and whether unclarified data exists for a project and evaluation type.
     */
    protected IQuestionClarifyService questionClarifyService = new QuestionClarifyServiceImpl();
    /**
     * Evaluation type values compared with the evaltype field in validateExpertGradingData:
     * TECHNICAL checks technical scores, BUSSINESS checks commercial scores and MULTI checks both.
     */
    public static final String TECHNICAL = "TECHNICAL";
    public static final String BUSSINESS = "BUSSINESS";
    public static final String MULTI = "MULTI";
    /**
     * Builds the show parameter for a new multi-question clarification bill in getQueryBillForm.
     */
    protected QuestionClarifyUtil questionClarifyUtil = new QuestionClarifyUtil();

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        if (StringUtils.equals("bidproject_currentstep", args.getFieldName())) {
            // The default link action is cancelled so the project process form opens in its place.
            args.setCancel(true);
            ListSelectedRow sr = ((IListView) this.getView()).getCurrentSelectedRowInfo();

            // Loads the clicked evaluation only to read the key of its bid project, which the
            // process form receives as bidProjectId.
            Object bidProjectId = BusinessDataServiceHelper.loadSingle(sr.getPrimaryKeyValue(), "bid_bidevaluation")
                    .getDynamicObject("bidproject").getPkValue();

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(this.getOpenFormId("projectprocess"));
            showParameter.setCustomParam("bidProjectId", bidProjectId);
            // Opened as a modal dialog in view status, so the process form cannot be edited from
            // here.
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);

        }
        // For the project name link the default action goes ahead unless ReBackBidUtil reports
        // unfinished business bills for this project and evaluation type; then a tip is shown and
        // the click is cancelled.
        if("bidprojectname".equals(args.getFieldName())){
            ListSelectedRow selectedRow = ((IListView) this.getView()).getCurrentSelectedRowInfo();
            Long bidEvalId = (Long) selectedRow.getPrimaryKeyValue();
            DynamicObject bidEval = bidEvaluationService.getBidEvaluation(bidEvalId);
            DynamicObject bidProject = bidEval.getDynamicObject("bidproject");
            String evaltype = bidEval.getString("evaltype");
            boolean exsitBackBid = new ReBackBidUtil(getAppId()).checkBackBidFinished(bidProject.getPkValue(), evaltype);
            if (exsitBackBid) {
                this.getView().showTipNotification(ResManager.loadKDString("存在未办理完成的业务单据，请处理完后再进行下一步操作！", "OnlineBidEvalList_12", "scm-bid-formplugin"));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // Fetches the requested page the normal way, then fills the label row by row in
                // memory; the rows are returned with the label set, and nothing here saves it.
                DynamicObjectCollection evalutions = super.getData(start,limit);
                evalutions.stream().forEach(item->{
                    Object pkValue = item.getPkValue();
                    // Loads the full bill for each row in the page, one load per row, to reach its
                    // bid project and evaluation type.
                    DynamicObject bidevaluation = BusinessDataServiceHelper.loadSingle(pkValue, BidEvaluationList.this.getAppId()+"_bidevaluation");
                    String listrounds = item.getString("listrounds");
                    if(StringUtils.isBlank(listrounds)) {
                        String format = "";
                        String billstatus = item.getString("billstatus");
                        // A bill in status XX keeps its blank value, since format is set back to
                        // the same blank listrounds text.
                        if(StringUtils.equals(billstatus,"XX")){
                            format = item.getString("listrounds");
                        }else {
                            DynamicObject bidProject = bidevaluation.getDynamicObject("bidproject");
                            if(bidProject != null){
                               // Counts the evaluations of the same project and evaluation type
                               // that are in status XX; each one is an earlier round.
                               QFilter pFilter =  new QFilter("bidproject","=",bidProject.getPkValue());
                               QFilter eFilter =  new QFilter("evaltype","=",bidevaluation.getString("evaltype"));
                               QFilter sFilter =  new QFilter("billstatus","=","XX");
                                DynamicObject[] ids = BusinessDataServiceHelper.load(BidEvaluationList.this.getAppId()+"_bidevaluation", "id", new QFilter[]{pFilter, eFilter,sFilter});
                                // The round number is one more than that count: with two such
                                // bills, rounds is 3, which InvalidBillUtil.toChinese converts
                                // before it fills the localized round template.
                                int rounds = 1;
                                if(ids != null && ids.length > 0){
                                    rounds += ids.length;
                                }
                                format = String.format(ResManager.loadKDString("第%s轮评标",
                                        "InvalidBillUtil_44", "scm-bid-formplugin"), InvalidBillUtil.toChinese(rounds + ""));
                            }
                        }
                        // A row whose bill has no bid project gets an empty string as its label.
                        item.set("listrounds",format );
                    }

                });
                return evalutions;
            }

        });
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        IFormView view = this.getView();
        // The selection comes from the billlistap list control, and both buttons need exactly one
        // selected row.
        BillList proficientList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = proficientList.getSelectedRows();
        // Messages built here start with the bill number, so the tip names the rejected bill.
        StringBuilder builder = new StringBuilder();
        if ("tblmodify".equals(key)) {// 修改
            if (CollectionUtils.isEmpty(selectedRows)) {
                view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                        "BidEvaluationList_0", "scm-bid-formplugin"));
                evt.setCancel(true);
                return;
            }
            RequestContext context = RequestContext.get();
            context.getUserId();

            if (selectedRows.size() > 1) {
                view.showTipNotification(
                        ResManager.loadKDString("不允许同时编制多条数据。", "BidEvaluationList_1", "scm-bid-formplugin"));
                evt.setCancel(true);
                return;
            }

            ListSelectedRow selectedRow = selectedRows.get(0);
            Long bidEvaluationId = (Long) selectedRow.getPrimaryKeyValue();
            // 只允许编制未开始和暂存的数据
            DynamicObject bidEvaluation = bidEvaluationService.getBidEvaluation(bidEvaluationId);
            String billstatus = bidEvaluation.getString("billstatus");
            builder.append(bidEvaluation.getString("billno"));
            // Modify is allowed only for bills whose status equals BillStatusEnum.DISBEGIN or
            // SAVE; any other status is rejected before the back-bid check runs.
            if (!BillStatusEnum.DISBEGIN.getVal().equals(billstatus)
                    && !BillStatusEnum.SAVE.getVal().equals(billstatus)) {
                builder.append(ResManager.loadKDString("：只能编制未开始和暂存状态的数。！", "BidEvaluationList_2", "scm-bid-formplugin"));

                view.showTipNotification(builder.toString());
                evt.setCancel(true);
                return;
            }
            String evaltype = bidEvaluation.getString("evaltype");
            DynamicObject bidProject = bidEvaluation.getDynamicObject("bidproject");
            // Even an editable bill is blocked while ReBackBidUtil reports unfinished business
            // bills for its project and evaluation type.
            boolean exsitBackBid = new ReBackBidUtil(this.getAppId()).checkBackBidFinished(bidProject.getPkValue(), evaltype);
            if (exsitBackBid) {
                view.showTipNotification(ResManager.loadKDString("存在未办理完成的业务单据，请处理完后再进行在线评标。","OnlineBidEvalList_12", "scm-bid-formplugin"));
                evt.setCancel(true);
                return;
            }



        } else if ("tblsubmit".equals(key)) {// 提交
            if (selectedRows.size() == 0) {
                view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                        "BidEvaluationList_0", "scm-bid-formplugin"));
                evt.setCancel(true);
                return;
            }
            if (selectedRows.size() > 1) {
                view.showTipNotification(ResManager.loadKDString("不支持批量提交评标数据。",
                        "BidEvaluationList_3", "scm-bid-formplugin"));
                evt.setCancel(true);
                return;
            }
            ListSelectedRow selectedRow = selectedRows.get(0);
            Long bidEvaluationId = (Long) selectedRow.getPrimaryKeyValue();
            // 只允许提交未开始和暂存的数据
            DynamicObject bidEvaluation = bidEvaluationService.getBidEvaluation(bidEvaluationId);
            String billstatus = bidEvaluation.getString("billstatus");
            builder.append(bidEvaluation.getString("billno"));

            // Submit uses the same status rule as modify but has no back-bid check here.
            if (!BillStatusEnum.SAVE.getVal().equals(billstatus)
                    && !BillStatusEnum.DISBEGIN.getVal().equals(billstatus)) {
                builder.append(ResManager.loadKDString("：只有未开始或者暂存的数据才允许提交。", "BidEvaluationList_4",
                        "scm-bid-formplugin"));

                view.showTipNotification(builder.toString());
                evt.setCancel(true);
                return;
            }

        }
    }

    /**
     * Returns null when a price clarification may be created or edited for the evaluation,
     * otherwise the localized reason; afterDoOperation uses the result to choose between edit,
     * view and refusal.
     */
    private String validateCanDoPriceClarify(Long bidEvaluationId) {
        DynamicObject bidEvaluation = bidEvaluationService.getBidEvaluation(bidEvaluationId);
        // 校验单据状态
        String billstatus = bidEvaluation.getString("billstatus");
        // An evaluation in INVALID status is refused at once, before any project lookup.
        if (BillStatusEnum.INVALID.getVal().equals(billstatus)) {
            return ResManager.loadKDString("选择的记录状态不允许做价格澄清。",
                    "BidEvaluationList_5", "scm-bid-formplugin");
        }
        // 评标的后续环节须未开始
        DynamicObject bidProject = bidEvaluation.getDynamicObject("bidproject");
        // The service reports whether the project steps after bid evaluation have not started yet;
        // a started later step refuses the clarification.
        boolean flag = bidEvaluationService.checkNextStepUnStarted(bidProject, BidStepEnum.BidEvaluation);
        if (!flag) {
            return ResManager.loadKDString("选择的记录已发生后续业务，不允许做价格澄。",
                    "BidEvaluationList_6", "scm-bid-formplugin");
        }
        return null;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        BillList proficientList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = proficientList.getSelectedRows();
        ReBackBidUtil reBackBidUtil = new ReBackBidUtil(getAppId());
        // For the operation keys that ReBackBidUtil.judgeOp accepts, an empty selection cancels
        // the operation with a tip.
        if (reBackBidUtil.judgeOp(operateKey)) {
            ListSelectedRowCollection listSelectedRows = this.getSelectedRows();
            if (CollectionUtils.isEmpty(listSelectedRows)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选着数据，在进行操作！", "BidEvaluationEdit_18", "scm-bid-formplugin"));
                args.setCancel(true);
                return;
            }
        }
        // Submit is stopped while unfinished question clarification data exists; this check runs
        // again on the confirmed rerun as well.
        if ("submit".equals(operateKey)) {
            // 当评标存在质疑单据时，不允许提交
            if (checkHaveUnClarifiedData()) {
                this.getView().showTipNotification(ResManager.loadKDString("存在未完成的质疑单业务，不允许提交。", "BidEvaluationList_7", "scm-bid-formplugin"));
                args.setCancel(true);
                return;
            }
            FormOperate operate = (FormOperate) args.getSource();
            RefObject<String> afterConfirm = new RefObject();
            // The afterconfirm variable is set only by confirmCallBack after the user accepts the
            // zero-score warning, so the score check runs on the first submit and is skipped on
            // the rerun.
            if (!operate.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
                boolean canSubmit = this.validateExpertGradingData();
                // A false result means either a confirm box is now shown or a tip about empty
                // supplier data; in both cases this submit is cancelled.
                if (!canSubmit) {
                    args.setCancel(true);
                }
            }
        }
        // Delete looks only at the first selected row and refuses it when a question clarification
        // query is linked to that evaluation.
        if ("delete".equals(operateKey)) {
            ListSelectedRow selectedRow = selectedRows.get(0);
            Long bidEvaluationId = (Long) selectedRow.getPrimaryKeyValue();
            DynamicObject bidEvaluation = BusinessDataServiceHelper.loadSingle(
                    bidEvaluationId, FormTypeConstants.getFormConstant("bidevaluation", this.getClass()));
            // 存在关联质疑单的记录不允许删除
            if (questionClarifyService.checkExistQuery(bidEvaluation)) {
                this.getView().showTipNotification(ResManager.loadKDString("存在关联的质疑单，无法被删除！",
                        "BidEvaluationOperationServicePlugIn_32", "scm-bid-formplugin"));
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * 判断评标是否存在未完成的质疑单
     * return True :存在 ， False：不存在
     */
    public Boolean checkHaveUnClarifiedData() {
        // Uses the current row of the list view, not the whole selection, and returns false
        // without any lookup when the enable system parameter of the root organization is off.
        Boolean judgeFlag;
        boolean enable = SystemParamHelper.getSystemParameter(getAppId(), OrgUnitHelper.ROOT_ORG_ID, "enable");
        if (enable) {
            ListSelectedRow currentSelectedRow = ((IListView) getView()).getCurrentSelectedRowInfo();
            DynamicObject bidevaluation = BusinessDataServiceHelper.loadSingle(currentSelectedRow.getPrimaryKeyValue(), "bid_bidevaluation");
            DynamicObject bidproject = bidevaluation.getDynamicObject("bidproject");
            String evaltype = bidevaluation.getString("evaltype");
            // The service decides from the bid project key and evaluation type of the loaded
            // evaluation.
            judgeFlag = questionClarifyService.judgeHaveUnClarifiedData(bidproject.getPkValue(), evaltype);
            return judgeFlag;
        }
        return false;

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
        OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
        // A result that reports failure stops here; a null result is treated as success and goes
        // on.
        if (opResult != null && (!opResult.isSuccess())) {
            return;
        }
        String operateKey = formOperate.getOperateKey();
        BillList proficientList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = proficientList.getSelectedRows();
        IFormView view = this.getView();
        if ("priceclarify".equals(operateKey)) {
            // A null selection returns silently, while an empty one shows a tip.
            if (selectedRows == null) {
                return; // 找不到选择的行
            } else if (CollectionUtils.isEmpty(selectedRows)) {
                view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                        "BidEvaluationList_0", "scm-bid-formplugin"));
                return;
            } else if (selectedRows.size() > 1) {
                view.showTipNotification(
                        ResManager.loadKDString("价格澄清不允许多选。",
                                "BidEvaluationList_8", "scm-bid-formplugin"));
                return;
            }

            ListSelectedRow selectedRow = selectedRows.get(0);
            Long bidEvaluationId = (Long) selectedRow.getPrimaryKeyValue();
            String selectFields = "id, billstatus"; // 选择需要的字段即可
            // Reads only id and billstatus of any price clarification already linked to the
            // evaluation; null means none exists yet.
            DynamicObject priceClarify = bidEvaluationService.getPriceClarify(bidEvaluationId, selectFields);
            Map<String, Object> param = new HashMap<>();
            param.put("formId", this.getOpenFormId("priceclarify"));
            String msg = validateCanDoPriceClarify(bidEvaluationId);
            // ADDNEW is only the starting value: every path that reaches the show call sets EDIT
            // or VIEW.
            OperationStatus status = OperationStatus.ADDNEW;
            // With an existing clarification, a failed validation still allows viewing when that
            // clarification is in DISBEGIN status, and any other status shows the reason and
            // stops; a passed validation opens it for editing.
            if (priceClarify != null) { // 打开价格澄清
                param.put("pkId", priceClarify.getString("id"));
                if (StringUtils.isNotEmpty(msg)) {
                    if (BillStatusEnum.DISBEGIN.getVal().equals(priceClarify.getString("billstatus"))) {
                        status = OperationStatus.VIEW; // 不允许编制，只能查看
                    } else {
                        view.showTipNotification(msg);
                        return;
                    }
                } else {
                    status = OperationStatus.EDIT;
                }
            } else {
                // Without an existing clarification, a failed validation stops before anything is
                // created; otherwise a new bill is created first and opened by its key for
                // editing.
                if (StringUtils.isNotEmpty(msg)) {
                    view.showTipNotification(msg);
                    return;
                }
                Long priceClarifyId = bidEvaluationUtil.createPriceClarify(bidEvaluationId);
                param.put("pkId", priceClarifyId.toString()); // 打开的就是新单
                status = OperationStatus.EDIT;
            }

            // The map supplies formId and pkId, so the form opens on the chosen or newly created
            // bill.
            FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(param);
            // 预先传入评标id
            formShowParameter.setCustomParam("bidEvaluationId", bidEvaluationId);
            OpenStyle openStyle = formShowParameter.getOpenStyle();
            openStyle.setShowType(ShowType.Modal);
            formShowParameter.setStatus(status);

            view.showForm(formShowParameter);
        }else if (QUESTIONCLARIFY.equals(operateKey)) {
            ListSelectedRow currentSelectedRow = ((IListView) this.getView()).getCurrentSelectedRowInfo();
            DynamicObject evaluation = BusinessDataServiceHelper.loadSingle(currentSelectedRow.getPrimaryKeyValue(),
                    "bid_bidevaluation");
            String result = this.getQueryBillForm(evaluation,this.getView());
            if (StringUtils.isNotBlank(result)) {
                this.getView().showConfirm(result, MessageBoxOptions.OK);
            }
        }else if(QUESTIONCLARIFYLIST.equals(operateKey)){
            ListSelectedRow currentSelectedRow = ((IListView) this.getView()).getCurrentSelectedRowInfo();
            DynamicObject evaluation = BusinessDataServiceHelper.loadSingle(currentSelectedRow.getPrimaryKeyValue(),
                    "bid_bidevaluation");
            Object bidProjectId = evaluation.getDynamicObject("bidproject").getPkValue();
            ListShowParameter listShowParameter = new ListShowParameter();
            String evaltype = evaluation.getString("evaltype");
            listShowParameter.setCustomParam("evaluation", evaluation.toString());
            listShowParameter.setCustomParam("bidProjectId", bidProjectId);
            listShowParameter.setCustomParam("evaltype", evaltype);
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            listShowParameter.setBillFormId(this.getAppId()+"_multiquestclarify");
            this.getView().showForm(listShowParameter);
        }else if("viewhistory".equals(operateKey)){
            // 1.	如果当前项目没有历史评标单，则提示暂无历史评标记录；
            ListSelectedRow sr = ((IListView) this.getView()).getCurrentSelectedRowInfo();
            // Only bidproject and evaltype are queried; the project value read from the query row
            // is passed on as the project id.
            DynamicObject bidEvaluation = QueryServiceHelper.queryOne("bid_bidevaluation", String.join(",","bidproject","evaltype"),
                    new QFilter[]{
                            new QFilter("id", "=", sr.getPrimaryKeyValue())});
            Object bidProjectId = bidEvaluation.get("bidproject");
            String evalType = bidEvaluation.getString("evaltype");
            // Same value as getAppId: for the package kd.scm.bid.formplugin.bill, splitting on
            // dots gives kd, scm, bid, formplugin, bill, and index 2 is bid.
            String appId = this.getClass().getPackage().getName().split("\\.")[2];
            if(BidHistoryUtil.haveEvaluationHistory(appId,bidProjectId)){
                // 2.	如果当前项目有历史评标单，则打开历史评标列表，
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.setCustomParam("bidProjectId", bidProjectId);
                listShowParameter.setCustomParam("evalType", evalType);
                // 增加一个标识，供单据列表识别为查看历史
                listShowParameter.setCustomParam("viewhistory", "viewhistory");
                // The history list opens with single selection, in a new main tab, on the form
                // mapped to bidevaluation_his.
                listShowParameter.setMultiSelect(false);
                listShowParameter.setHasRight(true);
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                listShowParameter.setBillFormId(FormTypeConstants.getFormConstant("bidevaluation_his", this.getClass()));
                this.getView().showForm(listShowParameter);

            }else {
                // 3. 字符串：暂无历史评标记录
                this.getView().showTipNotification(ResManager.loadKDString("暂无历史评标记录", "BidEvaluationList_9", "scm-bid-formplugin"));
            }

        }

    }


    /**
     * Operation key for starting a question clarification; filterContainerInit also uses it as the
     * control key to hide when the enable parameter is off.
     */
    private static String QUESTIONCLARIFY = "questionclarify";

    /**
     * Operation key that opens the multi question clarification list.
     */
    private static String QUESTIONCLARIFYLIST = "questionclarifylist";



    /**
     * Returns true when every score detail row has the positive scores its evaluation type needs;
     * otherwise it shows one confirm box or tip and returns false.
     */
    private boolean validateExpertGradingData() {
        BillList proficientList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = proficientList.getSelectedRows();
        ListSelectedRow selectedRow = selectedRows.get(0);
        Long bidEvaluationId = (Long) selectedRow.getPrimaryKeyValue();
        String selectFields = "commercialscore,technicalscore,technical,commercial";
        // Loads only the evaltype field, which decides which score columns are checked.
        DynamicObject bidEvaluation = BusinessDataServiceHelper.loadSingle(bidEvaluationId,
                FormTypeConstants.getFormConstant("bidevaluation", this.getClass()), "evaltype");
        String evalType = bidEvaluation.getString("evaltype");
        DynamicObjectCollection bidEvalScoreDetailColl = bidEvaluationService.listBidEvalScoreDetails(bidEvaluationId,
                selectFields);
        // An empty or null detail list shows the empty-supplier tip and fails the submit without a
        // confirm box.
        if (bidEvalScoreDetailColl != null && bidEvalScoreDetailColl.size() > 0) {
            for (int i = 0; i < bidEvalScoreDetailColl.size(); i++) {
                DynamicObject bidEvalScoreDetail = bidEvalScoreDetailColl.get(i);
                Boolean isTechnical = bidEvalScoreDetail.getBoolean("technical");
                Boolean isCommercial = bidEvalScoreDetail.getBoolean("commercial");
                // A row flagged technical is checked only for evaluation type TECHNICAL or MULTI;
                // a null score or one of zero or below fails.
                if (isTechnical && (StringUtils.equals(TECHNICAL, evalType) || StringUtils.equals(MULTI, evalType))) {
                    BigDecimal technicalScore = bidEvalScoreDetail.getBigDecimal("technicalscore");
                    // compareTo returns 0 or more when zero is at least the score, so a score of 0
                    // or -1 fails and 0.5 passes.
                    if (technicalScore == null || BigDecimal.ZERO.compareTo(technicalScore) >= 0) {
                        // The callback id submit ties the user's answer to confirmCallBack, and
                        // the method returns at the first failing row so only one box is shown.
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("submit", this);
                        this.getView().showConfirm(ResManager.loadKDString("存在得分为0的记录，请确认是否提交？",
                                "BidEvaluationList_10", "scm-bid-formplugin"), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                        return false;
                    }
                }
                // Same rule for rows flagged commercial, when evaluation type is BUSSINESS or
                // MULTI; example: type MULTI with a commercial row scored 0 raises the confirm
                // box.
                if (isCommercial && (StringUtils.equals(BUSSINESS, evalType) || StringUtils.equals(MULTI, evalType))) {
                    BigDecimal commercialScore = bidEvalScoreDetail.getBigDecimal("commercialscore");
                    if (commercialScore == null || BigDecimal.ZERO.compareTo(commercialScore) >= 0) {
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("submit", this);
                        this.getView().showConfirm(ResManager.loadKDString("存在得分为0的记录，请确认是否提交？",
                                "BidEvaluationList_10", "scm-bid-formplugin"), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                        return false;
                    }
                }
            }
            return true;
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("供应商信息为空。",
                    "BidEvaluationList_11", "scm-bid-formplugin"));
            return false;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (StringUtils.equals("submit", messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                OperateOption operateOption = OperateOption.create();
                // This variable makes beforeDoOperation skip validateExpertGradingData, so the
                // same confirm box is not shown again.
                operateOption.setVariableValue("afterconfirm", "true");
                this.getView().invokeOperation("submit", operateOption);

        }
    }

    /**
     * Takes the third segment of the runtime class's package name, so entity ids such as
     * bid_bidevaluation are built from the package a subclass lives in.
     */
    public String getAppId() {
        String appName = this.getClass().getPackage().getName().split("\\.")[2];
        return appName;
    }

    /**
     * Maps priceclarify to bid_priceclarify and projectprocess to bid_projectprocess; any other
     * form type returns null.
     */
    public String getOpenFormId(String formType) {
        String formName = null;
        switch (formType) {
            case "priceclarify":
                return "bid_priceclarify";
            case "projectprocess":
                return "bid_projectprocess";
        }
        return formName;
    }

    /**
     * 设置列表查询的条件
     * 此列表可以查看历史单据数据，条件由调用处传过来
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> filters = e.getQFilters();
        FormShowParameter parameter = getView().getFormShowParameter();
        String viewhistory = (String)parameter.getCustomParam("viewhistory");
        if(StringUtils.isEmpty(viewhistory)){
            filters.add(BidHistoryUtil.getEvaluationListQFilter());
        }else{
            Object bidProjectId = parameter.getCustomParam("bidProjectId");
            filters.add(BidHistoryUtil.getEvaluationHistoryQFilter(bidProjectId));
            Object evalType = parameter.getCustomParam("evalType");
            filters.add(new QFilter("evaltype", "=",evalType));
        }

        // Filters are added to the event's list before the base class handles the event.
        super.setFilter(e);
    }

    /**
     * 首先验证是否符合质疑条件
     */

    public String getQueryBillForm(DynamicObject evalution, IFormView frame){
        String billstatus = evalution.getString("billstatus");
        String billno = evalution.getDynamicObject("bidproject").getString("billno");
        StringBuilder builder = new StringBuilder();
        // Messages read as the project bill number wrapped in the full-width brackets, the closing
        // one coming from the appended text, followed by the reason: for project P001 the text
        // starts with 【P001】.
        String pref = "【" + billno;
        builder.append(pref);
        // 已完成或已流标的单据不允许提起质疑
        if(!"D".equals(billstatus) && !"A".equals(billstatus)){
            if(billstatus.equals("X")||billstatus.equals("XX")){
                builder.append(ResManager.loadKDString("】：不能对已流标的记录进行质疑澄清！","BidEvaluationList_12",   "scm-bid-formplugin"));
                return builder.toString();
            }else {
                builder.append(ResManager.loadKDString("】：不能对已完成的记录进行质疑澄清！","BidEvaluationList_13",   "scm-bid-formplugin"));
                return builder.toString();
            }
        }else {
            //判断是否存在未完成的补充入围
            DynamicObject bidProject = evalution.getDynamicObject("bidproject");
            String formId = getAppId()+"_supplierinvitation";
            QFilter bidProjectFilter =  new QFilter("bidproject.id", "=", bidProject.getPkValue());
            Set<Object> statusSet = new HashSet<>();
            statusSet.add("A");
            statusSet.add("B");
            statusSet.add("I");
            QFilter status =new QFilter("billstatus","in", statusSet);
            // An unfinished supplementary shortlist is reported before the bid publish check, so
            // the first match decides the message.
            boolean exists = QueryServiceHelper.exists(formId, new QFilter[]{bidProjectFilter,status});
            if(exists){
                builder.append(ResManager.loadKDString("】：存在未完成的增补入围，请处理完后再进行质疑！","BidEvaluationList_14",   "scm-bid-formplugin"));
                return builder.toString();
            }
            formId = getAppId()+"_bidpublish";
            exists =  QueryServiceHelper.exists(formId, new QFilter[]{bidProjectFilter,status});
            if(exists){
                builder.append(ResManager.loadKDString("】：存在未完成的发标，请处理完后再进行质疑！","BidEvaluationList_15",   "scm-bid-formplugin"));
                return builder.toString();
            }
            String evaltype = evalution.getString("evaltype");
            // The new bill is prepared from the app id, project key and evaluation type, then
            // given the ids of the evaluation and its related bills.
            BillShowParameter billShowParameter = questionClarifyUtil.addNewMultiQuestionClarifyBill(getAppId(), bidProject.getPkValue(), evaltype);

            Object bidevaluationId = evalution.get("id");
            Map historyMap = new HashMap<>();
            historyMap.put("bidevaluationid",bidevaluationId);
            // supplierinvitationid is read as a long, while bidpublishid and bidopenid are passed
            // as stored.
            historyMap.put("supplierinvitationid",evalution.getLong("supplierinvitationid"));
            historyMap.put("bidpublishid",evalution.get("bidpublishid"));
            historyMap.put("bidopenid",evalution.get("bidopenid"));
            billShowParameter.setCustomParam("historyMap",historyMap);
            // Passes the project's organization id so the new bill opens under that organization,
            // in a new main tab.
            billShowParameter.setCustomParam("org",bidProject.getDynamicObject("org").getString("id"));
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(billShowParameter);
        }
        return "";
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        final boolean enable = SystemParamHelper.getSystemParameter(getAppId(), OrgUnitHelper.ROOT_ORG_ID, "enable");
        if (!enable){
            getView().setVisible(Boolean.FALSE,new String[]{"viewhistory"});
            getView().setVisible(Boolean.FALSE,new String[]{QUESTIONCLARIFY});
        }
        FormShowParameter parameter = getView().getFormShowParameter();
        String viewhistory = (String)parameter.getCustomParam("viewhistory");
        boolean arg = StringUtils.isNotEmpty(viewhistory);
        if(arg){
            // 查看历史数据时去掉组织过滤条件
            // 去除系统预置筛选控件
            List<FilterColumn> CommonFilter = args.getCommonFilterColumns();
            // Drops filter columns on org.name from the common filters so the history list is not
            // narrowed by organization.
            for (int i=0;i<CommonFilter.size();i++){
                if ("org.name".equals(CommonFilter.get(i).getFieldName())){
                    CommonFilter.remove(i);
                }
            }
            // 去除自定义筛选控件
            List<FilterColumn> SchemeFilterColumn = args.getSchemeFilterColumns();
            // Does the same for the filter columns of the saved scheme.
            for (int i=0;i<SchemeFilterColumn.size();i++){
                if ("org.name".equals(SchemeFilterColumn.get(i).getFieldName())){
                    SchemeFilterColumn.remove(i);
                }
            }
        }

    }
}
