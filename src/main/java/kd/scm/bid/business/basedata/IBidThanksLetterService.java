/*
 * Contract for deleting and reading the thanks letter of a bid project, keyed by project id.
 */
package kd.scm.bid.business.basedata;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 感谢信
 */
public interface IBidThanksLetterService {

    void deleteThanksLetterByProjectId(Long bidProjectId);

    DynamicObject getThanksLetterByProjectId(Long bidProjectId, String selectFields);
}
