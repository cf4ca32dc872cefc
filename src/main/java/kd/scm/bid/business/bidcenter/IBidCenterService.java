/*
 * Contract of the bid center. It finds the current bill of each step of a bid project: opening,
 * evaluation, Q&A, business talks, or any form by id. It also checks the order of technical and
 * business opening, and decides which projects and member rows give a user access.
 */
package kd.scm.bid.business.bidcenter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.scm.bid.common.enums.BidStepEnum;

/**
 * 招标中心：项目各环节单据的查找与查看权限
 */
public interface IBidCenterService {

    /**
     * 先技后商时，技术标开标后才能进行商务标开标
     */
    Boolean checkCanBusinessOpen(Object bidProjectId, String bidOpenType);

    /**
     * 先商后技时，商务标开标后才能进行技术标开标
     */
    Boolean checkCanTechnicalOpen(Object bidProjectId, String bidOpenType);

    /**
     * 项目是否包含某环节
     */
    boolean checkContainStep(Long bidProjectId, BidStepEnum step);

    /**
     * 项目的答疑记录，按创建时间
     */
    DynamicObject[] getAnswerQuestionRecobybidprojectid(Long bidProjectId);

    /**
     * 项目的各轮商务谈判，按轮次
     */
    DynamicObject[] getBidBustalkRecobybidprojectid(Long bidProjectId);

    /**
     * 用户是项目组成员或项目经理的项目
     */
    QFilter getCenterLookPermissionBidIdFilter(Long userId);

    /**
     * 项目当前的商务标评标单（id、billstatus，或指定字段）
     */
    DynamicObject getCommEvalDataByBidId(Object bidProjectId, String selectFields);

    /**
     * Current business-bid opening bill of the project; the implementation falls back to id and
     * billstatus when selectFields is null.
     */
    DynamicObject getCommOpenDataByBidId(Object bidProjectId, String selectFields);

    /**
     * Most recently created Q&A record of the project, or null.
     */
    DynamicObject getLastestAnswerQuestionRecobybidprojectid(Object bidProjectId);

    /**
     * Business talk round with the highest judge_num, or null.
     */
    DynamicObject getLastestBidBustalkRecobybidprojectid(Object bidProjectId);

    /**
     * 用户在项目组成员中担任该经办业务（或为负责人）的成员分录行，没有时为null
     */
    DynamicObject getPermissionMember(Object userId, Object bidProjectId, String respBusiness);

    /**
     * 项目当前（未作废）的某单据
     */
    DynamicObject getSingleFormByBidProjectId(String formId, String selectFields, Object bidProjectId);

    /**
     * 项目最新的某单据
     */
    DynamicObject getSingleFormByBidProjectIdCurrent(String formId, String selectFields, Object bidProjectId);

    /**
     * As above, with one extra filter ANDed to the project filter; a null filter adds none.
     */
    DynamicObject getSingleFormByBidProjectIdCurrent(String formId, String selectFields, Object bidProjectId,
                                                     QFilter filter);

    /**
     * 项目最新的某单据（含已作废的历史单据）
     */
    DynamicObject getSingleFormHisByBidProjectId(String formId, String selectFields, Object bidProjectId);

    /**
     * Current technical-bid evaluation bill, with the same field default.
     */
    DynamicObject getTechEvalDataByBidId(Object bidProjectId, String selectFields);

    /**
     * Current technical-bid opening bill, with the same field default.
     */
    DynamicObject getTechOpenDataByBidId(Object bidProjectId, String selectFields);
}
