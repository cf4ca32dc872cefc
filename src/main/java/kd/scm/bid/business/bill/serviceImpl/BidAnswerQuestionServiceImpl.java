/*
 * Looks up a project's question-answer bill and closes overdue ones. updateAnswerStatus goes
 * through the BID and REBM app forms in turn, loads every still-open bill whose answer deadline is
 * earlier than now, marks it ENDED and saves the bills for each app in one call.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidAnswerQuestionService;
import kd.scm.bid.business.util.BidUtils;
import kd.scm.bid.common.enums.BillStatusEnum;

public class BidAnswerQuestionServiceImpl implements IBidAnswerQuestionService {

    protected static final String ANSWERQUESTION = "answerquestion";

    @Override
    public DynamicObject getAnswerByProjectId(Long bidProjectId, String selectFields) {
        // One row with the requested fields; bills in INVALID status are excluded.
        return QueryServiceHelper.queryOne(BidUtils.getFormIdByProject(ANSWERQUESTION, bidProjectId), selectFields,
                new QFilter[]{new QFilter("bidproject.id", "=", bidProjectId),
                        new QFilter("billstatus", "!=", BillStatusEnum.INVALID.getVal())});
    }

    @Override
    public void updateAnswerStatus() {
        for (String appId : new String[]{BidUtils.APP_BID, BidUtils.APP_REBM}) {
            DynamicObject[] answers = BidUtils.loadFull(appId + "_" + ANSWERQUESTION, new QFilter[]{
                    new QFilter("billstatus", "not in", new String[]{BillStatusEnum.COMPLETE.getVal(),
                            BillStatusEnum.ENDED.getVal(), BillStatusEnum.INVALID.getVal()}),
                    new QFilter("answerquestiondeadline", "<", new Date())});
            for (DynamicObject answer : answers) {
                answer.set("billstatus", BillStatusEnum.ENDED.getVal());
            }
            // No save when no bill in this app is overdue.
            if (answers.length > 0) {
                SaveServiceHelper.save(answers);
            }
        }
    }
}
