/*
 * Drives the edit page of an answer-reply bill, whose entry "bid_answerquestions_list" holds
 * questions, proposing units, answers and attachment links for one bid project. A new bill is
 * filled from the "bidproject" custom parameter in beforeBindData, and its reply number is derived
 * from the bills already stored. The row flags "issend", "proposedunit" and "isopen" are kept
 * consistent in several places: binding, field changes, unsubmit and the re-answer callback. Cell
 * clicks open modal attachment or history forms, and their close callbacks write back attachment
 * counts or append re-answered rows with copied files. A successful audit writes answers back to
 * published supplier questions and may send an answer message.
 */
package kd.scm.bid.formplugin.bill;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.bill.IBidAnswerQuestionRecoService;
import kd.scm.bid.business.bill.serviceImpl.BidAnswerQuestionRecoServiceImpl;
import kd.scm.bid.business.helper.BidFileHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.AnswerQuesOpenRange;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.formplugin.bill.helper.OrgUnitHelper;
import kd.scm.bid.formplugin.bill.helper.SystemParamHelper;
import kd.scm.bid.formplugin.bill.util.SendMessageUtil;

/**
 * 答疑回复单的单据编辑插件
 */
public class BidAnswerQuestionRecoEditUI extends AbstractBillPlugIn implements BeforeF7SelectListener, UploadListener, CellClickListener {
    /**
     * Used to look up the attachment record of an entry row by its id and type, and to ask whether
     * the bill contains published questions. A new instance is created for each plug-in instance.
     */
    protected IBidAnswerQuestionRecoService service = new BidAnswerQuestionRecoServiceImpl();
    /**
     * Serves both as the list form id for the bid app and as the close-callback action id of every
     * re-answer selection. closedCallBack matches on this id even when the list
     * "rebm_anwserf7_inh" was the form actually opened.
     */
    private static final String BID_ANSWERQUES_HISTORY_F7 = "bid_anwserf7";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The cast assumes the operation source is a FormOperate. Every branch below compares
        // against this key.
        final String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        // 重新答疑
        if (operateKey.equals("reanwser")) {
            ListShowParameter showParameter = null;
            DynamicObject bidProject = getModel().getDataEntity(true).getDynamicObject("bidproject");
            // The list form is chosen by whether the "answerquestion" constant for this plug-in
            // class resolves to "bid_answerquestion". Both branches open the list with
            // multi-select on, so several earlier questions can be re-answered at once.
            if ("bid_answerquestion".equals(FormTypeConstants.getFormConstant("answerquestion", this.getClass()))) {
                showParameter = ShowFormHelper.createShowListForm(BID_ANSWERQUES_HISTORY_F7, true);
            } else {
                String rebmAnswerF7Inh = "rebm_anwserf7_inh";
                showParameter = ShowFormHelper.createShowListForm(rebmAnswerF7Inh, true);
            }
            // The bill must already carry a bid project here. The project pk, this bill's pk and
            // openFrom "F7" go to the list so it can restrict which earlier questions it offers.
            showParameter.setCustomParam("bidProject", bidProject.getPkValue());
            showParameter.setCustomParam("anwser", getModel().getDataEntity(true).getPkValue()); // 答疑回复记录单id
            showParameter.setCustomParam("openFrom", "F7");
            // The rows the user selects come back through closedCallBack under this action id,
            // where they are turned into new entry rows.
            CloseCallBack closeCallBack = new CloseCallBack(this, BID_ANSWERQUES_HISTORY_F7);
            showParameter.setCloseCallBack(closeCallBack);
            // 打开列表界面
            this.getView().showForm(showParameter);
        }

        // Before save, submit or audit, the "historyanwser" link text of each row is rewritten so
        // that the stored bill carries it. Rows with a non-empty answer get the localized "查看"
        // text, other rows are cleared, and re-answered rows get the text in any case.
        if (operateKey.equals("save") || operateKey.equals("submit") || operateKey.equals("audit")) {
            DynamicObjectCollection anwserColl = getModel().getDataEntity(true).getDynamicObjectCollection(
                "bid_answerquestions_list");// 回复分录
            if (anwserColl != null && anwserColl.size() > 0) {
                for (int i = 0; i < anwserColl.size(); i++) {
                    if (anwserColl.get(i).getString("questionanswer") != null
                        && anwserColl.get(i).getString("questionanswer").length() > 0) { // 历史回复信息回复为空，则答疑为空
                        getModel().setValue("historyanwser",
                            ResManager.loadKDString("查看", "BidAnswerQuestionRecoEditUI_0", "scm-bid-formplugin"), i);
                    } else {
                        getModel().setValue("historyanwser", "", i);
                    }
                    // This check runs after the clear in the else branch, so it overrides it.
                    // Example: a row with questionanswer "" and isreanwser true is first set to
                    // "", then to "查看".
                    if (anwserColl.get(i).getBoolean("isreanwser")) {
                        getModel().setValue("historyanwser",
                            ResManager.loadKDString("查看", "BidAnswerQuestionRecoEditUI_0", "scm-bid-formplugin"), i);
                    }
                }
            }
        }

        // 判断保存时是否有暂存的答疑单，保存时，最多只能存在一条答疑单
        if (operateKey.equals("save") && this.checkHaveSavedAnswer()) {
            // Reached only on save, when another bill of the same project is in status "A".
            // checkHaveSavedAnswer excludes this bill's own id, so saving the current draft again
            // is not blocked.
            this.getView().showTipNotification(ResManager.loadKDString("已存在暂存的答疑单,无法再保存新的答疑单。", "BidAnswerQuestionRecoEditUI_1", "scm-bid-formplugin"));
            // Cancelling stops the platform operation. The return skips the remaining checks for
            // this operation.
            args.setCancel(true);
            return;
        }

