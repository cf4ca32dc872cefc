/*
 * Finds a supplier's tender bill for a bid project, picking the tender form from the project's app
 * and returning only the first match, or null when none exists.
 */
package kd.scm.bid.business.bill.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.scm.bid.business.bill.IMyTenderService;
import kd.scm.bid.business.util.BidUtils;

public class MyTenderServiceImpl implements IMyTenderService {

    @Override
    public DynamicObject getMyTenderByBidProjectAndSupplier(Long bidProjectId, Long supplierId) {
        // Projects of the APP_REBM app keep tenders in resp_mytender; all other apps use
        // ten_mytender.
        String formId = BidUtils.APP_REBM.equals(BidUtils.getAppIdById("project", bidProjectId)) ? "resp_mytender"
                : "ten_mytender";
        DynamicObject[] myTenders = BidUtils.loadFull(formId, new QFilter[]{new QFilter("bidproject", "=", bidProjectId),
                new QFilter("supplier", "=", supplierId)});
        return myTenders.length == 0 ? null : myTenders[0];
    }
}
