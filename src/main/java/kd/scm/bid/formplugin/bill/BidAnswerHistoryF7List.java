/*
 * Lists question entries from other answer records of the same bid project for the user to pick,
 * leaving out questions the bill open in the parent form already holds. setFilter reads the parent
 * form's bill, builds supplier-plus-description keys for both sides and restricts the list to the
 * entry ids left over. A hyperlink on the question file column opens the attachment form for the
 * clicked entry. A custom data provider replaces the proposer column of each row with the full
 * supplier record.
 */
package kd.scm.bid.formplugin.bill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.bill.IBidAnswerQuestionRecoService;
import kd.scm.bid.business.bill.serviceImpl.BidAnswerQuestionRecoServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;

public class BidAnswerHistoryF7List extends AbstractListPlugin {
    /**
     * Used only on a hyperlink click, to find the question file attached to an entry id.
     */
    protected IBidAnswerQuestionRecoService service = new BidAnswerQuestionRecoServiceImpl();
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView view = (IListView) this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // toString is called straight on the value, so the caller has to pass openFrom as a custom
        // parameter.
        String openFrom = formShowParameter.getCustomParam("openFrom").toString();
        if (StringUtils.equals("F7", openFrom)) {
            view.setVisible(Boolean.FALSE, new String[]{"f7selectedlistap"});
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        //获取所有已经答疑过的问题
        IDataModel parentModel = this.getView().getParentView().getModel();
        // The parent's bill supplies the bid project, its own id to exclude and the entries to
        // compare against.
        DynamicObject parentData = parentModel.getDataEntity(true);
        DynamicObject bidProject = parentData.getDynamicObject("bidproject");
        // These are the current bill's entries; other bills' entries that match them by key are
        // left out of the list.
        DynamicObjectCollection anwserColl = parentData.getDynamicObjectCollection("bid_answerquestions_list");
        //新建集合存 供应商id+问题描述 -> 分录id
        Map<String, Long> mapCompare = new HashMap<String,Long>();
        // Key is the supplier pk text followed by the question description, e.g. "100" + "Price
        // basis?" gives "100Price basis?", and an entry with no supplier uses the description
        // alone; if two entries share a key, the later entry id overwrites the earlier one.
        Map<String, Long> mapRecoll = new HashMap<String,Long>();
        //获取除当前单据其他所有答疑信息
        DynamicObject[] answerQuestionRecos = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("answerquestion_reco", this.getClass()), "id,bid_answerquestions_list,bid_answerquestions_list.proposedunit,bid_answerquestions_list.questiondescribe", new QFilter[]{new QFilter("bidproject", "=", bidProject.getPkValue()), new QFilter("billstatus", "!=", "X"), new QFilter("id", "!=", parentData.getPkValue())});
        //除当前单据其他所有答疑问题的id
        List<Long> answerQuestionRecoIds = new ArrayList<Long>();
        //将除当前单据其他所有存在的答疑中的 供应商id+问题描述 及分录id 存入集合
        for (DynamicObject answerQuestionReco : answerQuestionRecos) {
            DynamicObjectCollection anwserRecoll = answerQuestionReco.getDynamicObjectCollection("bid_answerquestions_list");
            if (anwserRecoll != null  && anwserRecoll.size() > 0) {
                for (int j = 0; j < anwserRecoll.size(); j++) {
                    // A missing proposer becomes an empty string, so questions without a supplier
                    // still get a key.
                    String unit = anwserRecoll.get(j).getDynamicObject("proposedunit")==null ? "" : anwserRecoll.get(j).getDynamicObject("proposedunit").getPkValue().toString();
                    String questionDescribeI = anwserRecoll.get(j).getString("questiondescribe");
                    mapRecoll.put(unit+questionDescribeI, (Long) anwserRecoll.get(j).getPkValue());
                    // mapCompare is rebuilt from the same current entries on every outer pass, so
                    // after the loops it holds the current bill's keys only if some other bill had
                    // at least one entry.
                    if (anwserColl != null && anwserColl.size() > 0) {
                        for (int i = 0; i < anwserColl.size(); i++) {
                            String proposedUnitJ = anwserColl.get(i).getDynamicObject("proposedunit")==null ? "" : anwserColl.get(i).getDynamicObject("proposedunit").getPkValue().toString();
                            String questionDescribeJ = anwserColl.get(i).getString("questiondescribe");
                            DynamicObject proposedTJ = anwserColl.get(i);
                            Long idJ = (Long) proposedTJ.getPkValue();
                            mapCompare.put(proposedUnitJ + questionDescribeJ, idJ);
                        }
                    }
                }
            }
        }
        if(!mapRecoll.isEmpty()){
            // An empty mapCompare means the current bill has no entries (or none were compared),
            // so every collected entry id is kept.
            if(mapCompare.isEmpty()){
                answerQuestionRecoIds.addAll(mapRecoll.values());
            } else {
                for (Map.Entry<String,Long> entry : mapRecoll.entrySet()) {
                    String key = entry.getKey();
                    Long value = entry.getValue();
                    // Only keys the current bill does not hold pass, so a question already in this
                    // bill is not offered again.
                    if(!mapCompare.containsKey(key)){
                        answerQuestionRecoIds.add(value);
                    }
                }
            }
        }
        List<QFilter> filterList = e.getQFilters();
        // The id list holds entry ids from other bills; when no other bill exists the list is
        // empty.
        filterList.add(new QFilter("id", "in", answerQuestionRecoIds));
        super.setFilter(e);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        if (StringUtils.equals("questionfile",args.getHyperLinkClickEvent().getFieldName())) {
            Map<String, Object> map = new HashMap<>();
            map.put("formId", FormTypeConstants.getFormConstant("answer_file", this.getClass()));
            // The bill is found by the entry id of the focused row, and only the entry fields
            // needed below are loaded.
            DynamicObject[] anwserReco = BusinessDataServiceHelper.load("bid_answerquestion_reco", "id,bid_answerquestions_list,bid_answerquestions_list.proposedunit,bid_answerquestions_list.issend,bid_answerquestions_list.questiondescribe,bid_answerquestions_list.questionanswer,bid_answerquestions_list.isfromten", new QFilter[]{new QFilter("bid_answerquestions_list.id", "=", list.getFocusRowPkId())});
            DynamicObjectCollection anwserColl = anwserReco[0].getDynamicObjectCollection("bid_answerquestions_list");
            DynamicObject entryRowEntity = null;
            if (anwserColl != null) {
                // When the collection exists but is empty, a blank entry of the same type is used
                // so the custom parameters below are still set.
                entryRowEntity = new DynamicObject( anwserColl.getDynamicObjectType());
                if (anwserColl.size() > 0) {
                    entryRowEntity = anwserColl.get(0);
                }
            }
            // With no entry collection at all, answer id 0 is passed to the lookup.
            DynamicObject file = service.getFileByAnswerId(entryRowEntity != null ? ((Long) entryRowEntity.getPkValue()).longValue() : 0L, "questionfile", "id,status,answerid");
            // When no file is found, pkId is left out and the form opens without a record to load.
            if (file != null) {
                String pkId = file.getString("id");
                map.put("pkId", pkId);
            }
            OperationStatus status = OperationStatus.VIEW;
            FormShowParameter para = FormShowParameter.createFormShowParameter(map);
            para.setCustomParam("type", "questionfile");
            para.setCustomParam("clickFieldName", "questionfile");
            if(entryRowEntity!=null){
                para.setCustomParam("answerId", entryRowEntity.getPkValue());
                // In this branch the field name is always questionfile, so the flag comes down to
                // not isfromten: entries marked isfromten open with the file disabled.
                para.setCustomParam("isEnableFile", (!entryRowEntity.getBoolean("isfromten") || !"questionfile".equals(args.getHyperLinkClickEvent().getFieldName())));
            }
            para.setCustomParam("billId", list.getFocusRowPkId());
            OpenStyle openStyle = para.getOpenStyle();
            openStyle.setShowType(ShowType.Modal);
            para.setStatus(status);
            // The attachment form id serves as the callback action id when the modal closes.
            CloseCallBack callBack = new CloseCallBack(this,FormTypeConstants.getFormConstant("answer_file", this.getClass()));
            para.setCloseCallBack(callBack);
            this.getView().showForm(para);
            // Cancelling keeps the list's default hyperlink action from running after the modal
            // form is shown.
            args.setCancel(true);
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
            // Swapping the provider here makes every page of list data go through
            // MyListDataProvider.getData.
            args.setListDataProvider(new MyListDataProvider());
    }

