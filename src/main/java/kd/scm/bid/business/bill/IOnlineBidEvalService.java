/*
 * Contract for online evaluation by experts. It creates one not-started bill per expert from the
 * opening bill and deletes not-started ones. It reads item details, item counts, score details and
 * supplier entries, and saves item scores and supplier totals from field maps.
 */
package kd.scm.bid.business.bill;

import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 在线评标
 */
public interface IOnlineBidEvalService {

    /**
     * 按开标单生成各评标专家的（未开始的）在线评标单
     */
    void createByLastStep(DynamicObject bidProject);

    /**
     * 删除项目未开始的在线评标单
     */
    void deleteNextStepUnStarted(DynamicObject bidProject);

    /**
     * 评标内容明细（开标单上的评标内容行：type、item、standard、score、weight）
     */
    DynamicObject getEvalItemDetail(Long evalItemId);

    /**
     * Online evaluation bill by id.
     */
    DynamicObject getOnlineBidEval(Long onlineBidEvalId);

    /**
     * 标段某类型（技术、商务）的评标内容项数
     */
    int getTypeItemCount(Long sectionId, String type);

    /**
     * Score details of one section, read under the given app.
     */
    DynamicObjectCollection listOnlineScoreDetailBySections(Long sectionId, String selectFields, String appId);

    /**
     * Score details of one online evaluation bill, read under the given app.
     */
    DynamicObjectCollection listOnlineScoreDetails(Long onlineBidEvalId, String selectFields, String appId);

    /**
     * 在线评标单（实体 entityName）某标段的供应商分录
     */
    DynamicObjectCollection listOnlineSupplierDetailBySections(Long sectionId, String selectFields, String entityName);

    /**
     * 保存各评标内容的供应商得分（section、evalitemid、supplierid_、suppscore_）
     * 与供应商的技术、商务、总分（section、supplierid_、technicalscore、commercialscore、totalscore）
     */
    void saveSupplierScoreDetail(List<HashMap<String, Object>> scoreDataList, List<HashMap<String, Object>> entryDataList);
}
