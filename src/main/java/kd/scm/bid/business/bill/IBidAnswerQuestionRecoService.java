package kd.scm.bid.business.bill;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 答疑记录
 */
public interface IBidAnswerQuestionRecoService {

    /**
     * 答疑记录中是否有已发布的问题
     */
    boolean checkIsContainSendQuestion(Object[] recoIds);

    /**
     * 答疑问题（分录）的附件记录，type 为 questionfile 或 answerfile
     */
    DynamicObject getFileByAnswerId(Long answerId, String type, String selectFields);
}
