/*
 * Serves the bid evaluation step: it loads evaluation bills, score details and price
 * clarifications, finds a supplier's newest business clarification, folds online expert verdicts
 * into a result map and saves supplier scores. In saveSupplierScoreDetail, each row's evaluation
 * bill is found through a shared map so each bill loads once. One score detail per section, expert
 * and supplier is created or updated and saved at once, and the supplier entry scores are then
 * written into the cached bills, which are saved together at the end. Forms are picked per app
 * through BidUtils, from ids or filters.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidEvaluationService;
import kd.scm.bid.business.helper.BidStepInteractiveHelper;
import kd.scm.bid.business.util.BidUtils;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.ClarifyStatusEnum;

public class BidEvaluationServiceImpl implements IBidEvaluationService {

    protected static final String BIDEVALUATION = "bidevaluation";
    protected static final String SCOREDETAIL = "bidevalscoredetail";
    /**
     * 未指明字段时查询的供应商分录字段
     */
    protected static final String ENTRY_FIELDS = "id,entryseq,section.id,supplier.id,supplier.number,supplier.name,score";
    /**
     * 评审结果：合格
     */
    protected static final String EVAL_RESULT_PASS = "1";

    @Override
    public boolean checkNextStepUnStarted(DynamicObject bidProject, BidStepEnum step) {
        return BidStepInteractiveHelper.checkNextStepUnStarted(bidProject, step);
    }

    @Override
    public DynamicObject getBidEvaluation(Long bidEvaluationId) {
        return BusinessDataServiceHelper.loadSingle(bidEvaluationId, BidUtils.getFormIdById(BIDEVALUATION, bidEvaluationId));
    }

    @Override
    public DynamicObject getBusinessDataFromLatestData(Object bidProjectId, Object supplierId, boolean enableMultiSection,
                                                       String sectionName) {
        // clarifysupplier must start with the supplier id.
        QFilter supplierFilter = new QFilter("clarifysupplier", "like", supplierId + "%");
        if (enableMultiSection) {
            // 分标时澄清供应商为“供应商id_标段名称”
            supplierFilter.and(new QFilter("clarifysupplier", "like", "%" + sectionName));
        }
        QFilter[] filters = new QFilter[]{new QFilter("bidproject", "=", bidProjectId), supplierFilter,
                new QFilter("billstatus", "=", "SUBMITTED").or(new QFilter("billstatus", "=", ClarifyStatusEnum.CLARIFIED.getValue())),
                new QFilter("clarifytype", "=", BidOpenTypeEnum.BUSSINESS.getValue())
                        .or(new QFilter("clarifytype", "=", BidOpenTypeEnum.MULTI.getValue())),
                new QFilter("resubmisstenders", "=", Boolean.TRUE)};
        DynamicObject[] clarifies = BusinessDataServiceHelper.load(BidUtils.getFormIdByProject("questionclarify", bidProjectId),
                "id,bidproject,submitdate,billstatus,tenderprice,pricevat,rate,sectionname,clarifysupplier", filters,
                "submitdate desc");
        return clarifies.length == 0 ? null : clarifies[0];
    }

    @Override
    public Map<String, Object> getOnlineEvalResult(String appId, QFilter[] filters) {
        Map<String, Object> result = new HashMap<>();
        // The app id is given by the caller, and the filters are applied unchanged.
        DynamicObject[] onlineBidEvals = BidUtils.loadFull(appId + "_onlinebideval", filters);
        for (DynamicObject onlineBidEval : onlineBidEvals) {
            DynamicObject evaluator = onlineBidEval.getDynamicObject("bidevaluator");
            // Evaluations with no evaluator, and supplier entries with no supplier, add nothing to
            // the map.
            if (evaluator == null) {
                continue;
            }
            Object evaluatorId = evaluator.getPkValue();
            for (DynamicObject section : onlineBidEval.getDynamicObjectCollection("bidsectionenroll")) {
                Object openSectionId = section.get("opensectionid");
                for (DynamicObject supplierEntry : section.getDynamicObjectCollection("supplierentry")) {
                    DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                    if (supplier == null) {
                        continue;
                    }
                    Object supplierId = supplier.getPkValue();
                    // Technical and business verdicts are kept under separate key prefixes, so the
                    // two never overwrite each other.
                    putEvalResult(result, "proficient_tech_", openSectionId, evaluatorId, supplierId,
                            supplierEntry.getString("techevalresult"));
                    putEvalResult(result, "proficient_bus_", openSectionId, evaluatorId, supplierId,
                            supplierEntry.getString("bsevalresult"));
                }
            }
        }
        return result;
    }

    /**
     * 记下一位专家的结论；全体结论在有专家判为不合格时取其结论，否则为合格
     */
    protected void putEvalResult(Map<String, Object> result, String prefix, Object openSectionId, Object evaluatorId,
                                 Object supplierId, String evalResult) {
        // Null or empty verdicts are ignored and create no key.
        if (evalResult == null || evalResult.isEmpty()) {
            return;
        }
        // Per-expert key: prefix + openSectionId_evaluatorId_supplierId, one value for each
        // expert.
        result.put(prefix + openSectionId + "_" + evaluatorId + "_" + supplierId, evalResult);
        // The overall key drops the evaluator. Example: experts answering "1", then "2", then "1"
        // leave the overall value at "2", because a pass never replaces an existing key; among
        // several failing verdicts, the last one wins.
        String key = prefix + openSectionId + "_" + supplierId;
        if (!EVAL_RESULT_PASS.equals(evalResult)) {
            result.put(key, evalResult);
        } else if (!result.containsKey(key)) {
            result.put(key, evalResult);
        }
    }

    @Override
    public DynamicObject getPriceClarify(Long bidEvaluationId, String selectFields) {
        // The app is found from the evaluation id, and one row of that app's price clarification
        // form is returned.
        String appId = BidUtils.getAppIdById(BIDEVALUATION, bidEvaluationId);
        return QueryServiceHelper.queryOne(appId + "_priceclarify", selectFields,
                new QFilter[]{new QFilter("bidevaluation.id", "=", bidEvaluationId)});
    }

    @Override
    public DynamicObjectCollection listBidEvalEntryBySections(Long sectionId, String selectFields) {
        // The form is picked by which app holds an evaluation containing this section.
        String formId = BidUtils.getFormIdByFilters(BIDEVALUATION, new QFilter[]{new QFilter("bidsection.id", "=", sectionId)});
        return BidUtils.querySectionSuppliers(formId, sectionId, selectFields == null ? ENTRY_FIELDS : selectFields);
    }

    @Override
    public DynamicObjectCollection listBidEvalScoreDetailBySections(Long sectionId, String selectFields) {
        QFilter[] filters = new QFilter[]{new QFilter("section", "=", sectionId)};
        // Rows come back sorted by entryseq.
        return QueryServiceHelper.query(BidUtils.getFormIdByFilters(SCOREDETAIL, filters), selectFields, filters,
                "entryseq");
    }

    @Override
    public DynamicObjectCollection listBidEvalScoreDetails(Long bidEvaluationId, String selectFields) {
        String appId = BidUtils.getAppIdById(BIDEVALUATION, bidEvaluationId);
        // All score detail rows of one evaluation, in entryseq order.
        return QueryServiceHelper.query(appId + "_" + SCOREDETAIL, selectFields,
                new QFilter[]{new QFilter("bidevaluation.id", "=", bidEvaluationId)}, "entryseq");
    }

    @Override
    public void saveSupplierScoreDetail(List<HashMap<String, Object>> scoreDetailDataList,
                                        List<HashMap<String, Object>> entryDataList) {
        // Keyed by evaluation pk and shared by both loops, so score updates land on the same
        // in-memory bills that are saved at the end.
        Map<Object, DynamicObject> evaluationMap = new HashMap<>();
        for (HashMap<String, Object> row : scoreDetailDataList) {
            Object sectionId = row.get("section");
            DynamicObject evaluation = getEvaluationBySection(evaluationMap, sectionId);
            DynamicObject supplierEntry = getSupplierEntry(evaluation, sectionId, row.get("supplierid_"));
            // Rows whose section or supplier is not found in any evaluation are skipped; a null
            // evaluation also ends up here.
            if (supplierEntry == null) {
                continue;
            }
            // The app prefix is the entity name before its first underscore, e.g.
            // "bid_bidevaluation" gives form "bid_bidevalscoredetail".
            String formId = evaluation.getDataEntityType().getName().split("_")[0] + "_" + SCOREDETAIL;
            Object proficientId = row.get("proficientid");
            // An existing detail for the same section, expert and supplier is reused, so saving
            // twice updates it rather than adding a second one.
            DynamicObject[] details = BidUtils.loadFull(formId, new QFilter[]{new QFilter("section", "=", sectionId),
                    new QFilter("proficient.id", "=", proficientId),
                    new QFilter("supplier.id", "=", row.get("supplierid_"))});
            DynamicObject detail = details.length > 0 ? details[0] : BusinessDataServiceHelper.newDynamicObject(formId);
            // References are set only on a new detail; a reused one keeps its links.
            if (details.length == 0) {
                detail.set("bidevaluation", evaluation);
                detail.set("section", sectionId);
                detail.set("proficient", BusinessDataServiceHelper.loadSingle(proficientId, "bid_proficient"));
                detail.set("supplier", supplierEntry.getDynamicObject("supplier"));
                detail.set("bidevaluationentry", supplierEntry);
            }
            detail.set("technical", row.get("istechnical"));
            detail.set("commercial", row.get("iscommercial"));
            // Scores are written only when their key is present, so a row without technical_
            // leaves the stored technical score unchanged.
            if (row.containsKey("technical_")) {
                detail.set("technicalscore", row.get("technical_"));
            }
            if (row.containsKey("commercial_")) {
                detail.set("commercialscore", row.get("commercial_"));
            }
            // Each detail is saved on its own inside the loop, before the evaluation bills are
            // saved.
            SaveServiceHelper.save(new DynamicObject[]{detail});
        }
        for (HashMap<String, Object> row : entryDataList) {
            Object sectionId = row.get("section");
            DynamicObject evaluation = getEvaluationBySection(evaluationMap, sectionId);
            DynamicObject supplierEntry = getSupplierEntry(evaluation, sectionId, row.get("supplierid_"));
            if (supplierEntry != null) {
                // The entry score comes from commercial_; a row without that key sets the score to
                // null.
                supplierEntry.set("score", row.get("commercial_"));
            }
        }
        // The cached evaluations, including those whose only change was a score detail link, are
        // saved in one call.
        if (!evaluationMap.isEmpty()) {
            SaveServiceHelper.save(evaluationMap.values().toArray(new DynamicObject[0]));
        }
    }

    /**
     * 标段所在的评标单（整张，同一张只读一次）
     */
    protected DynamicObject getEvaluationBySection(Map<Object, DynamicObject> evaluationMap, Object sectionId) {
        // Checks cached bills first; otherwise it loads by section, caches the first bill found
        // and returns it, or returns null when none is found.
        for (DynamicObject evaluation : evaluationMap.values()) {
            if (getSection(evaluation, sectionId) != null) {
                return evaluation;
            }
        }
        QFilter[] filters = new QFilter[]{new QFilter("bidsection.id", "=", sectionId)};
        String formId = BidUtils.getFormIdByFilters(BIDEVALUATION, filters);
        DynamicObject[] evaluations = BidUtils.loadFull(formId, filters);
        if (evaluations.length == 0) {
            return null;
        }
        evaluationMap.put(evaluations[0].getPkValue(), evaluations[0]);
        return evaluations[0];
    }

    protected DynamicObject getSection(DynamicObject evaluation, Object sectionId) {
        for (DynamicObject section : evaluation.getDynamicObjectCollection("bidsection")) {
            // Ids are compared as strings, so a Long pk matches an id passed as a String or a
            // Long.
            if (String.valueOf(section.getPkValue()).equals(String.valueOf(sectionId))) {
                return section;
            }
        }
        return null;
    }

    protected DynamicObject getSupplierEntry(DynamicObject evaluation, Object sectionId, Object supplierId) {
        if (evaluation == null) {
            return null;
        }
        DynamicObject section = getSection(evaluation, sectionId);
        if (section == null) {
            return null;
        }
        for (DynamicObject supplierEntry : section.getDynamicObjectCollection("supplierentry")) {
            DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
            // Supplier ids are compared as strings, in the same way as section ids.
            if (supplier != null && String.valueOf(supplier.getPkValue()).equals(String.valueOf(supplierId))) {
                return supplierEntry;
            }
        }
        return null;
    }
}
