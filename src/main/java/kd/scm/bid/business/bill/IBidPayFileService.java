/*
 * Contract for reading one attachment record of a payment record by that record's id.
 */
package kd.scm.bid.business.bill;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 缴费记录的附件记录（pay_file）
 */
public interface IBidPayFileService {

    DynamicObject getOneFileRecordByPaylistid(Long payListId, String selectFields);
}
