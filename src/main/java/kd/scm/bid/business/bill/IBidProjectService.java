package kd.scm.bid.business.bill;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.bid.common.enums.BidStepEnum;

/**
 * 招标立项
 */
public interface IBidProjectService {

    /**
     * 用户在招标小组中担任某经办业务的项目id
     */
    Set<String> generatorPermissionFilter(String userId, String respBusiness);

    /**
     * 整张立项单
     */
    DynamicObject getBidProjectAllById(Long bidProjectId);

    /**
     * 立项单的指定字段
     */
    DynamicObject getBidProjectById(Long bidProjectId, String selectFields);

    /**
     * 立项单上某标段的采购明细
     */
    DynamicObjectCollection getMaDetailCollectionByProjectAndSec(DynamicObject bidProject, String sectionName);

    /**
     * 记录项目的当前环节
     */
    void saveCurrentBidStep(Object bidProjectId, BidStepEnum step);

    /**
     * 下一环节是否尚未开始
     */
    boolean checkNextStepUnStarted(DynamicObject bidProject, BidStepEnum step);
}
