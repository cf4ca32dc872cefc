/*
 * Looks up the bills of a bid project's steps and answers step and permission questions for the
 * bid center. Most lookups load the matching form, filtered by project id and often excluding
 * voided status. They sort newest first, or by round, and keep the first row through first(), so
 * they return null when nothing matches. Opening and evaluation bills are found per type,
 * technical or business, through getOpenData and getEvalData. The two check methods use these to
 * require that the part opened first has left its not-started and saved states before the second
 * part may open. getPermissionMember scans the project's member entries for a row that fits the
 * user.
 */
package kd.scm.bid.business.bidcenter.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.bidcenter.IBidCenterService;
import kd.scm.bid.business.helper.BidStepInteractiveHelper;
import kd.scm.bid.business.util.BidUtils;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.RespBusiness;

public class BidCenterServiceImpl implements IBidCenterService {

    /**
     * Fields loaded when a caller passes null selectFields to the opening or evaluation lookups;
     * billstatus is the field isOpened reads.
     */
    protected static final String DEFAULT_FIELDS = "id,billstatus";

    @Override
    public Boolean checkCanBusinessOpen(Object bidProjectId, String bidOpenType) {
        // Only the technical-first order restricts business opening; any other open type,
        // including null, allows it at once.
        if (!BidOpenSelectTypeEnum.TECHBUSINESS.getValue().equals(bidOpenType)) {
            return Boolean.TRUE;
        }
        // For example, if the technical opening bill is still not started or saved, or does not
        // exist, the result is false.
        return isOpened(getOpenData(bidProjectId, BidOpenTypeEnum.TECHNICAL.getValue(), DEFAULT_FIELDS));
    }

    @Override
    public Boolean checkCanTechnicalOpen(Object bidProjectId, String bidOpenType) {
        // Mirror of checkCanBusinessOpen for the business-first order, where the business opening
        // bill must be opened first.
        if (!BidOpenSelectTypeEnum.BUSSINESSTECH.getValue().equals(bidOpenType)) {
            return Boolean.TRUE;
        }
        return isOpened(getOpenData(bidProjectId, BidOpenTypeEnum.BUSSINESS.getValue(), DEFAULT_FIELDS));
    }

    /**
     * 先开的一环已开标：它已不在未开始、暂存状态
     */
    protected Boolean isOpened(DynamicObject firstOpen) {
        // No current first-opening bill counts as not opened.
        if (firstOpen == null) {
            return Boolean.FALSE;
        }
        String status = firstOpen.getString("billstatus");
        return !BillStatusEnum.DISBEGIN.getVal().equals(status) && !BillStatusEnum.SAVE.getVal().equals(status);
    }

    @Override
    public boolean checkContainStep(Long bidProjectId, BidStepEnum step) {
        DynamicObject project = BidStepInteractiveHelper.loadProject(bidProjectId);
        // A project id that loads no project gives false.
        return project != null && BidStepInteractiveHelper.checkContainStep(project, step);
    }

    @Override
    public DynamicObject[] getAnswerQuestionRecobybidprojectid(Long bidProjectId) {
        // The form id is resolved from the project rather than fixed. Rows in INVALIDXX status are
        // dropped by getProjectFilters, and the rest are ordered oldest first.
        return BusinessDataServiceHelper.load(BidUtils.getFormIdByProject("answerquestion_reco", bidProjectId),
                "id,billno,billstatus,createtime", getProjectFilters(bidProjectId), "createtime asc");
    }

    @Override
    public DynamicObject[] getBidBustalkRecobybidprojectid(Long bidProjectId) {
        // Rounds come back in ascending judge_num order; getLastestBidBustalkRecobybidprojectid
        // runs the same query descending and keeps only the first row.
        return BusinessDataServiceHelper.load(BidUtils.getFormIdByProject("bustalk", bidProjectId),
                "id,billno,billstatus,judge_num", getProjectFilters(bidProjectId), "judge_num asc");
    }

    @Override
    public QFilter getCenterLookPermissionBidIdFilter(Long userId) {
        // A project matches when any member row or any leader row names the user.
        return new QFilter("memberentity.user", "=", userId)
                .or(new QFilter("memberleaderentity.userleader", "=", userId));
    }

    @Override
    public DynamicObject getCommEvalDataByBidId(Object bidProjectId, String selectFields) {
        return getEvalData(bidProjectId, BidOpenTypeEnum.BUSSINESS.getValue(), selectFields);
    }

    @Override
    public DynamicObject getCommOpenDataByBidId(Object bidProjectId, String selectFields) {
        return getOpenData(bidProjectId, BidOpenTypeEnum.BUSSINESS.getValue(), selectFields);
    }

    @Override
    public DynamicObject getLastestAnswerQuestionRecobybidprojectid(Object bidProjectId) {
        // Same query as getAnswerQuestionRecobybidprojectid but ordered newest first, keeping only
        // the head.
        return first(BusinessDataServiceHelper.load(BidUtils.getFormIdByProject("answerquestion_reco", bidProjectId),
                "id,billno,billstatus,createtime", getProjectFilters(bidProjectId), "createtime desc"));
    }

    @Override
    public DynamicObject getLastestBidBustalkRecobybidprojectid(Object bidProjectId) {
        return first(BusinessDataServiceHelper.load(BidUtils.getFormIdByProject("bustalk", bidProjectId),
                "id,billno,billstatus,judge_num", getProjectFilters(bidProjectId), "judge_num desc"));
    }

