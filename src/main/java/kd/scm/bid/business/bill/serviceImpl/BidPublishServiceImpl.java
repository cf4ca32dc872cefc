/*
 * Looks up bid publish bills, either by bill id or as a project's newest bill that is not invalid.
 */
package kd.scm.bid.business.bill.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.bill.IBidPublishService;
import kd.scm.bid.business.util.BidUtils;
import kd.scm.bid.common.enums.BillStatusEnum;

public class BidPublishServiceImpl implements IBidPublishService {

    protected static final String BIDPUBLISH = "bidpublish";

    @Override
    public DynamicObject getBidPublishById(Long bidPublishId) {
        return BusinessDataServiceHelper.loadSingle(bidPublishId, BidUtils.getFormIdById(BIDPUBLISH, bidPublishId));
    }

    @Override
    public DynamicObject getBidPublishByProjectId(Long bidProjectId, String selectFields) {
        // A null selectFields fetches only id. INVALIDXX and INVALID bills are excluded, the
        // newest by createtime is returned, and null is returned when none remain.
        DynamicObjectCollection rows = QueryServiceHelper.query(BidUtils.getFormIdByProject(BIDPUBLISH, bidProjectId),
                selectFields == null ? "id" : selectFields,
                new QFilter[]{new QFilter("bidproject.id", "=", bidProjectId), new QFilter("billstatus", "not in",
                        new String[]{BillStatusEnum.INVALIDXX.getVal(), BillStatusEnum.INVALID.getVal()})},
                "createtime desc");
        return rows.isEmpty() ? null : rows.get(0);
    }
}
