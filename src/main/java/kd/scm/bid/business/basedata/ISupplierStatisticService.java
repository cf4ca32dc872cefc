package kd.scm.bid.business.basedata;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 供应商统计（被邀请次数等）
 */
public interface ISupplierStatisticService {

    /**
     * 供应商的统计记录（实体 formId，如 bid_supplierstatistic）
     */
    DynamicObject getSupplierStatistic(Long supplierId, String formId);

    /**
     * 按供应商累加被邀请次数（可为负），没有统计记录时新建
     */
    void insertSupplierInvitedQty(Map<Long, Integer> invitedQtyMap, String formId);
}
