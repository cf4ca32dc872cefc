/*
 * Looks up the single payment-file record of a payment list, reading from the pay_file entity of
 * whichever app the list belongs to.
 */
package kd.scm.bid.business.bill.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.bill.IBidPayFileService;
import kd.scm.bid.business.util.BidUtils;

public class BidPayFileServiceImpl implements IBidPayFileService {

    @Override
    public DynamicObject getOneFileRecordByPaylistid(Long payListId, String selectFields) {
        // The app id found for this payment list becomes the entity prefix, e.g. an app id of bid
        // reads bid_pay_file, and only the fields in selectFields are loaded.
        String appId = BidUtils.getAppIdById("pay_list", payListId);
        return QueryServiceHelper.queryOne(appId + "_pay_file", selectFields,
                new QFilter[]{new QFilter("paylistid", "=", payListId)});
    }
}
