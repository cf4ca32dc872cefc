/*
 * Contract for bid evaluation. It checks whether the next step has started and reads evaluation
 * bills, price clarifications, supplier entries and expert score details per bill or per section.
 * It collects online evaluation results into keyed maps; for example, section 11, expert 22 and
 * supplier 33 give proficient_tech_11_22_33, and the all-expert key proficient_tech_11_33. It also
 * saves expert score details and supplier totals from lists of field maps.
 */
package kd.scm.bid.business.bill;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.scm.bid.common.enums.BidStepEnum;

/**
 * 评标
 */
public interface IBidEvaluationService {

    /**
     * 下一环节是否尚未开始
     */
    boolean checkNextStepUnStarted(DynamicObject bidProject, BidStepEnum step);

    /**
     * Evaluation bill by id.
     */
    DynamicObject getBidEvaluation(Long bidEvaluationId);

    /**
     * 供应商最近一次提交的商务（或综合）询标回复：tenderprice、rate、submitdate 等
     */
    DynamicObject getBusinessDataFromLatestData(Object bidProjectId, Object supplierId, boolean enableMultiSection,
                                                String sectionName);

    /**
     * 在线评标专家的评审结果：键为 proficient_tech_/proficient_bus_ + 开标标段id + _专家id + _供应商id（每位专家），
     * 以及 proficient_tech_/proficient_bus_ + 开标标段id + _供应商id（全体专家的结论）
     */
    Map<String, Object> getOnlineEvalResult(String appId, QFilter[] filters);

    /**
     * 评标单的价格澄清
     */
    DynamicObject getPriceClarify(Long bidEvaluationId, String selectFields);

    /**
     * 评标单某标段的供应商分录
     */
    DynamicObjectCollection listBidEvalEntryBySections(Long sectionId, String selectFields);

    /**
     * 评标单某标段的专家评分明细
     */
    DynamicObjectCollection listBidEvalScoreDetailBySections(Long sectionId, String selectFields);

    /**
     * 评标单的专家评分明细
     */
    DynamicObjectCollection listBidEvalScoreDetails(Long bidEvaluationId, String selectFields);

    /**
     * 保存专家评分明细（proficientid、supplierid_、section、istechnical、iscommercial、technical_、commercial_）
     * 与供应商总分（section、supplierid_、commercial_）
     */
    void saveSupplierScoreDetail(List<HashMap<String, Object>> scoreDetailDataList,
                                 List<HashMap<String, Object>> entryDataList);
}
