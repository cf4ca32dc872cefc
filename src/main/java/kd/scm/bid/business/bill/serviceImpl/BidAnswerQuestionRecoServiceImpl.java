/*
 * Answers two lookups on question-answer records: whether any of the given records has a sent
 * question line, and the one file record for an answer id and type, which BidUtils.queryOneInApps
 * searches across apps.
 */
package kd.scm.bid.business.bill.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.bill.IBidAnswerQuestionRecoService;
import kd.scm.bid.business.util.BidUtils;

public class BidAnswerQuestionRecoServiceImpl implements IBidAnswerQuestionRecoService {

    protected static final String ANSWERQUESTION_RECO = "answerquestion_reco";

    @Override
    public boolean checkIsContainSendQuestion(Object[] recoIds) {
        // Null or empty input returns false without running a query.
        if (recoIds == null || recoIds.length == 0) {
            return false;
        }
        // The form is chosen from the first id alone, so all the ids must belong to that same
        // app's form.
        return QueryServiceHelper.exists(BidUtils.getFormIdById(ANSWERQUESTION_RECO, recoIds[0]), new QFilter[]{
                new QFilter("id", "in", recoIds),
                new QFilter("bid_answerquestions_list.issend", "=", Boolean.TRUE)});
    }

    @Override
    public DynamicObject getFileByAnswerId(Long answerId, String type, String selectFields) {
        return BidUtils.queryOneInApps("answer_file", selectFields, new QFilter[]{
                new QFilter("answerid", "=", answerId), new QFilter("type", "=", type)});
    }
}
