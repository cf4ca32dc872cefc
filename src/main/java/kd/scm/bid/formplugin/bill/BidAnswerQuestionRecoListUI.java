/*
 * Drives the list of answer-question records for one bid project. The bid project id comes from
 * the "bidProjectId" custom param on the list's own show parameter, and several handlers read it.
 * The edit toolbar item and the "newanswer" operation are guarded by checks that show a tip and
 * cancel the event when they fail. After "newanswer" runs, a new record form opens in a main tab.
 * After a successful audit, answer messages may be sent for the selected rows. Binding the list
 * shows or hides the unaudit button according to a system parameter.
 */
package kd.scm.bid.formplugin.bill;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.bill.serviceImpl.BidAnswerQuestionRecoServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.formplugin.bill.helper.OrgUnitHelper;
import kd.scm.bid.formplugin.bill.helper.SystemParamHelper;
import kd.scm.bid.formplugin.bill.util.SendMessageUtil;

public class BidAnswerQuestionRecoListUI extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        // Passing null removes the main-organization filter, so the list is not narrowed to the
        // default main org.
        e.setMainOrgQFilter(null);
    }

    /**
     * Takes the app id from the entity type of the "billlistap" list control; handleAfterAudit
     * passes it on when sending messages.
     */
    public String getAppId() {
        BillList view = (BillList) this.getView().getControl("billlistap");
        return ((BillEntityType) view.getEntityType()).getAppId();
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        ListSelectedRowCollection listSelectedRowCollection = ((IListView) this.getView()).getSelectedRows();
        // Only the "bar_edit" item is checked here; any other item key passes through untouched.
        if ("bar_edit".equals(evt.getItemKey())) {
            // A null or empty selection cancels the click with a tip, so the code below can read
            // the first row.
            if (listSelectedRowCollection == null || listSelectedRowCollection.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                        "BidAnswerQuestionRecoListUI_0", "scm-bid-formplugin"));
                evt.setCancel(true);
                return;
            }
            // Two or more selected rows are rejected, so from here on exactly one row is selected.
            if (listSelectedRowCollection != null && listSelectedRowCollection.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("不允许对多条记录进行编辑。",
                        "BidAnswerQuestionRecoListUI_1", "scm-bid-formplugin"));
                evt.setCancel(true);
                return;
            }
            Object id = listSelectedRowCollection.get(0).getPrimaryKeyValue();
            // Loads the full record by primary key so the status test uses the stored billstatus,
            // not list columns.
            DynamicObject reco = BusinessDataServiceHelper.loadSingle(id,
                    FormTypeConstants.getFormConstant("answerquestion_reco", this.getClass()));
            String billstatus = (String) reco.get("billstatus");
            // Only the SAVE status may be edited; any other value, including a missing one,
            // cancels the click.
            if (!BillStatusEnum.SAVE.getVal().equals(billstatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("只能编制暂存状态的数据。",
                        "BidAnswerQuestionRecoListUI_2", "scm-bid-formplugin"));
                evt.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only "newanswer" is guarded; other operations run unchecked by this method.
        if (operateKey.equals("newanswer")) {
            Object pkValue = this.getView().getFormShowParameter().getCustomParam("bidProjectId");
            // Filters by the project id taken from the list's custom param; the exists query below
            // reuses this filter.
            QFilter bidQFilter = new QFilter("bidproject.id", "=", pkValue);
            // Loads the project's answerquestion bill with just id and billstatus, and checks its
            // status before allowing a new answer record.
            DynamicObject bidAnswer = BusinessDataServiceHelper.loadSingle(
                    FormTypeConstants.getFormConstant("answerquestion", this.getClass()), "id,billstatus",
                    new QFilter[]{bidQFilter});
            String billstatus = bidAnswer.getString("billstatus");
            // A COMPLETE or INVALID parent bill blocks new answer records, each case with its own
            // tip.
            if (BillStatusEnum.COMPLETE.getVal().equals(billstatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("不能对已完成的记录进行答疑新增。",
                        "BidAnswerQuestionRecoListUI_3", "scm-bid-formplugin"));
                args.setCancel(true);
                return;
            }
            if (BillStatusEnum.INVALID.getVal().equals(billstatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("不能对已作废的记录进行答疑新增。",
                        "BidAnswerQuestionRecoListUI_4", "scm-bid-formplugin"));
                args.setCancel(true);
                return;
            }
            // Blocks a new record while this project already has a bid_answerquestion_reco row
            // whose billstatus is "A", so a second one cannot be started next to it.
            QFilter qFilter = new QFilter("billstatus", "=", "A");
            boolean exists = QueryServiceHelper.exists("bid_answerquestion_reco", new QFilter[]{qFilter, bidQFilter});
            if (exists) {
                this.getView().showTipNotification(ResManager.loadKDString("存在暂存状态的单据不允许新增。",
                        "BidAnswerQuestionRecoListUI_5", "scm-bid-formplugin"));
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 系统参数 enable 开启时隐藏反审核按钮
        BillList billList = (BillList) this.getView().getControl("billlistap");
        // Reads the boolean "enable" parameter of this list's app at the root org: true hides
        // "tblunaudit", false shows it again. The button's visibility therefore follows the
        // parameter each time data is bound.
        if (SystemParamHelper.getSystemParameter(((BillEntityType) billList.getEntityType()).getAppId(), OrgUnitHelper.ROOT_ORG_ID, "enable")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"tblunaudit"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"tblunaudit"});
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
        String operateKey = formOperate.getOperateKey();
        OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
        // Post-audit handling runs only when the audit result reports success.
        if ("audit".equals(operateKey) && opResult.isSuccess()) {
            handleAfterAudit();
        }
        if (StringUtils.equals(operateKey, "newanswer")) {
            // The form id is passed through a map to createFormShowParameter, so the new form is
            // the answerquestion_reco bill.
            Map<String, Object> recoEditMap = new HashMap<>();
            recoEditMap.put("formId",
                    FormTypeConstants.getFormConstant("answerquestion_reco", this.getClass()));
            FormShowParameter recoEditPara = FormShowParameter.createFormShowParameter(recoEditMap);
            // ADDNEW opens an empty record; the project id is handed over under the key
            // "bidproject", not "bidProjectId".
            recoEditPara.setStatus(OperationStatus.ADDNEW);
            Object bidProjectId = this.getView().getFormShowParameter().getCustomParam("bidProjectId");
            recoEditPara.setCustomParam("bidproject", bidProjectId);
            // 主页签打开
            OpenStyle openStyle = recoEditPara.getOpenStyle();
            openStyle.setShowType(ShowType.MainNewTabPage);
            // The close callback points at this plugin with action key "newanswer", so the new
            // form's closing comes back here under that key.
            CloseCallBack closeCallBack = new CloseCallBack(this, "newanswer");
            recoEditPara.setCloseCallBack(closeCallBack);
            this.getView().showForm(recoEditPara);
        }
    }

    /**
     * 审核后，相关处理
     */
    protected void handleAfterAudit() {
        BillList list = (BillList) this.getControl("billlistap");
        // The selected rows at audit time give the primary keys of the audited records.
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        SendMessageUtil sendMessageUtil = new SendMessageUtil();
        Object[] pks = selectedRows.getPrimaryKeyValues();
        // The custom param is cast to Long, so whoever opens the list must put a Long under
        // "bidProjectId", otherwise a ClassCastException is thrown here.
        Long bidProjectId = (Long) this.getView().getFormShowParameter().getCustomParam("bidProjectId");
        // Messages go out only when the service reports that the audited keys include a question
        // to send.
        if (new BidAnswerQuestionRecoServiceImpl().checkIsContainSendQuestion(pks)) {
            sendMessageUtil.sendAnswerMsg(bidProjectId, getAppId(), pks);
        }
    }
}
