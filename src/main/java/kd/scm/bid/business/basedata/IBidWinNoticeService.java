/*
 * Contract for deleting and reading the win notice of a bid project, keyed by project id.
 */
package kd.scm.bid.business.basedata;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 中标通知书
 */
public interface IBidWinNoticeService {

    void deleteWinNoticeByProjectId(Long bidProjectId);

    DynamicObject getWinNoticeByProjectId(Long bidProjectId, String selectFields);
}