        // 新增之前先验证数据是否符合新增条件
        if (operateKey.equals("newanswer")) {
            // Loads the project's answer-question bill (the first match for the project filter)
            // and reads only its status. The code expects such a bill to exist for the project.
            DynamicObject bidProject = this.getModel().getDataEntity().getDynamicObject("bidproject");
            QFilter bidQFilter = new QFilter("bidproject.id", "=", bidProject.getPkValue());
            // A status other than complete or invalid lets the new-answer operation run.
            // afterDoOperation then opens the new reply page.
            DynamicObject bidAnswer = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("answerquestion", this.getClass()), "id,billstatus", new QFilter[] {bidQFilter});
            String billstatus = bidAnswer.getString("billstatus");
            if (BillStatusEnum.COMPLETE.getVal().equals(billstatus)) {  // 已完成
                this.getView().showTipNotification(ResManager.loadKDString("不能对已完成的记录进行答疑新增。", "BidAnswerQuestionRecoEditUI_2", "scm-bid-formplugin"));
                args.setCancel(true);
                return;
            } else if (BillStatusEnum.INVALID.getVal().equals(billstatus)) { // 已作废
                this.getView().showTipNotification(ResManager.loadKDString("不能对已作废的记录进行新增。", "BidAnswerQuestionRecoEditUI_3", "scm-bid-formplugin"));
                args.setCancel(true);
                return;
            }
        }

        // Blocks deleting a row that came from a supplier's online question while the bill is in
        // status "A". In any other status the row may be deleted.
        if ("deletequestion".equals(operateKey)) {// 删除答疑
            DynamicObject answerQuestion = getModel().getDataEntity(true);
            EntryGrid answerQuestionsList = this.getControl("bid_answerquestions_list");
            IEntryOperate answerQuestionsOpetate = (IEntryOperate) answerQuestionsList.getModel();
            // With no selection the check is skipped and the operation proceeds. Only the first
            // selected row is examined: if rows 2 and 5 are selected, row 5 is never checked.
            int[] selectRows = answerQuestionsList.getSelectRows();
            if (selectRows.length > 0) {
                DynamicObject answerQuestionEntry = answerQuestionsOpetate.getEntryRowEntity("bid_answerquestions_list", selectRows[0]);
                String billStatus = answerQuestion.getString("billstatus");
                if ("A".equals(billStatus) && answerQuestionEntry.getBoolean("isfromten")) {// 供应商问题
                    this.getView().showTipNotification(ResManager.loadKDString("存在供应商在线答疑信息，不允许删行。", "BidAnswerQuestionRecoEditUI_4", "scm-bid-formplugin"));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * 在数据绑定前执行(界面)
     *
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // Checks the database by entity name and pk, so a bill that has not been saved yet is
        // treated as new and gets its initial data.
        String dataEntityType = getModel().getDataEntity(true).getDataEntityType().getName();
        Object pkValue = this.getModel().getDataEntity(true).getPkValue();
        boolean isExists = QueryServiceHelper.exists(dataEntityType, pkValue);
        if (!isExists) {
            // 单据不存在则初始化数据
            FormShowParameter para = this.getView().getFormShowParameter();

            // The opener must pass "bidproject"; the "newanswer" branch of afterDoOperation does
            // so. The value is parsed as a long from its string form.
            Object bidprojectId = para.getCustomParam("bidproject");
            String formConstant = FormTypeConstants.getFormConstant("project", this.getClass());
            DynamicObject project = BusinessDataServiceHelper
                    .loadSingle(Long.parseLong(bidprojectId.toString()), formConstant);
            // The project is set before initData because initData reads "bidproject" back from the
            // model to build the theme and number.
            getModel().setValue("bidproject", project);
            initData();// 初始化数据
        }

        // Existing bills that have no answer person get the current user. New bills already
        // receive one in initData.
        Object answerpeopleld = this.getModel().getValue("answerpeopleld");
        if (answerpeopleld == null) {
            RequestContext requestContext = RequestContext.get();
            Long curUserId = Long.valueOf(requestContext.getUserId());
            getModel().setValue("answerpeopleld", curUserId);
        }

        // 系统参数未启用时隐藏发布和公示字段
        String appId = this.getModel().getDataEntityType().getAppId();
        // The "enable" parameter is read at the root org. When it is off, the publish and
        // open-range fields are hidden for the whole form.
        boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");
        if (!enable) {
            this.getView().setVisible(false, new String[] {"issend"});
            this.getView().setVisible(false, new String[] {"isopen"});
        }

        // Assumes billstatus is never null. Status "A" below is the only status in which published
        // rows may have "isopen" enabled.
        String billstatus = this.getModel().getValue("billstatus").toString();//答疑单状态
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection answerRecordData = dataEntity.getDynamicObjectCollection("bid_answerquestions_list");
        if (answerRecordData != null) {
            // For each row: when published, "isopen" becomes required and, in status "A", editable
            // only if a proposing unit is set. Unpublished rows always have "isopen" locked.
            // Published rows in other statuses keep their current enablement.
            for (int i = 0; i < answerRecordData.size(); i++) {
                boolean value = answerRecordData.get(i).getBoolean("issend");
                //是否公示  设置成必填项
                if (value) {
                    // The required flag is set on the field control through a call that takes no
                    // row index, unlike the row-indexed setEnable calls.
                    FieldEdit isOpenField = this.getView().getControl("isopen");
                    isOpenField.setMustInput(true);
                    if (StringUtils.equals("A", billstatus)) {
                        if (answerRecordData.get(i).getDynamicObject("proposedunit") != null) {
                            this.getView().setEnable(true, i, "isopen");
                        } else {
                            this.getView().setEnable(false, i, "isopen");
                        }
                    }
                } else {
                    this.getView().setEnable(false, i, "isopen");
                }
            }
        }
    }

    /**
     * 监听字段值改变事件
     * 根据是否发布和提议单位调整是否公示字段
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change entry is used, so rowindex is the row of that change alone.
        ChangeData[] data = e.getChangeSet();
        String keyname = e.getProperty().getName();
        ChangeData changedata = data[0];
        Object newValue = changedata.getNewValue();

        int rowindex = changedata.getRowIndex();

        // The "isopen" combo is rebuilt with exactly two items, AnswerOpen and AnswerPrivate,
        // captioned by their aliases. This runs on every property change, whatever the field.
        EntryGrid answerRecord = this.getControl("bid_answerquestions_list");
        AnswerQuesOpenRange answerOpen = AnswerQuesOpenRange.AnswerOpen;
        AnswerQuesOpenRange answerPrivate = AnswerQuesOpenRange.AnswerPrivate;
        ComboEdit isOpenCombo = this.getView().getControl("isopen");
        List<ComboItem> comboItems = new ArrayList<ComboItem>();
        ComboItem item1 = new ComboItem();
        item1.setCaption(new LocaleString(answerOpen.getAlias()));
        item1.setValue(answerOpen.getVal());

        ComboItem item2 = new ComboItem();
        item2.setCaption(new LocaleString(answerPrivate.getAlias()));
        item2.setValue(answerPrivate.getVal());

        comboItems.add(item1);
        comboItems.add(item2);
        isOpenCombo.setComboItems(comboItems);

        // Publishing a row sets "isopen" to "1" and makes it required, but makes it editable only
        // when the row has a proposing unit. Unpublishing locks the field, clears it and drops the
        // required flag.
        if (keyname.equals("issend")) {
            if (newValue != null && "true".equalsIgnoreCase(newValue.toString())) {
                if(answerRecord.getModel().getValue("proposedunit", rowindex) != null){
                    this.getView().setEnable(true, rowindex, "isopen");
                }else{
                    this.getView().setEnable(false, rowindex, "isopen");
                }
                // The value is set even when the row stays locked, so a published row without a
                // proposing unit still carries "1".
                this.getModel().setValue("isopen", "1", rowindex);
                FieldEdit isOpenField = this.getView().getControl("isopen");
                isOpenField.setMustInput(true);
            } else {
                this.getView().setEnable(false, rowindex, "isopen");
                this.getModel().setValue("isopen", null, rowindex);
                FieldEdit isOpenField = this.getView().getControl("isopen");
                isOpenField.setMustInput(false);
            }
        } 
        
        // The cast assumes "issend" is non-null on this row. A unit on a published row unlocks
        // "isopen". Otherwise "isopen" is locked and set to 1 if the row is published, or null if
        // it is not. Example: clearing the unit of a published row sets "isopen" to 1 and locks
        // it.
        if (keyname.equals("proposedunit")) {
            if (newValue != null && (Boolean) answerRecord.getModel().getValue("issend", rowindex)) {//如果已经发布 并且 提议单位有值，则可以填写是否公示
                this.getView().setEnable(true, rowindex, "isopen");
            } else {
                if ((Boolean) answerRecord.getModel().getValue("issend", rowindex)) {
                    this.getModel().setValue("isopen", 1, rowindex);
                } else {
                    this.getModel().setValue("isopen", null, rowindex);
                }
                this.getView().setEnable(false, rowindex, "isopen");// 否则不允许修改是否公示
            }
        }
    }

    /**
     * 页面关闭回调
     * 1、打开重新答疑界面，新增了重新答疑的分录信息，插入答疑附件信息
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Dispatches on the action id: "newanswer" from the new-reply page, the answer_file
        // constant from the attachment form, and BID_ANSWERQUES_HISTORY_F7 from the re-answer
        // list.
        String actionId = closedCallBackEvent.getActionId();//回调的具体标识
        String bidCenter = "BidCenter";
        if ("newanswer".equals(actionId)) { // 打开新增答疑界面
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // A non-empty "BidCenter" parameter means the page was opened from the bid management
            // center. Its parent view then gets "markcurrent" set to "bidanswerquestion#" plus 32
            // hex characters, and that change is pushed to the parent with sendFormAction.
            String customParam = (String) formShowParameter.getCustomParam(bidCenter);

            if (StringUtils.isNotEmpty(customParam)) { //如果有招投标管理中心传过来的参数，则表示从招投标管理中心进入的，则修改全局变量值
                IFormView parentView = this.getView().getParentView();

                String opKey = "bidanswerquestion";

                // The random suffix makes every write a distinct value.
                String uuid = UUID.randomUUID().toString().replaceAll("-", "");
                parentView.getModel().setValue("markcurrent", opKey + "#" + uuid);

                this.getView().sendFormAction(parentView);
            }
        }

        // 打开答疑附件选择界面回调
        if (FormTypeConstants.getFormConstant("answer_file", this.getClass()).equals(actionId) && closedCallBackEvent.getReturnData() != null) {
            // The attachment form returns a map with clickFieldName, clickRow, size and answerId.
            // Each key may be missing, and each is read only when present.
            Map<String, Object> map = (Map<String, Object>) closedCallBackEvent.getReturnData();
            String clickFieldName = null;
            if (null != map.get("clickFieldName")) {
                clickFieldName = (String) map.get("clickFieldName");
            }
            Integer clickRow = null;
            if (null != map.get("clickRow")) {
                clickRow = (Integer) map.get("clickRow");
            }
            Integer size = null;
            if (null != map.get("size")) {
                size = (Integer) map.get("size");
            }
            IDataModel model = this.getModel();
            Integer oldSize = null;
            if (null != clickFieldName && null != clickRow) {
                // The old count is read before it is overwritten so the two can be compared. The
                // clicked cell holds an Integer count.
                oldSize = (Integer) model.getValue(clickFieldName, clickRow);
            }
            // 设置附件数量
            if (null != clickFieldName && null != size && null != clickRow) {
                // Writes the new attachment count into the clicked cell. Example: row 2
                // "questionfile" goes from 1 to 3.
                model.setValue(clickFieldName, size, clickRow);
            }
            if (null != size && null != oldSize && size.compareTo(oldSize) != 0) {
                Long answerId = Long.parseLong(map.get("answerId").toString());
                if (null != answerId && answerId != 0) {
                }
            }
        }
        // 重新答疑
        if (BID_ANSWERQUES_HISTORY_F7.equals(actionId) && closedCallBackEvent.getReturnData() != null) {
            // Each selected row's primary key is the entry id of a question row on an earlier
            // reply bill.
            ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();

            MainEntityType type = EntityMetadataCache
                    .getDataEntityType(FormTypeConstants.getFormConstant("answerquestion_reco", this.getClass()));
            EntityType supType = type.getAllEntities().get("bid_answerquestions_list");
            IDataModel model = this.getView().getModel();
            ORM orm = ORM.create();
            for (int i = 0; i < rows.size(); i++) {
                // Loads the whole reply bill that contains this entry id, with only the listed
                // entry fields. The loop below then finds the matching entry by comparing the pk
                // strings.
                Object quiestionEntryId = rows.get(i).getPrimaryKeyValue();
                // 其中存在一问题和多问题关系，需要单写
                DynamicObject question = BusinessDataServiceHelper.loadSingle(
                    FormTypeConstants.getFormConstant("answerquestion_reco", this.getClass()),
                    "bid_answerquestions_list,bid_answerquestions_list.proposedunit,bid_answerquestions_list.questiondescribe,bid_answerquestions_list.questionfile",
                    new QFilter[] {new QFilter("bid_answerquestions_list.id", "=", quiestionEntryId)});
                if (question != null) {
                    // 带出问题基本信息
                    for (int j = 0; j < question.getDynamicObjectCollection("bid_answerquestions_list").size(); j++) {
                        if (quiestionEntryId.toString().equals(question.getDynamicObjectCollection("bid_answerquestions_list").get(j).getPkValue().toString())) {
                            DynamicObject unit = question.getDynamicObjectCollection("bid_answerquestions_list").get(j).getDynamicObject("proposedunit");
                            // Appends a row and gives it an id at once, so the new attachment
                            // record can point to it through "answerid" before the bill is saved.
                            int index = model.createNewEntryRow("bid_answerquestions_list");
                            long supplierEntryid = ID.genLongId();
                            this.getModel().getEntryRowEntity("bid_answerquestions_list", index).set("id", supplierEntryid);
                            // 提议单位
                            this.getModel().setValue("proposedunit", unit == null ? "" : unit.getPkValue(), index);
                            // 答疑问题
                            this.getModel().setValue("questiondescribe", question.getDynamicObjectCollection("bid_answerquestions_list").get(j).getString("questiondescribe"), index);
                            // 带出问题附件
                            this.getModel().setValue("questionfile", question.getDynamicObjectCollection("bid_answerquestions_list").get(j).get("questionfile"), index);

                            // 标记为重新答疑
                            this.getModel().setValue("isreanwser", Boolean.TRUE, index);
                            this.getModel().setValue("historyanwser",
                                ResManager.loadKDString("查看", "BidAnswerQuestionRecoEditUI_0", "scm-bid-formplugin"), index);
                            // 1、获取来源问题的答疑附件信息
                            DynamicObject anwserFile = service.getFileByAnswerId((Long) quiestionEntryId, "questionfile", "id,status,answerid");
                            // 2、新建附件记录并拷贝文件
                            MainEntityType fileType = EntityMetadataCache.getDataEntityType(FormTypeConstants.getFormConstant("answer_file", this.getClass()));
                            // The new attachment record gets its own id, points to the new row,
                            // has type "questionfile" and status "C". It is created whether or not
                            // the source had a file.
                            DynamicObject file = new DynamicObject(fileType);
                            Long fileId = ID.genLongId();
                            file.set("id", fileId);
                            file.set("answerid", supplierEntryid);
                            file.set("type", "questionfile");
                            file.set("status", "C");
                            if (anwserFile != null) {
                                // The file copy runs in a new independent transaction. Any error
                                // marks it for rollback and is rethrown, which ends the callback
                                // before this row's record is saved. Records already saved for
                                // earlier rows remain.
                                try (TXHandle txHandle = TX.requiresNew()) {
                                    try {
                                        // 拷贝文件
                                        BidFileHelper.copyFileFromAToB("bid_answer_file", anwserFile.get("id"), "attachmentpanelap", "bid_answer_file", fileId, "attachmentpanelap");
                                    } catch (Throwable ex) {
                                        txHandle.markRollback();
                                        throw ex;
                                    }
                                }
                            }
                            // Saved immediately, one record per row, separately from the bill's
                            // own save.
                            BusinessDataServiceHelper.save(fileType, new DynamicObject[] {file});
                        }
                    }
                }
            }
            // 最后修改是否显示按钮样式
            DynamicObject anwser = this.getModel().getDataEntity(true);
            DynamicObjectCollection anwserList = anwser.getDynamicObjectCollection("bid_answerquestions_list");
            if (anwserList != null && anwserList.size() > 0) {
                for (int i = 0; i < anwserList.size(); i++) {
                    if (anwserList.get(i).getBoolean("isreanwser")) {
                        this.getView().setEnable(false, i, "proposedunit");
                        this.getView().setEnable(false, i, "questiondescribe");

                        if (anwserList.get(i).getBoolean("issend")) {
                            if(anwserList.get(i).getDynamicObject("proposedunit") != null){
                                this.getView().setEnable(true, i, "isopen");
                            }else{
                                this.getView().setEnable(false, i, "isopen");
                            }
                        } else {
                            this.getView().setEnable(false, i, "isopen");
                        }

                    }
                }
            }
        }
    }

    /**
     * 在数据绑定后执行
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //设置界面的状态
        setBillStatus();

        // With the "enable" parameter on, the unaudit button is hidden and the illegal-bid and
        // question time, IP and user fields are shown. With it off, the reverse applies.
        boolean enable = SystemParamHelper.getSystemParameter(this.getModel().getDataEntityType().getAppId(),
                OrgUnitHelper.ROOT_ORG_ID, "enable");

        if (enable) {// 启用招投标管中心
            getView().setVisible(false, "bar_unaudit");
            getView().setVisible(true, "isillegalbid", "questiontime", "questionip", "questionuser");
        } else {// 非启用状态
            getView().setVisible(true, "bar_unaudit");
            getView().setVisible(false, "isillegalbid", "questiontime", "questionip", "questionuser");
        }

        // 查看答疑
        DynamicObjectCollection anwserColl = getModel().getDataEntity(true).getDynamicObjectCollection("bid_answerquestions_list");// 回复分录
        if (anwserColl != null && anwserColl.size() > 0) {
            for (int i = 0; i < anwserColl.size(); i++) {
                // Unlike beforeDoOperation, rows with an empty answer are not cleared here; only
                // the "查看" text is added. Re-answered rows are locked and always labelled.
                if (anwserColl.get(i).getString("questionanswer") != null && anwserColl.get(i).getString("questionanswer").length() > 0) { //历史回复信息回复为空，则答疑为空
                    getModel().setValue("historyanwser", ResManager.loadKDString("查看", "BidAnswerQuestionRecoEditUI_0", "scm-bid-formplugin"), i);
                }
                if (anwserColl.get(i).getBoolean("isreanwser")) {
                    this.getView().setEnable(false, i, "proposedunit");
                    this.getView().setEnable(false, i, "questiondescribe");

                    getModel().setValue("historyanwser", ResManager.loadKDString("查看", "BidAnswerQuestionRecoEditUI_0", "scm-bid-formplugin"), i);
                }
            }
        }
        // Queries the database to decide whether "bar_new" is shown.
        controlListBtnStatus();
        // Resets the changed flag so the link-text writes above do not mark the loaded bill as
        // edited.
        getModel().setDataChanged(false);
    }

    /**
     * 控制页面显示状态
     */
    private void setBillStatus() {
        // Runs only when the entity has a "billstatus" property. A form opened in view mode, and
        // bills that are invalid, adjusting or auditing, are shown read-only. Any other status
        // leaves the view status unchanged.
        IDataEntityProperty property = getModel().getProperty("billstatus");
        if (property != null) {

            if (this.getView().getFormShowParameter().getStatus() == OperationStatus.VIEW) {
                ((IBillView) this.getView()).setBillStatus(BillOperationStatus.VIEW);
            } else {
                String value = (String) getModel().getValue("billstatus");
                if (BillStatusEnum.INVALID.getVal().equals(value)) {
                    ((IBillView) this.getView()).setBillStatus(BillOperationStatus.VIEW);
                } else if (BillStatusEnum.ADJUSTING.getVal().equals(value)) {
                    ((IBillView) this.getView()).setBillStatus(BillOperationStatus.VIEW);
                } else if (BillStatusEnum.AUDITING.getVal().equals(value)) {// 审核中
                    ((IBillView) this.getView()).setBillStatus(BillOperationStatus.VIEW);
                }
            }
        }
    }

    /**
     * 初始化一些数据信息
     */
    private void initData() {
        // 获取当前答疑人员信息
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // initData fills the answer person with the current user and the answer time with now. It
        // builds the theme from the project name and reply number, and copies billno and org from
        // the project. Example: project "X" with number 3 gives "关于X的第3次答疑".
        getModel().setValue("answerpeopleld", Long.valueOf(userId));

        // 先制定答疑时间为当前时间
        Date answerquestiontime = new Date();
        getModel().setValue("answerquestiontime", answerquestiontime);
        // 组织项目答疑回复主题
        DynamicObject bidProject = (DynamicObject) getModel().getValue("bidproject");
        // 答疑回复次数
        int numberoftimes = getMaxNumber(bidProject.get("id"));
        String bidanswerquestiontheme = String.format(ResManager.loadKDString("关于%1$s的第%2$s次答疑", "BidAnswerQuestionRecoEditUI_8", "scm-bid-formplugin"),
                bidProject.getString("name"), numberoftimes);
        getModel().setValue("bidanswerquestiontheme", bidanswerquestiontheme);
        getModel().setValue("numberoftimes", numberoftimes);
        getModel().setValue("billno", bidProject.get("billno"));
        getModel().setValue("org", bidProject.get("org"));
    }

    /**
     * 根据项目ID获取答疑次数
     *
     * @param bidProjectId
     * @return
     */
    private int getMaxNumber(Object bidProjectId) {
        // Loads every reply bill of the project with its "numberoftimes". The result is the
        // highest stored number plus one, or 1 when there are none or all are 0.
        QFilter bidProjectIdFilter = new QFilter("bidproject", "=", bidProjectId);
        DynamicObject[] recoArr = BusinessDataServiceHelper.load(
            FormTypeConstants.getFormConstant("answerquestion_reco", this.getClass()), "id,"
                    + "numberoftimes",
            new QFilter[] {bidProjectIdFilter});// 加载数据
        int maxNumber = 1;
        for (int i = 0; i < recoArr.length; i++) {
            int numberoftimes = recoArr[i].getInt("numberoftimes");
            // Example: stored numbers 1, 3, 2 in that order. Max goes 1 to 2 (1>=1), then to 4
            // (3>=2), and stays 4 (2<4), so the new bill is number 4.
            if (numberoftimes >= maxNumber) {
                maxNumber = numberoftimes + 1;
            }
        }
        return maxNumber;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 监听提议单位F7选择和分录单元格点击
        BasedataEdit proposedUnit = this.getView().getControl("proposedunit");
        // Needed so beforeF7Select can narrow the proposing-unit list to the project's suppliers.
        proposedUnit.addBeforeF7SelectListener(this);

        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("bid_answerquestions_list");
        // Needed so cellClick can open the attachment and history forms.
        entryGrid.addCellClickListener(this);
    }

    //表格单元格点击事件
    public void cellClick(CellClickEvent paramCellClickEvent) {
        // For the "questionfile" and "answerfile" columns, a modal attachment form is opened. The
        // entry entity comes from the grid's current row, while the clicked row from the event
        // goes back through "clickRow".
        String itemName = paramCellClickEvent.getFieldKey();
        int rowCount = paramCellClickEvent.getRow();
        if ("questionfile".equals(itemName) || "answerfile".equals(itemName)) {
            String clickFieldName = itemName;
            Integer clickRow = rowCount;
            IEntryOperate operate = getModel();
            int selectRow = operate.getEntryCurrentRowIndex("bid_answerquestions_list");
            DynamicObject selectEntry = operate.getEntryRowEntity("bid_answerquestions_list", selectRow);

            Map<String, Object> map = new HashMap<String, Object>();
            map.put("formId", FormTypeConstants.getFormConstant("answer_file", this.getClass()));

            // Edit is the default. The form opens read-only when the bill is invalid, submitted,
            // auditing or audited, or when this page is in view mode. Question files of
            // re-answered rows are always read-only.
            OperationStatus status = OperationStatus.EDIT;
            String value = (String) getModel().getValue("billstatus");
            if (BillStatusEnum.INVALID.getVal().equals(value)) {
                status = OperationStatus.VIEW;
            } else if (BillStatusEnum.SUBMIT.getVal().equals(value)) {
                status = OperationStatus.VIEW;
            } else if (BillStatusEnum.AUDITING.getVal().equals(value)) {
                status = OperationStatus.VIEW;
            } else if (BillStatusEnum.AUDITED.getVal().equals(value)) {//已审核
                status = OperationStatus.VIEW;
            } else if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.VIEW)) {
                status = OperationStatus.VIEW;
            }
            if ("questionfile".equals(itemName) && selectEntry.getBoolean("isreanwser")) {
                status = OperationStatus.VIEW;
            }
            // An unsaved row has id 0. An id is generated and set on the row, so the attachment
            // record and the saved row share the same key.
            Long recordId = selectEntry.getLong("id");
            if (recordId == 0) {
                recordId = ORM.create().genLongId(selectEntry.getDataEntityType());
                selectEntry.set("id", recordId);
            }
            // When an attachment record exists, its pk is passed so the form opens that record.
            DynamicObject file = service.getFileByAnswerId(recordId, itemName, "id,status,answerid");
            if (null != file) {
                String pkId = file.getString("id");
                map.put("pkId", pkId);
            }
            FormShowParameter para = FormShowParameter.createFormShowParameter(map);
            para.setCustomParam("type", itemName);
            para.setCustomParam("clickFieldName", clickFieldName);
            para.setCustomParam("clickRow", clickRow);
            para.setCustomParam("answerId", recordId);
            para.setCustomParam("billId", (Long) getModel().getValue("id"));
            // False only for the question file of a supplier-sourced row. Example: isfromten true
            // on "questionfile" gives false; "answerfile" gives true.
            para.setCustomParam("isEnableFile", !selectEntry.getBoolean("isfromten") || !"questionfile".equals(itemName));
            OpenStyle openStyle = para.getOpenStyle();
            openStyle.setShowType(ShowType.Modal);
            para.setStatus(status);
            // The callback id equals the answer_file constant, which is the id closedCallBack
            // matches to write back the count.
            CloseCallBack callBack = new CloseCallBack(this, FormTypeConstants.getFormConstant("answer_file", this.getClass()));
            para.setCloseCallBack(callBack);
            this.getView().showForm(para);

        }
        // Opens the history form read-only for rows whose link text is not "". It passes the
        // project pk, the unit pk (or "") and the question text.
        if ("historyanwser".equals(itemName)) {// 查看历史答疑
            IEntryOperate operate = getModel();
            int selectRow = operate.getEntryCurrentRowIndex("bid_answerquestions_list");
            DynamicObject selectEntry = operate.getEntryRowEntity("bid_answerquestions_list", selectRow);
            if (selectEntry != null && !"".equals(selectEntry.getString("historyanwser"))) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId(FormTypeConstants.getFormConstant("answer_history", this.getClass()));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.setCustomParam("bidProject", getModel().getDataEntity(true).getDynamicObject("bidproject").getPkValue());

                // Re-answered rows take their values from the in-memory row. Other rows are
                // matched by pk against the bill reloaded from the database, so the stored values
                // are passed, not unsaved edits.
                if (selectEntry.getBoolean("isreanwser")) {
                    showParameter.setCustomParam("proposedunit",
                            selectEntry.getDynamicObject("proposedunit") == null ? ""
                                    : selectEntry.getDynamicObject("proposedunit").getPkValue());
                    showParameter.setCustomParam("questiondescribe", selectEntry.getString("questiondescribe"));
                } else {
                    // 查找所在的那一行的信息
                    DynamicObject anwserReco = BusinessDataServiceHelper.loadSingle(getModel().getDataEntity(true).getPkValue(), FormTypeConstants.getFormConstant("answerquestion_reco", this.getClass()));
                    DynamicObjectCollection anwserColl = anwserReco.getDynamicObjectCollection("bid_answerquestions_list");// 回复分录

                    for (int i = 0; i < anwserColl.size(); i++) {
                        String id = anwserColl.get(i).getPkValue().toString();
                        if (id.equals(selectEntry.getPkValue().toString())) {
                            showParameter.setCustomParam("questiondescribe", anwserColl.get(i).getString("questiondescribe"));
                            showParameter.setCustomParam("proposedunit",
                                    anwserColl.get(i).getDynamicObject("proposedunit") == null ? ""
                                            : anwserColl.get(i).getDynamicObject("proposedunit").getPkValue());
                        }
                    }
                }
                this.getView().showForm(showParameter);
            }
        }
    }

    /**
     * 重写F7的基础过滤
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent paramBeforeF7SelectEvent) {
        // Only the proposing-unit field is filtered. When the project has candidate suppliers, the
        // list is limited to their ids and blacklisted suppliers may be chosen.
        String fieldKey = paramBeforeF7SelectEvent.getProperty().getName();
        if (StringUtils.equals(fieldKey, "proposedunit")) {
            DynamicObject bidProject = (DynamicObject) this.getModel().getValue("bidproject");
            List<Long> proposedUnitList = getProposedUnitList(bidProject); // 获取符合条件的供应商信息
            ListShowParameter showParameter = (ListShowParameter) paramBeforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilters = new ArrayList<QFilter>();
            if (proposedUnitList != null && proposedUnitList.size() != 0) {// 符合条件的供应商可进入供应商库也可以不进入供应商库
                QFilter numberFilter = new QFilter("id", "in", proposedUnitList);
                qFilters.add(numberFilter);
                showParameter.setCustomParam("isIncludeBlack", Boolean.TRUE);// 允许选择黑名单供应商
            }
            // 再次添加对一些过滤项
            if ("rebm".equals(getAppId())) {
                DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
                showParameter.setCustomParam("selectorgId", org.getPkValue());
            }
            // The filter list replaces the list's filters. When no suppliers were found it is
            // empty, so no id restriction is applied here.
            showParameter.getListFilterParameter().setQFilters(qFilters);
        }
    }

    /**
     * 根据项目获取符合条件的所有提议单位的id
     */
    private List<Long> getProposedUnitList(Object bidProject) {
        // A published bid notice is used when the project has one. Otherwise an audited supplier
        // invitation is used, and with neither flag the list stays empty. Supplier ids are
        // collected across every section, so a supplier listed in two sections appears twice.
        List<Long> resultUnitList = new ArrayList<Long>();
        DynamicObject thisProject = (DynamicObject) bidProject;
        boolean isSupplierinvitation = thisProject.getBoolean("supplierinvitation");// 是否邀请函
        boolean isBidPublish = thisProject.getBoolean("bidpublish"); // 是否招标公告
        // 进入邀请函或者公告
        QFilter bidProjectFilter = new QFilter("bidproject", "=", thisProject.get("id"));
        DynamicObject dynamicObject = null;
        if (isBidPublish) {// 招标公告
            QFilter billstatusFilter = new QFilter("billstatus", "=", BillStatusEnum.PUBLISHED.getVal());// 发布状态
            dynamicObject = BusinessDataServiceHelper.loadSingle(
                FormTypeConstants.getFormConstant("bidpublish", this.getClass()), "id,bidsection,supplierentry,supplierentry.supplier", new QFilter[] {bidProjectFilter, billstatusFilter});
        } else if (isSupplierinvitation) {// 单一邀标函
            QFilter billstatusFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDITED.getVal());
            dynamicObject = BusinessDataServiceHelper.loadSingle(
                FormTypeConstants.getFormConstant("supplierinvitation", this.getClass()), "id,bidsection,supplierentry,supplierentry.supplier", new QFilter[] {bidProjectFilter, billstatusFilter});
        }
        if (dynamicObject != null) {
            // 遍历标段
            DynamicObjectCollection bidSection = dynamicObject.getDynamicObjectCollection("bidsection");
            for (int i = 0; i < bidSection.size(); i++) {
                DynamicObjectCollection supplierEntryCol = bidSection.get(i)
                        .getDynamicObjectCollection("supplierentry");
                for (int j = 0; j < supplierEntryCol.size(); j++) {
                    // The supplier id is read as a string and parsed, so the entry must have a
                    // supplier.
                    resultUnitList.add(Long.parseLong(supplierEntryCol.get(j).getString("supplier.id")));
                }
            }
        }
        return resultUnitList;

    }

    /**
     * Left empty; it is required by CellClickListener.
     */
    public void cellDoubleClick(CellClickEvent event) {

    }

    /**
     * 获取AppId
     *
     * @return
     */
    private String getAppId() {
        // The app id of the entity type; it is compared with "bid" and "rebm" elsewhere in this
        // plug-in.
        return this.getModel().getDataEntityType().getAppId();
    }

    /**
     * 新增按钮显示控制
     */
    private void controlListBtnStatus() {
        // Hides "bar_new" when the project's answer-question bill is complete or invalid, or when
        // any bill of the project is in status "A". Unlike checkHaveSavedAnswer, this bill itself
        // is not excluded: once it is stored as a draft, the button is hidden.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
        QFilter bidProjectFilter = new QFilter("bidproject.id", "=", bidProject.getPkValue());
        DynamicObject bidAnswer = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("answerquestion", this.getClass()), "id,billstatus", new QFilter[] {bidProjectFilter});
        String billstatus = bidAnswer.getString("billstatus");
        if (BillStatusEnum.COMPLETE.getVal().equals(billstatus) || BillStatusEnum.INVALID.getVal().equals(billstatus)) {
            this.getView().setVisible(false, new String[] {"bar_new"});
            return;
        }
        // 新增“答疑回复”单据，校验是否已存在“暂存”的“答疑回复”单据
        QFilter qFilter = new QFilter("billstatus", "=", "A");
        // Queries the entity "bid_answerquestion_reco" by name, not through FormTypeConstants.
        boolean exists = QueryServiceHelper.exists("bid_answerquestion_reco", new QFilter[] {qFilter, bidProjectFilter});
        if (exists) {
            this.getView().setVisible(false, new String[] {"bar_new"});
        } else {
            this.getView().setVisible(true, new String[] {"bar_new"});
        }
    }

    /**
     * 校验同一项目下是否已有其他暂存的答疑单据
     * true 表示存在暂存的答疑单，false 表示不存在暂存的答疑单
     *
     * @return
     */
    public boolean checkHaveSavedAnswer() {
        // Returns true when another bill of the same project is in status "A". The current bill is
        // left out through the "id !=" filter.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
        Object bidProjectId = bidProject.getPkValue();
        QFilter bidProjectFilter = new QFilter("bidproject.id", "=", bidProjectId);
        QFilter qFilter = new QFilter("billstatus", "=", "A");
        QFilter idQFilter = new QFilter("id", "!=", dataEntity.getPkValue());
        boolean exists = QueryServiceHelper.exists("bid_answerquestion_reco", new QFilter[] {qFilter, bidProjectFilter, idQFilter});
        return exists;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // After a successful save, re-answered rows get their unit and question text locked again.
        if (args.getOperateKey().equals("save") && args.getOperationResult().isSuccess()) {
            DynamicObjectCollection anwserColl = getModel().getDataEntity(true).getDynamicObjectCollection(
                "bid_answerquestions_list");// 回复分录
            if (anwserColl != null && anwserColl.size() > 0) {
                for (int i = 0; i < anwserColl.size(); i++) {
                    //最后修改是否显示按钮样式
                    if (anwserColl.get(i).getBoolean("isreanwser")) {
                        this.getView().setEnable(false, i, "proposedunit");
                        this.getView().setEnable(false, i, "questiondescribe");
                    }
                }
            }
        }
        //新增问题后，最后一行的是否公示设置为不可编辑
        if (StringUtils.equals("newquestion", ((FormOperate) args.getSource()).getOperateKey())) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection answerRecordData = dataEntity.getDynamicObjectCollection("bid_answerquestions_list");
            if (answerRecordData != null) {
                this.getView().setEnable(false, (answerRecordData.size() - 1), "isopen");
            }
        }
        //提交操作后
        if (args.getOperateKey().equals("submit") && args.getOperationResult().isSuccess()) {
            DynamicObjectCollection anwserColl = getModel().getDataEntity(true).getDynamicObjectCollection(
                "bid_answerquestions_list");// 回复分录
            if (anwserColl != null && anwserColl.size() > 0) {
                for (int i = 0; i < anwserColl.size(); i++) {
                    //最后修改是否显示按钮样式
                    if (anwserColl.get(i).getBoolean("isreanwser")) {
                        this.getView().setEnable(false, i, "proposedunit");
                        this.getView().setEnable(false, i, "questiondescribe");
                    }
                }
            }
            //刷新答疑回复的列表的界面
            this.getView().updateView("bid_answerquestions_list");
        }
        //撤销提交后，提议单位为空，则不允许修改是否公示
        if (args.getOperateKey().equals("unsubmit") && args.getOperationResult().isSuccess()) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection answerRecordData = dataEntity.getDynamicObjectCollection("bid_answerquestions_list");
            if (answerRecordData != null) {
                for (int i = 0; i < answerRecordData.size(); i++) {
                    boolean value = answerRecordData.get(i).getBoolean("issend");
                    Object supplier = answerRecordData.get(i).getDynamicObject("proposedunit");
                    //是否公示  设置成必填项 并且提议单位不为空
                    if (value && null != supplier) {
                        FieldEdit isOpenField = this.getView().getControl("isopen");
                        isOpenField.setMustInput(true);
                        this.getView().setEnable(true, i, "isopen");
                    } else {
                        this.getView().setEnable(false, i, "isopen");
                    }
                }
            }
            this.getView().updateView("bid_answerquestions_list");
        }
        // After a successful audit, each published supplier-sourced row appends its answer to the
        // supplier question bill. That bill is "ten_question" in the "bid" app and "resp_question"
        // in the "rebm" app.
        if (args.getOperateKey().equals("audit") && args.getOperationResult().isSuccess()) {
            // 如果是已发布的供应商问题，则把答复回写到供应商问题，并发送答疑消息
            ORM orm = ORM.create();
            DynamicObject data = this.getModel().getDataEntity(true);
            DynamicObjectCollection entry = data.getDynamicObjectCollection("bid_answerquestions_list");
            for (DynamicObject obj : entry) {
                if (obj.getBoolean("issend") && obj.getBoolean("isfromten")) {// 发布且供应商提问
                    // The row's "tenquestionid" links it to the supplier question bill that
                    // receives the answer.
                    DynamicObject tenQuestion = (DynamicObject) obj.get("tenquestionid");
                    // 查询供应商问题
                    String formQuestion = "";
                    // 招标
                    if ("bid".equals(getAppId())) {
                        formQuestion = "ten_question";
                    } else if ("rebm".equals(getAppId())) {
                        formQuestion = "resp_question";
                    }
                    DynamicObject record = BusinessDataServiceHelper.loadSingle(formQuestion,
                        "id,entryentity,entryentity.questionanswer,entryentity.answerdate",
                        new QFilter[] {new QFilter("id", "=", tenQuestion.getPkValue())});
                    if (record != null) {
                        DynamicObjectCollection entryentity = record.getDynamicObjectCollection("entryentity");
                        // 新增分录
                        DynamicObject newRow = new DynamicObject(entryentity.getDynamicObjectType());
                        newRow.set("id", ID.genLongId());
                        newRow.set("questionanswer", obj.getString("questionanswer"));
                        newRow.set("answerdate", new Date());
                        entryentity.add(newRow);
                        BusinessDataServiceHelper.save(record.getDynamicObjectType(), new DynamicObject[] {record});
                    }
                }
            }

            Long[] pks = {620862408532951040L,628114232784732160L,626009451077387264L,626719111719839744L,633034507590671360L,625970465868946432L};
            // The answer message is sent once per bill, only when the service reports that the
            // bill contains published questions. It is given the project pk, the app id and the
            // bill pk.
            if (service.checkIsContainSendQuestion(new Long[] { (Long) data.getPkValue()})) {
                DynamicObject bidProject = data.getDynamicObject("bidproject");
                new SendMessageUtil().sendAnswerMsg((Long) bidProject.getPkValue(), this.getModel().getDataEntityType().getAppId(), new Object[] {(Long) data.getPkValue()});
            }
        }
        // 重新答疑影响字段的结果
        if (args.getOperateKey().equals("reanwser")) {
            DynamicObject anwser = this.getModel().getDataEntity(true);
            DynamicObjectCollection anwserList = anwser.getDynamicObjectCollection("bid_answerquestions_list");
            if (anwserList != null && anwserList.size() > 0) {
                for (int i = 0; i < anwserList.size(); i++) {
                    if (anwserList.get(i).getBoolean("isreanwser")) {
                        this.getView().setEnable(false, i, "proposedunit");
                        this.getView().setEnable(false, i, "questiondescribe");
                    }
                }
            }
        }

        // Opens a blank reply bill in a new main tab and passes "bidproject", which beforeBindData
        // of that page reads. Its close returns here under "newanswer".
        if (args.getOperateKey().equals("newanswer")) {
            Map<String, Object> recoEditMap = new HashMap<String, Object>();
            recoEditMap.put("formId", FormTypeConstants.getFormConstant("answerquestion_reco", this.getClass()));
            FormShowParameter recoEditPara = FormShowParameter.createFormShowParameter(recoEditMap);
            recoEditPara.setStatus(OperationStatus.ADDNEW);
            Object bidProjectId = this.getModel().getDataEntity().getDynamicObject("bidproject").getPkValue();
            recoEditPara.setCustomParam("bidproject", bidProjectId);
            OpenStyle openStyle = recoEditPara.getOpenStyle();
            openStyle.setShowType(ShowType.MainNewTabPage);
            CloseCallBack closeCallBack = new CloseCallBack(this, "newanswer");
            recoEditPara.setCloseCallBack(closeCallBack);
            getView().showForm(recoEditPara);
        }
        // Runs after every operation, whether it succeeded or not, so "bar_new" reflects the
        // current drafts.
        this.controlListBtnStatus();
    }
}