    static class MyListDataProvider extends ListDataProvider{

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // The base provider fetches the page; the proposer column holds only an id at this
            // point.
            DynamicObjectCollection rows = super.getData(start, limit);
            EntityType type =  getEntityType();
            String name = type.getName();
            if(rows.isEmpty()){
                return rows;
            }
            // Entities whose name contains "bid" always load the proposer as bd_supplier; others
            // take the base data type declared on their proposedunit property.
            if(name.contains("bid")){
                for (DynamicObject row : rows) {
                    // Column index 2 is read as a Long id, and null or 0 rows keep their proposer
                    // unchanged.
                    if( row.get(2) != null && ((Long) row.get(2)).longValue() != 0L ){
                        DynamicObject single = BusinessDataServiceHelper.loadSingle(row.get(2), "bd_supplier");
                        row.set("proposedunit",single);
                    }
                }
            } else {
                for (DynamicObject row : rows) {
                    if( row.get(2) != null && ((Long) row.get(2)).longValue() != 0L ){
                        // Each nonzero row costs one loadSingle call, so a page of N such rows
                        // makes N separate loads.
                        DynamicObject single = BusinessDataServiceHelper.loadSingle(row.get(2), ((BasedataProp) row.getDynamicObjectType().getProperty("proposedunit")).getComplexType());
                        row.set("proposedunit",single);
                    }
                }
            }
            return rows;
        }
    }
}
