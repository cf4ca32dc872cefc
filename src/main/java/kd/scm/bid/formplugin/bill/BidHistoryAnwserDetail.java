/*
 * Shows the history of answers given to one bidder's question in a bid project, and lets the user
 * open each answer's file. Before binding, the opener's custom parameters name the project, the
 * bidder and the question text. The matching answer entries of the project's answer-question bills
 * are copied into the anwserhistorydetail entry, and each row keeps the ids of its source entry
 * and bill. registerListener hooks the grid's cell clicks. A click in the answerfile column uses
 * the stored ids to open the answer file form as a modal view.
 */
package kd.scm.bid.formplugin.bill;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.bill.IBidAnswerQuestionRecoService;
import kd.scm.bid.business.bill.serviceImpl.BidAnswerQuestionRecoServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;

/**
 * 历史答疑明细插件
 */
public class BidHistoryAnwserDetail extends AbstractFormPlugin implements CellClickListener {
    /**
     * Used only by cellClick to look up the file record that belongs to an answer entry id.
     */
    protected IBidAnswerQuestionRecoService service = new BidAnswerQuestionRecoServiceImpl();

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The opener supplies all three parameters; proposedunit and questiondescribe together
        // pick out the question whose answers are listed.
        Object id = this.getView().getFormShowParameter().getCustomParam("bidProject");
        Object proposedUnit = this.getView().getFormShowParameter().getCustomParam("proposedunit");
        Object questionDescribe = this.getView().getFormShowParameter().getCustomParam("questiondescribe");
        // 获取视图的数据模型
        IDataModel model = this.getView().getModel();
        /**
         * 通过项目ID，获得答疑记录，排除状态为X的单据
         */
        DynamicObject[] answerQuestionRecos = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("answerquestion_reco", this.getClass()),
                "id,answerquestiontime,answerpeopleld,"
                        + "bid_answerquestions_list,bid_answerquestions_list.isfromten,bid_answerquestions_list.proposedunit,"
                        + "bid_answerquestions_list.questiondescribe,bid_answerquestions_list.questionanswer,"
                        + "bid_answerquestions_list.answerfile,bid_answerquestions_list.answerfile_new",
                new QFilter[] {new QFilter("bidproject", "=", id), new QFilter("billstatus", "!=", "X"),
                        new QFilter("bid_answerquestions_list.questionanswer", "!=", "")},
                "answerquestiontime desc");
        // The query returns bills of the project whose status is not X and that have an entry with
        // a non-empty answer, ordered by answer time newest first. Rows are therefore appended
        // newest first.
        if (answerQuestionRecos != null && answerQuestionRecos.length > 0) {
            for (int i = 0; i < answerQuestionRecos.length; i++) {
                // A bill may hold several question entries, and each entry is tested on its own.
                if (answerQuestionRecos[i].getDynamicObjectCollection("bid_answerquestions_list") != null
                        && answerQuestionRecos[i].getDynamicObjectCollection("bid_answerquestions_list").size() > 0) {
                    for (int j = 0; j < answerQuestionRecos[i].getDynamicObjectCollection("bid_answerquestions_list")
                            .size(); j++) {
                        // The bidder is compared by its primary key as a string; an entry with no
                        // bidder counts as the empty string.
                        String unit = answerQuestionRecos[i].getDynamicObjectCollection("bid_answerquestions_list").get(j).getDynamicObject("proposedunit") == null
                                ? "" : answerQuestionRecos[i].getDynamicObjectCollection("bid_answerquestions_list").get(j).getDynamicObject("proposedunit").getPkValue().toString();
                        String describe = answerQuestionRecos[i].getDynamicObjectCollection("bid_answerquestions_list").get(j).getString("questiondescribe");
                        // The test below keeps only entries with a non-empty answer. The entry's
                        // bidder id followed by its question text must equal the two parameters
                        // joined the same way; with proposedunit 123 and text abc, both sides read
                        // 123abc.
                        String anwser = answerQuestionRecos[i].getDynamicObjectCollection("bid_answerquestions_list").get(j).getString("questionanswer");
                        /**
                         *  投标人和问题描述都要和该条记录一样
                         */
                        if (anwser != null && !"".equals(anwser) && (proposedUnit + questionDescribe.toString()).equals(unit + describe)) {
                            // Each match appends a new row to the form's own entry collection, so
                            // the grid gets one row per matching answer.
                            DynamicObjectCollection anwserhistorydetail = model.getDataEntity(true)
                                    .getDynamicObjectCollection("anwserhistorydetail");
                            DynamicObject newRow = anwserhistorydetail.addNew();
                            newRow.set("anwserdate", answerQuestionRecos[i].getDate("answerquestiontime"));
                            // creator receives the answering person's name as plain text, not a
                            // reference.
                            newRow.set("creator", answerQuestionRecos[i].getDynamicObject("answerpeopleld").getString("name"));
                            newRow.set("anwserquestion", answerQuestionRecos[i].getDynamicObjectCollection("bid_answerquestions_list").get(j).getString("questionanswer"));
                            newRow.set("answerfile",answerQuestionRecos[i].getDynamicObjectCollection("bid_answerquestions_list").get(j).get("answerfile"));
                            // recoid and parentid are kept as strings. cellClick parses recoid
                            // back to a long to find the file record, and passes parentid on as
                            // the bill id.
                            newRow.set("recoid",answerQuestionRecos[i].getDynamicObjectCollection("bid_answerquestions_list").get(j).getPkValue().toString());//答疑记录id
                            newRow.set("parentid",answerQuestionRecos[i].getPkValue().toString());//答疑单id
                            newRow.set("isfromten",answerQuestionRecos[i].getDynamicObjectCollection("bid_answerquestions_list").get(j).get("isfromten"));//数据来源
                            // The multi-file attachment field is copied by adding one row per
                            // source attachment with the same fbasedataid. The history row then
                            // points at the same stored files.
                            DynamicObjectCollection answerfile_new = answerQuestionRecos[i].getDynamicObjectCollection("bid_answerquestions_list").get(j).getDynamicObjectCollection("answerfile_new");
                            DynamicObjectCollection answerfile_new_history = newRow.getDynamicObjectCollection("answerfile_new");
                            answerfile_new.forEach(attachment -> answerfile_new_history.addNew().set("fbasedataid",attachment.get("fbasedataid")));//附件
                        }
                    }
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // Without this listener cellClick would never be called for the history grid.
        EntryGrid entryGrid = this.getView().getControl("anwserhistorydetail");
        // 为分录添加点击事件
        entryGrid.addCellClickListener(this);
    }

    @Override
    public void cellClick(CellClickEvent event) {
        // Only the answerfile column is handled; clicks on other columns do nothing.
        if ("answerfile".equals(event.getFieldKey())) {
            Map<String, Object> map = new HashMap<>();
            String formId = FormTypeConstants.getFormConstant("answer_file", this.getClass());
            map.put("formId", formId);
            DynamicObject entryRowEntity1 = null;
            String pkId = null;
            // 获取当前点击行索引
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("anwserhistorydetail");
            DynamicObjectCollection anwserColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("anwserhistorydetail");
            if (anwserColl != null && anwserColl.size() > 0) {
                // 获取当前点击行数据
                entryRowEntity1 = anwserColl.get(entryCurrentRowIndex);
                // The file record is found by the answer entry id. When none exists, pkId is never
                // put into the map and the form opens without a record key.
                DynamicObject file = service.getFileByAnswerId(Long.parseLong(entryRowEntity1.getString("recoid")), "answerfile", "id,status,answerid");
                if (file != null) {
                    pkId = file.getString("id");
                    map.put("pkId", pkId);
                }
                // The file form opens in view status. The custom parameters tell it the field type
                // and the ids of the answer entry and its bill.
                OperationStatus status = OperationStatus.VIEW;
                FormShowParameter para = FormShowParameter.createFormShowParameter(map);
                para.setCustomParam("type", "answerfile");
                para.setCustomParam("clickFieldName", "answerfile");
                para.setCustomParam("answerId", entryRowEntity1.getString("recoid"));
                para.setCustomParam("billId", entryRowEntity1.getString("parentid"));
                OpenStyle openStyle = para.getOpenStyle();
                openStyle.setShowType(ShowType.Modal);
                para.setStatus(status);
                para.setCustomParam("isEnableFile", !entryRowEntity1.getBoolean("isfromten") || !"questionfile".equals(event.getFieldKey()));
                // The close callback's action id is the same form id that is opened.
                CloseCallBack callBack = new CloseCallBack(this, FormTypeConstants.getFormConstant("answer_file", this.getClass()));
                para.setCloseCallBack(callBack);
                this.getView().showForm(para);
            }
        }
    }
    /**
     * Double clicks need no handling; the empty body only fulfils CellClickListener.
     */
    @Override
    public void cellDoubleClick(CellClickEvent event) {
    }

}
