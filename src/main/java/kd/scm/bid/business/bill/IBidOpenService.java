/*
 * Contract for bid opening bills. It loads them and checks, creates or deletes the not-started
 * bills of the next step. It also removes bid-file records no longer on the bill and writes back
 * per-supplier file counts.
 */
package kd.scm.bid.business.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.bid.common.enums.BidStepEnum;

/**
 * 开标
 */
public interface IBidOpenService {

    /**
     * 下一环节是否尚未开始
     */
    boolean checkNextStepUnStarted(DynamicObject bidProject, BidStepEnum step);

    /**
     * 按本环节已开始的单据生成下一环节（未开始的）单据，如由开标单生成评标单
     */
    void createNextStep(DynamicObject bidProject, BidStepEnum step);

    /**
     * 删除下一环节未开始的单据
     */
    void deleteNextStepUnStarted(DynamicObject bidProject, BidStepEnum step);

    /**
     * 删除不再挂在开标单供应商上的投标文件记录
     */
    void deleteUselessFile(Long bidOpenId, boolean enable);

    /**
     * Opening bill by id.
     */
    DynamicObject getBidOpenById(Long bidOpenId);

    /**
     * Same, loading only the selected fields.
     */
    DynamicObject getBidOpenById(Long bidOpenId, String selectFields);

    /**
     * 某应用（bid、rebm）下的开标单
     */
    DynamicObject getBidOpenByIdAndType(Long bidOpenId, String appId);

    /**
     * 回写开标单上某标段某供应商的文件数量
     */
    void updateFileNumber(Long bidOpenId, Long sectionId, Long supplierId, String fieldName, Integer size);
}
