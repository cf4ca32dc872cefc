/*
 * Looks up one supplier file record by supplier, section and type, across apps through
 * BidUtils.queryOneInApps.
 */
package kd.scm.bid.business.bill.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.scm.bid.business.bill.IBidSupplierFileService;
import kd.scm.bid.business.util.BidUtils;

public class BidSupplierFileServiceImpl implements IBidSupplierFileService {

    @Override
    public DynamicObject getOneFileRecordByIds(Long supplierId, Long sectionId, String type, String selectFields) {
        // All three conditions must match; selectFields decides which fields the returned row
        // carries.
        return BidUtils.queryOneInApps("supplier_file", selectFields, new QFilter[]{
                new QFilter("supplierid", "=", supplierId), new QFilter("sectionid", "=", sectionId),
                new QFilter("type", "=", type)});
    }
}
