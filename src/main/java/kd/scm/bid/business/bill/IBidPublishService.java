/*
 * Contract for bid publishing bills, read by id or by project.
 */
package kd.scm.bid.business.bill;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 发标
 */
public interface IBidPublishService {

    /**
     * Publishing bill by id.
     */
    DynamicObject getBidPublishById(Long bidPublishId);

    /**
     * 项目最新的（未废弃的）发标单，指定字段（为空时取id）
     */
    DynamicObject getBidPublishByProjectId(Long bidProjectId, String selectFields);
}
