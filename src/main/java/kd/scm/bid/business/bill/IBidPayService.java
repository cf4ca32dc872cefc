/*
 * Contract for payment bills and their per-supplier payment records. It looks them up by project
 * and type, and returns per-supplier paid sums and statuses keyed by section name and supplier id;
 * for example, section A and supplier 7 give A-7. It also updates statuses and records send-backs.
 */
package kd.scm.bid.business.bill;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 缴费（pay）与缴费记录（pay_list）
 */
public interface IBidPayService {

    /**
     * 项目某缴费类型的缴费单
     */
    DynamicObject getPayByBidProjectIdAndType(Long bidProjectId, String type);

    /**
     * Payment record by id.
     */
    DynamicObject getPayListById(Long payListId);

    /**
     * 项目各供应商的实缴金额，键为“标段名-供应商id”（不分标段时为“-供应商id”）
     */
    Map<String, BigDecimal> getPayListRealsumByBidProjectId(Long bidProjectId);

    /**
     * 项目各供应商的缴费状态，键同上
     */
    Map<String, String> getPayListStatusByBidProjectId(Long bidProjectId);

    /**
     * 打回缴费记录：记下打回原因、打回人、打回时间，状态改为已打回
     */
    void updatePayListReason(List<Long> payListIds, String reason, DynamicObject backUser, Date backDate);

    /**
     * Sets the status of one payment record.
     */
    void updatePayListStatus(Long payListId, String status);
}
