/*
 * Manages a bid project's question clarification bills: it invalidates and restores them together
 * with an evaluation, checks for pending ones, marks overdue ones, and copies clarified prices
 * back to decision bills. Form ids are app id plus questionclarify, built either from the caller's
 * app id or resolved from the project. Pending means UNCLARIFIED or SUBMITTED status. Checks
 * scoped to the current evaluations start from getCurrentQCListQFilterList, which collects the
 * project's non-INVALIDXX evaluation keys and returns a mutable filter list that callers extend.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IQuestionClarifyService;
import kd.scm.bid.business.util.BidUtils;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.ClarifyStatusEnum;

public class QuestionClarifyServiceImpl implements IQuestionClarifyService {

    /**
     * Base form key, combined with an app id.
     */
    protected static final String QUESTIONCLARIFY = "questionclarify";
    /**
     * 供应商已回复、待确认
     */
    protected static final String STATUS_SUBMITTED = "SUBMITTED";

    /**
     * With invalid set, each non-INVALID clarification of the evaluation stores its current status
     * in sourcebillstatus and becomes INVALID; with invalid cleared, each INVALID one gets that
     * stored status back and sourcebillstatus is emptied.
     */
    @Override
    public void autiAndunAutiInvalidByProject(Long bidEvaluationId, String appId, boolean invalid) {
        String formId = appId + "_" + QUESTIONCLARIFY;
        QFilter evalFilter = new QFilter("bidevaluationid", "=", bidEvaluationId);
        QFilter statusFilter = invalid ? new QFilter("billstatus", "!=", ClarifyStatusEnum.INVALID.getValue())
                : new QFilter("billstatus", "=", ClarifyStatusEnum.INVALID.getValue());
        DynamicObject[] clarifies = BidUtils.loadFull(formId, new QFilter[]{evalFilter, statusFilter});
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject clarify : clarifies) {
            if (invalid) {
                clarify.set("sourcebillstatus", clarify.getString("billstatus"));
                clarify.set("billstatus", ClarifyStatusEnum.INVALID.getValue());
            } else {
                String sourceStatus = clarify.getString("sourcebillstatus");
                // An INVALID bill with no stored status has nothing to restore and stays INVALID.
                if (StringUtils.isEmpty(sourceStatus)) {
                    continue;
                }
                clarify.set("billstatus", sourceStatus);
                clarify.set("sourcebillstatus", "");
            }
            changed.add(clarify);
        }
        // Only the changed bills are saved, in one batch.
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    @Override
    public boolean checkExistQuery(DynamicObject bidEvaluation) {
        String appId = BidUtils.getAppID(bidEvaluation);
        return QueryServiceHelper.exists(appId + "_" + QUESTIONCLARIFY, new QFilter[]{
                new QFilter("bidevaluationid", "=", bidEvaluation.getPkValue()),
                new QFilter("billstatus", "!=", ClarifyStatusEnum.INVALID.getValue())});
    }

    @Override
    public String checkQueryIsProcess(Long bidProjectId, String appId) {
        // Returns a localized message when a pending clarification exists for the project and null
        // otherwise, so a null result means the caller may go on.
        boolean inProcess = QueryServiceHelper.exists(appId + "_" + QUESTIONCLARIFY, new QFilter[]{
                new QFilter("bidproject", "=", bidProjectId), getPendingFilter()});
        if (inProcess) {
            return ResManager.loadKDString("存在处理中的澄清单，请处理完成后再进行操作。", "QuestionClarifyServiceImpl_0",
                    "scm-bid-business");
        }
        return null;
    }

    @Override
    public Boolean checkRepeatedSupplier(Object bidProjectId, String openType, Object supplierId) {
        // clarifysupplier is matched by prefix against the supplier key, the same rule that
        // getLatestClarify applies with startsWith.
        return QueryServiceHelper.exists(BidUtils.getFormIdByProject(QUESTIONCLARIFY, bidProjectId), new QFilter[]{
                new QFilter("bidproject", "=", bidProjectId), new QFilter("opentype", "=", openType),
                new QFilter("clarifysupplier", "like", supplierId + "%"), getPendingFilter()});
    }

    @Override
    public void clarifyWriteBackBidDesicion(String appId, DynamicObject bidProject) {
        Object bidProjectId = bidProject.getPkValue();
        DynamicObject[] decisions = BidUtils.loadFull(appId + "_decision", new QFilter[]{
                new QFilter("bidproject.id", "=", bidProjectId),
                new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal())});
        if (decisions.length == 0) {
            return;
        }
        // Only CLARIFIED clarifications of the business or multi type with resubmisstenders set
        // qualify, sorted newest submitdate first, which getLatestClarify relies on.
        DynamicObjectCollection clarifies = QueryServiceHelper.query(appId + "_" + QUESTIONCLARIFY,
                "id,clarifysupplier,tenderprice,rate,submitdate", new QFilter[]{
                        new QFilter("bidproject", "=", bidProjectId),
                        new QFilter("billstatus", "=", ClarifyStatusEnum.CLARIFIED.getValue()),
                        new QFilter("clarifytype", "in", new String[]{BidOpenTypeEnum.BUSSINESS.getValue(),
                                BidOpenTypeEnum.MULTI.getValue()}),
                        new QFilter("resubmisstenders", "=", Boolean.TRUE)}, "submitdate desc");
        // When multiple sections are enabled, a clarification must also name the section, which is
        // checked by suffix.
        boolean enableMultiSection = QueryServiceHelper.exists(appId + "_project", new QFilter[]{
                new QFilter("id", "=", bidProjectId), new QFilter("enablemultisection", "=", Boolean.TRUE)});
        for (DynamicObject decision : decisions) {
            for (DynamicObject section : decision.getDynamicObjectCollection("bidsection")) {
                String sectionName = section.getString("sectionname");
                for (DynamicObject supplierEntry : section.getDynamicObjectCollection("supplierentry")) {
                    DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                    if (supplier == null) {
                        continue;
                    }
                    DynamicObject clarify = getLatestClarify(clarifies, supplier.getPkValue(), enableMultiSection,
                            sectionName);
                    // Supplier rows without a matching clarification keep their values.
                    if (clarify != null) {
                        supplierEntry.set("tenderprice", clarify.getBigDecimal("tenderprice"));
                        supplierEntry.set("rate", clarify.getBigDecimal("rate"));
                    }
                }
            }
        }
        // Every decision bill is saved, even when no row changed.
        SaveServiceHelper.save(decisions);
    }

    /**
     * 按提交时间倒序的澄清单中，供应商（分标时还要标段）的第一张
     */
    protected DynamicObject getLatestClarify(DynamicObjectCollection clarifies, Object supplierId,
                                             boolean enableMultiSection, String sectionName) {
        // The list is newest first, so the first match is the latest one: for supplier 12 and
        // section S1 with multiple sections enabled, the first clarifysupplier value that starts
        // with 12 and ends with S1 is returned.
        for (DynamicObject clarify : clarifies) {
            String clarifySupplier = clarify.getString("clarifysupplier");
            if (clarifySupplier == null || !clarifySupplier.startsWith(String.valueOf(supplierId))) {
                continue;
            }
            if (enableMultiSection && (sectionName == null || !clarifySupplier.endsWith(sectionName))) {
                continue;
            }
            return clarify;
        }
        return null;
    }

    @Override
    public String getBidEvalutionStatus(Object bidProjectId, String openType) {
        DynamicObjectCollection evaluations = QueryServiceHelper.query(
                BidUtils.getFormIdByProject("bidevaluation", bidProjectId), "id,billstatus",
                getEvaluationFilters(bidProjectId, openType), "createtime desc");
        return evaluations.isEmpty() ? "" : evaluations.get(0).getString("billstatus");
    }

    @Override
    public List<QFilter> getCurrentQCListQFilterList(Object bidProjectId, String openType) {
        DynamicObjectCollection evaluations = QueryServiceHelper.query(
                BidUtils.getFormIdByProject("bidevaluation", bidProjectId), "id",
                getEvaluationFilters(bidProjectId, openType));
        List<Object> evaluationIds = new ArrayList<>();
        for (DynamicObject evaluation : evaluations) {
            evaluationIds.add(evaluation.get("id"));
        }
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("bidproject", "=", bidProjectId));
        if (StringUtils.isNotEmpty(openType)) {
            qFilters.add(new QFilter("opentype", "=", openType));
        }
        qFilters.add(new QFilter("bidevaluationid", "in", evaluationIds));
        return qFilters;
    }

    @Override
    public Boolean judgeHaveUnClarifiedData(Object bidProjectId, String evalType) {
        List<QFilter> qFilters = getCurrentQCListQFilterList(bidProjectId, evalType);
        // Adds the pending status filter to the current-evaluation filters.
        qFilters.add(getPendingFilter());
        return QueryServiceHelper.exists(BidUtils.getFormIdByProject(QUESTIONCLARIFY, bidProjectId),
                qFilters.toArray(new QFilter[0]));
    }

    @Override
    public void refreshCurrentQCListData(Object bidProjectId, String openType) {
        List<QFilter> qFilters = getCurrentQCListQFilterList(bidProjectId, openType);
        // Clarifications still UNCLARIFIED after their deadline, measured against the server's
        // current time, are moved to NOCLARIFIED.
        qFilters.add(new QFilter("billstatus", "=", ClarifyStatusEnum.UNCLARIFIED.getValue()));
        qFilters.add(new QFilter("clarifydeadline", "<", new Date()));
        DynamicObject[] clarifies = BidUtils.loadFull(BidUtils.getFormIdByProject(QUESTIONCLARIFY, bidProjectId),
                qFilters.toArray(new QFilter[0]));
        for (DynamicObject clarify : clarifies) {
            clarify.set("billstatus", ClarifyStatusEnum.NOCLARIFIED.getValue());
        }
        // Saves only when something matched.
        if (clarifies.length > 0) {
            SaveServiceHelper.save(clarifies);
        }
    }

    /**
     * 待澄清或供应商已回复待确认
     */
    protected QFilter getPendingFilter() {
        return new QFilter("billstatus", "in", new String[]{ClarifyStatusEnum.UNCLARIFIED.getValue(), STATUS_SUBMITTED});
    }

    /**
     * Selects the project's non-INVALIDXX evaluations, filtering by evaltype only when openType is
     * non-empty.
     */
    protected QFilter[] getEvaluationFilters(Object bidProjectId, String openType) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("bidproject.id", "=", bidProjectId));
        filters.add(new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal()));
        if (StringUtils.isNotEmpty(openType)) {
            filters.add(new QFilter("evaltype", "=", openType));
        }
        return filters.toArray(new QFilter[0]);
    }
}
