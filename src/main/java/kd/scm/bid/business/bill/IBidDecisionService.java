/*
 * Contract for award decision bills. It reads them by id or by project, rebuilds not-started ones
 * from the previous step, and checks the project's bid documents.
 */
package kd.scm.bid.business.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.bid.common.enums.BidStepEnum;

/**
 * 定标
 */
public interface IBidDecisionService {

    /**
     * 定标单所在项目的标书编制是否都已审核
     */
    boolean checkBidDocFinished(Object bidDecisionId);

    /**
     * 按上一环节（评标、商务谈判）的结果重新生成未开始的定标单
     */
    void createByLastStep(DynamicObject bidProject, BidStepEnum lastStep);

    DynamicObject getBidDecisionById(Long bidDecisionId);

    /**
     * 项目的（未废弃的）定标单，指定字段
     */
    DynamicObject getBidDecisionByProjectId(Long bidProjectId, String selectFields);

    DynamicObject getBidDecisionSingle(Long bidDecisionId);

    /**
     * Project id of the given decision bill.
     */
    Object getBidProjectId(Object bidDecisionId);
}
