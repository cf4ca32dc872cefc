/*
 * Drives the list of multi-round clarification records for one bid project. setFilter narrows rows
 * to the project and clarification type passed in the custom params, and
 * beforeCreateListDataProvider installs QueryProbleProvider with the app id. beforeDoOperation
 * loads the first selected record and its bid evaluation, then guards each operation key. The
 * deadline change is done by opening a floating form whose close callback refreshes the list, and
 * "unsend" needs a confirm dialog. Entity names are built from getAppId, which returns "bid" here.
 * A link on the "waitpromble" field opens the question clarification list for that record.
 */
package kd.scm.bid.formplugin.bill.clarify;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.util.PermissionUtil;
import kd.scm.bid.formplugin.bill.clarify.dataprovider.QueryProbleProvider;
import kd.scm.bid.formplugin.bill.util.QuestionClarifyUtil;

/** 多轮澄清单据列表
 *
 */
public class MultipleChoiceQuestionClarifyList extends AbstractListPlugin {

    public QuestionClarifyUtil questionClarifyUtil = new QuestionClarifyUtil();

    @Override
    public void setFilter(SetFilterEvent e) {

        QFilter specialDataPermQFilter = e.getSpecialDataPermQFilter();
        // Only a special filter on clarifydeadline is removed; any other special permission filter
        // stays in place.
        if(specialDataPermQFilter != null && ("clarifydeadline").equals(specialDataPermQFilter.getProperty())){//去除单据体字段权限
            e.setSpecialDataPermQFilter(null);
        }

        FormShowParameter parameter = getView().getFormShowParameter();
        // Both custom params must be present, since calling toString on a missing one throws
        // NullPointerException.
        String bidproject = parameter.getCustomParam("bidProjectId").toString();
        String evaltype = parameter.getCustomParam("evaltype").toString();

        List<QFilter> qFilters = e.getQFilters();
        qFilters.add(new QFilter("bidproject","=",Long.parseLong(bidproject)));

        // This id = 0 filter is a placeholder that both branches below replace.
        QFilter filterType = new QFilter("id","=",0);
        // For "MULTI" the filter accepts MULTI, BUSSINESS and TECHNICAL; any other type, for
        // example "TECHNICAL", must match exactly.
        if("MULTI".equals(evaltype)){//综合评标法或者综合排序法的澄清是一样的，列表用evaltype来过滤的话，有两种数据
            Set<String> type = new HashSet<>();
            type.add(evaltype);
            type.add("BUSSINESS");
            type.add("TECHNICAL");
            filterType = new QFilter("clarifytype","in",type);
        }else{
            filterType = new QFilter("clarifytype","=",evaltype);
        }
        qFilters.add(filterType);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        super.beforeDoOperation(args);
        FormOperate operate=(FormOperate)args.getSource();
        String operateKey=operate.getOperateKey();
        // Refresh and modify skip the selection and status checks below.
        if("refresh".equals(operateKey)||"modify".equals(operateKey)) {
            return;
        }
        ListSelectedRowCollection currentSelectedRowInfo = args.getListSelectedData();
        if(currentSelectedRowInfo==null||currentSelectedRowInfo.size()<=0){
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据！","MultipleChoiceQuestionClarifyList_6", "scm-bid-formplugin", new Object[]{}));
            return;
        }
        // Only the first selected row is used for the checks below, even when several rows are
        // selected.
        Object selectedCplAcceId = args.getListSelectedData().get(0).getPrimaryKeyValue();
        DynamicObject multQuery = BusinessDataServiceHelper.loadSingle(selectedCplAcceId, getMultiquestFromId());
        Object bidevaluationid = multQuery.get("bidevaluationid");
        DynamicObject bidevaluation = BusinessDataServiceHelper.loadSingle(bidevaluationid, getAppId() + "_bidevaluation");
        // For every key except selepublishquery, the linked evaluation's status must be "D" or
        // "A"; when no evaluation loads, this check is skipped.
        if(bidevaluation!=null&&!operateKey.equals("selepublishquery")){
            String billstatus = bidevaluation.getString("billstatus");
            if (!billstatus.equals("D")&&!billstatus.equals("A")){
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("非澄清的数据不能操作！","MultipleChoiceQuestionClarifyList_9", "scm-bid-formplugin", new Object[]{}));
                return;
            }
        }
        if("modifyendtiem".equals(operateKey)){//调整清截至时间
            // The operation is always cancelled, because the work is done by the form opened below
            // rather than by the operation itself.
            args.setCancel(true);
            String billstatus = multQuery.getString("billstatus");
            // The condition lets only billstatus "A" through; every other value, including "U",
            // shows the tip.
            if(!"A".equals(billstatus)||"U".equals(billstatus)){ //单据不是审核状态
                this.getView().showTipNotification(ResManager.loadKDString("处于审核状态才能调整截止时间！","MultipleChoiceQuestionClarifyList_7", "scm-bid-formplugin", new Object[]{}));
                return;
            }
            //权限判断
            String formId = getMultiquestFromId();
            Long orgId = Long.parseLong(multQuery.getDynamicObject("org").getPkValue().toString());
            // Permission is checked against the org of the selected record and the multi-round
            // form id.
            boolean haspermission = PermissionUtil.checkPermission("QXX0297", orgId, getAppId(), formId);
            if(!haspermission){//没有调整截止时间的权限
                this.getView().showTipNotification(ResManager.loadKDString("该用户没有调整截止时间的权限，请联系管理员！","MultipleChoiceQuestionClarifyList_12", "scm-bid-formplugin", new Object[]{}));
                return;
            }
            BillShowParameter showParameter = new BillShowParameter();
            // formId is reused for the floating edit form, for example "bid_queryendtime"; queryid
            // and appId are the params ModifyEndTime reads.
            formId=getAppId()+"_queryendtime";
            Object queryId = multQuery.getPkValue();//Query ID under multiquestclarify entity
            showParameter.setFormId(formId);
            showParameter.setCustomParam("newData", "newData");
            showParameter.setCustomParam("queryid", queryId.toString());
            showParameter.setCustomParam("begintime", multQuery.getDate("initiationtime"));
            showParameter.setCustomParam("endTime", multQuery.getDate("clarifydeadline"));
            showParameter.setCustomParam("appId",getAppId());//应用模块ID
            showParameter.setStatus(OperationStatus.EDIT);
            // The action id "modifyEndtime" is what closedCallBack matches to refresh the list.
            CloseCallBack closeCallBack=new CloseCallBack(this,"modifyEndtime");
            showParameter.setCloseCallBack(closeCallBack);
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            this.getView().showForm(showParameter);

        }
        if("delete".equals(operateKey)){
            // Unlike the checks above, this one covers all selected rows: delete is blocked if any
            // question clarification points at any of them.
            QFilter filter=new QFilter("multiquestclarifyid","in",currentSelectedRowInfo.getPrimaryKeyValues());
            DynamicObject [] ids=BusinessDataServiceHelper.load(getAppId()+"_questionclarify", "id", new QFilter[]{filter});
            if(ids.length>0){
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("已生成待澄清问题，无法删除！","MultipleChoiceQuestionClarifyList_10", "scm-bid-formplugin", new Object[]{}));
                return;
            }
        }
        if("unaudit".equals(operateKey)){
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(selectedCplAcceId, getMultiquestFromId());
            boolean isletter = dynamicObject.getBoolean("isletter");
            if(isletter){ //如果是整单质疑
                // For whole-document queries, any letter whose queryid is this record blocks
                // unaudit.
                boolean queryid = QueryServiceHelper.exists(getQueryLetter(), new QFilter[]{new QFilter("queryid", "=", selectedCplAcceId)});
                if(queryid){//已生成质疑函
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("已存在关联的质疑函，不允许反审核！","MultipleChoiceQuestionClarifyList_11", "scm-bid-formplugin", new Object[]{}));
                    return;
                }
            }

            String publicstatis = dynamicObject.getString("publicstatis");//公告状态
            // A published state of "S" blocks unaudit whatever the letter check found.
            if("S".equals(publicstatis)){//已经发布
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("处于发布状态，不允许反审核！","MultipleChoiceQuestionClarifyEdit_13", "scm-bid-formplugin", new Object[]{}));
                return;
            }
        }
        if("unsend".equals(operateKey)){//撤销
            FormOperate formOperate = (FormOperate) args.getSource();
            RefObject<String> afterConfirm=new RefObject();
            // The first call has no "unsend" variable, so it is cancelled and the confirm dialog
            // is shown; confirmCallBack re-invokes with the variable set, and that second pass
            // skips this block and runs.
            if(!formOperate.getOption().tryGetVariableValue("unsend", afterConfirm)){
                args.setCancel(true);
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(selectedCplAcceId, getMultiquestFromId());
                String billstatus = dynamicObject.getString("billstatus");
                // Records with status "INVALIDXX" or "INVALID" get a tip and no dialog.
                if(StringUtils.equals("INVALIDXX",billstatus)||StringUtils.equals("INVALID",billstatus)){
                    this.getView().showTipNotification(ResManager.loadKDString("该记录处于作废或流标状态，不能进行撤销作废！","MultipleChoiceQuestionClarifyEdit_13", "scm-bid-formplugin", new Object[]{}));
                    return;
                }
                ConfirmCallBackListener confirmCallBacks=new ConfirmCallBackListener("unsend",this);
                this.getView().showConfirm(ResManager.loadKDString("撤销后供应商将无法做出澄清，请确认是否撤销?","MultipleChoiceQuestionClarifyList_5", "scm-bid-formplugin", new Object[]{}), MessageBoxOptions.YesNo,confirmCallBacks);
            }

        }
        if("send".equals(operateKey)) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(selectedCplAcceId, getMultiquestFromId());
            Date clarifydeadline = dynamicObject.getDate("clarifydeadline");
            if(clarifydeadline!=null){
                Date nowDate = new Date();
                int compareTo = nowDate.compareTo(clarifydeadline);
                // Here a deadline equal to the current time is already rejected, since the check
                // uses >= 0.
                if (compareTo>=0){
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("“澄清截止时间”必须晚于服务器当前时间。","MultiQuestionClarifyOP_2", "scm-bid-opplugin", new Object[]{}));
                    return;
                }
            }
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent args) {
        super.confirmCallBack(args);
        String callBackId = args.getCallBackId();
        // Only a Yes answer re-runs the operation, with the variable that lets it past the guard
        // in beforeDoOperation.
        if ("unsend".equals(callBackId) && args.getResult() == MessageBoxResult.Yes) {
            OperateOption operateOption=OperateOption.create();
            operateOption.setVariableValue("unsend", "true");
            this.getView().invokeOperation("unsend",operateOption);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if(StringUtils.equals("modifyEndtime",actionId)){
            Object returnData = closedCallBackEvent.getReturnData();
            // Return data is set only by the "sure" path of the deadline form, so closing that
            // form any other way brings no refresh or success message.
            if (returnData != null) {
                this.getView().invokeOperation("refresh");
                this.getView().showSuccessNotification(ResManager.loadKDString("调整截止时间成功！","MultipleChoiceQuestionClarifyList_8", "scm-bid-formplugin", new Object[]{}));
            }

        }
        super.closedCallBack(closedCallBackEvent);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        if(StringUtils.equals("waitpromble",args.getHyperLinkClickEvent().getFieldName())){
            args.setCancel(true);
            BillList source = (BillList)args.getHyperLinkClickEvent().getSource();
            // Uses the row that was clicked, taken from the list control that raised the event.
            Object selectedCplAcceId = source.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            DynamicObject multQuery = BusinessDataServiceHelper.loadSingle(selectedCplAcceId, getMultiquestFromId());
            DynamicObject bidProject = multQuery.getDynamicObject("bidproject");
            Long bidevaluationid = multQuery.getLong("bidevaluationid");
            DynamicObject bidevaluation = BusinessDataServiceHelper.loadSingle(bidevaluationid, String.format("%s%s", getAppId(), "_bidevaluation"));
            ListShowParameter listShowParameter = new ListShowParameter();
            // A voided record opens the question list with the "viewhistory" param.
            if(BillStatusEnum.INVALIDXX.getVal().equals(multQuery.getString("billstatus"))){ //作废单据超链进入问题单据页面
                listShowParameter.setCustomParam("viewhistory","viewhistory");
            }
            String formId=getAppId()+"_questionclarify";
            listShowParameter.setMultiSelect(false);
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            listShowParameter.setBillFormId(formId);
            listShowParameter.setCustomParam("multQuery", selectedCplAcceId);
            listShowParameter.setCustomParam("bidProjectId", bidProject.getPkValue());
            listShowParameter.setCustomParam("bidEvalId", bidevaluationid);
            // The open type comes from the linked evaluation's evaltype, so an evaluation must
            // load for this record.
            listShowParameter.setCustomParam("openType", bidevaluation.getString("evaltype"));
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(listShowParameter);
        }
    }

    /**
     * 列表数据获取
     * @param args the arguments
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The provider gets the app id so its queries use the same entity prefix as this list.
        QueryProbleProvider queryTotalProvider = new QueryProbleProvider();
        queryTotalProvider.setAppId(this.getAppId());
        args.setListDataProvider(queryTotalProvider);
    }

    /**
     * @return 应用模块ID
     */
    public String getAppId() {return "bid";}

    public String getMultiquestFromId() {
        // For app id "bid" this gives "bid_multiquestclarify".
        return getAppId()+"_multiquestclarify";
    }
    /** 质疑函实体*/
    public String getQueryLetter(){
        // "bid" gives bid_query_letters and any other app id gives rebm_query_letters_inh.
        if (getAppId().equals("bid")){
            return "bid_query_letters";
        } else {
            return "rebm_query_letters_inh";
        }
    }
}
