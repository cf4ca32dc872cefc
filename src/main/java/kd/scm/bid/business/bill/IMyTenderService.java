/*
 * Contract for reading a supplier's my-tender record on one bid project.
 */
package kd.scm.bid.business.bill;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 供应商的我的投标（ten_mytender，地产为 resp_mytender）
 */
public interface IMyTenderService {

    DynamicObject getMyTenderByBidProjectAndSupplier(Long bidProjectId, Long supplierId);
}
