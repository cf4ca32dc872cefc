/*
 * Deletes or reads the win notice records of one bid project. Both methods resolve the form id
 * from the project through BidUtils.getFormIdByProject with the same base key, and both filter on
 * the bidproject field.
 */
package kd.scm.bid.business.basedata.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.bid.business.basedata.IBidWinNoticeService;
import kd.scm.bid.business.util.BidUtils;

public class BidWinNoticeServiceImpl implements IBidWinNoticeService {

    protected static final String WINNOTICE = "winnotice";

    @Override
    public void deleteWinNoticeByProjectId(Long bidProjectId) {
        // Deletes every record whose bidproject matches, not just one.
        DeleteServiceHelper.delete(BidUtils.getFormIdByProject(WINNOTICE, bidProjectId),
                new QFilter[]{new QFilter("bidproject", "=", bidProjectId)});
    }

    @Override
    public DynamicObject getWinNoticeByProjectId(Long bidProjectId, String selectFields) {
        // No sort order is passed, so when several records match, no field here decides which row
        // is returned.
        return QueryServiceHelper.queryOne(BidUtils.getFormIdByProject(WINNOTICE, bidProjectId), selectFields,
                new QFilter[]{new QFilter("bidproject", "=", bidProjectId)});
    }
}
