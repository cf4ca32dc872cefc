package kd.scm.bid.business.bill;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 开标供应商的投标文件记录（supplier_file）
 */
public interface IBidSupplierFileService {

    /**
     * 供应商分录、标段与文件类型对应的文件记录
     */
    DynamicObject getOneFileRecordByIds(Long supplierId, Long sectionId, String type, String selectFields);
}
