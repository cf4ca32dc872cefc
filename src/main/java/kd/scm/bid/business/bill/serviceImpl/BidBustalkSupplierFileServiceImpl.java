/*
 * Reads bustalk file records from the fixed bid_bustalk_file form, which has no app prefix, and
 * returns single query rows.
 */
package kd.scm.bid.business.bill.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.bill.IBidBustalkSupplierFileService;

public class BidBustalkSupplierFileServiceImpl implements IBidBustalkSupplierFileService {

    protected static final String BUSTALK_FILE = "bid_bustalk_file";

    @Override
    public DynamicObject getAttachmentFileObject(Object sectionId) {
        // Only the comFile record of the section is returned, as one row with id, status and
        // sectionid.
        return QueryServiceHelper.queryOne(BUSTALK_FILE, "id,status,sectionid", new QFilter[]{
                new QFilter("sectionid", "=", sectionId), new QFilter("type", "=", "comFile")});
    }

    @Override
    public DynamicObject getOneFileRecordByIds(Long supplierId, Long sectionId, String type, String selectFields) {
        // A record is identified by supplier, section and type together; the caller chooses the
        // columns.
        return QueryServiceHelper.queryOne(BUSTALK_FILE, selectFields, new QFilter[]{
                new QFilter("supplierid", "=", supplierId), new QFilter("sectionid", "=", sectionId),
                new QFilter("type", "=", type)});
    }
}