    @Override
    public DynamicObject getPermissionMember(Object userId, Object bidProjectId, String respBusiness) {
        Long bidProjectPk = BidUtils.toLong(bidProjectId);
        DynamicObject project = BidStepInteractiveHelper.loadProject(bidProjectPk);
        // A null userId or an unknown project yields null before any member is scanned.
        if (project == null || userId == null) {
            return null;
        }
        List<String> respBusinesses = new ArrayList<>();
        respBusinesses.add(respBusiness);
        // 开标、评标经办人也可以只经办其中的技术标或商务标
        if (RespBusiness.BidOpen.getVal().equals(respBusiness)) {
            respBusinesses.add(RespBusiness.TechnicalOpen.getVal());
            respBusinesses.add(RespBusiness.BusinessOpen.getVal());
        } else if (RespBusiness.BidEvaluation.getVal().equals(respBusiness)) {
            respBusinesses.add(RespBusiness.TechnicalEval.getVal());
            respBusinesses.add(RespBusiness.BusinessEval.getVal());
        }
        // Rows are scanned in entry order. The first row for this user that is a director, or
        // whose respbusiness contains an accepted value, is returned.
        for (DynamicObject member : project.getDynamicObjectCollection("memberentity")) {
            DynamicObject user = member.getDynamicObject("user");
            // Ids are compared as strings, so a Long pk still matches a userId passed as a String
            // or another number type.
            if (user == null || !String.valueOf(user.getPkValue()).equals(String.valueOf(userId))) {
                continue;
            }
            // A director row is returned whatever its respbusiness holds.
            if (member.getBoolean("isdirector")) {
                return member;
            }
            String memberRespBusiness = member.getString("respbusiness");
            for (String business : respBusinesses) {
                // respbusiness is tested with a substring check, so any string that contains an
                // accepted value matches.
                if (memberRespBusiness != null && business != null && memberRespBusiness.contains(business)) {
                    return member;
                }
            }
        }
        return null;
    }

    @Override
    public DynamicObject getSingleFormByBidProjectId(String formId, String selectFields, Object bidProjectId) {
        // Excludes both invalid statuses and returns the newest remaining bill.
        return getSingleFormByBidProjectIdCurrent(formId, selectFields, bidProjectId,
                new QFilter("billstatus", "not in", new String[]{BillStatusEnum.INVALID.getVal(), BillStatusEnum.INVALIDXX.getVal()}));
    }

    @Override
    public DynamicObject getSingleFormByBidProjectIdCurrent(String formId, String selectFields, Object bidProjectId) {
        // No status filter is applied, so voided bills can be returned.
        return getSingleFormByBidProjectIdCurrent(formId, selectFields, bidProjectId, null);
    }

    @Override
    public DynamicObject getSingleFormByBidProjectIdCurrent(String formId, String selectFields, Object bidProjectId,
                                                            QFilter filter) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("bidproject.id", "=", bidProjectId));
        if (filter != null) {
            filters.add(filter);
        }
        // Ordered newest first by createtime, so the latest matching bill is the one returned.
        return first(BusinessDataServiceHelper.load(formId, selectFields, filters.toArray(new QFilter[0]),
                "createtime desc"));
    }

    @Override
    public DynamicObject getSingleFormHisByBidProjectId(String formId, String selectFields, Object bidProjectId) {
        // Same query as the three-argument getSingleFormByBidProjectIdCurrent, so no status is
        // excluded.
        return getSingleFormByBidProjectIdCurrent(formId, selectFields, bidProjectId, null);
    }

    @Override
    public DynamicObject getTechEvalDataByBidId(Object bidProjectId, String selectFields) {
        return getEvalData(bidProjectId, BidOpenTypeEnum.TECHNICAL.getValue(), selectFields);
    }

    @Override
    public DynamicObject getTechOpenDataByBidId(Object bidProjectId, String selectFields) {
        return getOpenData(bidProjectId, BidOpenTypeEnum.TECHNICAL.getValue(), selectFields);
    }

    protected DynamicObject getOpenData(Object bidProjectId, String openType, String selectFields) {
        // Opening bills carry their technical or business kind in opentype; a null selectFields
        // falls back to DEFAULT_FIELDS.
        return getSingleFormByBidProjectId(BidUtils.getFormIdByProject("bidopen", bidProjectId),
                selectFields == null ? DEFAULT_FIELDS : selectFields, bidProjectId, openType, "opentype");
    }

    protected DynamicObject getEvalData(Object bidProjectId, String evalType, String selectFields) {
        // Evaluation bills use evaltype for the same technical or business split.
        return getSingleFormByBidProjectId(BidUtils.getFormIdByProject("bidevaluation", bidProjectId),
                selectFields == null ? DEFAULT_FIELDS : selectFields, bidProjectId, evalType, "evaltype");
    }

    protected DynamicObject getSingleFormByBidProjectId(String formId, String selectFields, Object bidProjectId,
                                                        String type, String typeField) {
        // Three filters are ANDed: the project, the type field equal to the given type, and a
        // status outside both invalid values. Rows are ordered newest first by createtime.
        return first(BusinessDataServiceHelper.load(formId, selectFields, new QFilter[]{
                new QFilter("bidproject.id", "=", bidProjectId), new QFilter(typeField, "=", type),
                new QFilter("billstatus", "not in", new String[]{BillStatusEnum.INVALID.getVal(), BillStatusEnum.INVALIDXX.getVal()})},
                "createtime desc"));
    }

    protected QFilter[] getProjectFilters(Object bidProjectId) {
        // Only INVALIDXX is excluded here, so bills in INVALID status stay in the Q&A and business
        // talk results.
        return new QFilter[]{new QFilter("bidproject.id", "=", bidProjectId),
                new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal())};
    }

    protected DynamicObject first(DynamicObject[] bills) {
        // Null-safe head of an array: null or empty input gives null.
        return bills == null || bills.length == 0 ? null : bills[0];
    }
}
