package kd.scm.bid.business.bill;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 答疑
 */
public interface IBidAnswerQuestionService {

    /**
     * 项目的答疑单，指定字段
     */
    DynamicObject getAnswerByProjectId(Long bidProjectId, String selectFields);

    /**
     * 已过答疑截止时间的答疑单改为已结束
     */
    void updateAnswerStatus();
}
