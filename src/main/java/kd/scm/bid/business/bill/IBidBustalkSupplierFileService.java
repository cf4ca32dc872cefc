package kd.scm.bid.business.bill;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 商务谈判供应商文件记录（bid_bustalk_file）
 */
public interface IBidBustalkSupplierFileService {

    /**
     * 供应商商务标文件记录
     */
    DynamicObject getAttachmentFileObject(Object sectionId);

    /**
     * 供应商、标段（分录）与文件类型（techFile、comFile、otherFile）对应的文件记录
     */
    DynamicObject getOneFileRecordByIds(Long supplierId, Long sectionId, String type, String selectFields);
}
