/*
 * Checks and loads a project's bid document bills. checkDocumentAudited reports whether every
 * non-invalid document is AUDITED. checkReviseDocument returns a localized reason why a document
 * cannot be revised, or null when it can. Two loaders return either the full bill or a row of
 * chosen fields.
 */
package kd.scm.bid.business.bill.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.bill.IBidDocumentService;
import kd.scm.bid.business.util.BidUtils;
import kd.scm.bid.common.enums.BillStatusEnum;

public class BidDocumentServiceImpl implements IBidDocumentService {

    /**
     * Base form key; BidUtils adds the app prefix from the project or bill id.
     */
    protected static final String BIDDOCUMENT = "biddocument_edit";

    @Override
    public boolean checkDocumentAudited(Long bidProjectId) {
        // The existence result is negated: true when no document sits outside AUDITED, INVALID and
        // INVALIDXX, which includes a project with no documents at all.
        return !QueryServiceHelper.exists(BidUtils.getFormIdByProject(BIDDOCUMENT, bidProjectId), new QFilter[]{
                new QFilter("bidproject.id", "=", bidProjectId),
                new QFilter("billstatus", "not in", new String[]{BillStatusEnum.AUDITED.getVal(),
                        BillStatusEnum.INVALID.getVal(), BillStatusEnum.INVALIDXX.getVal()})});
    }

    /**
     * Checks run in order (exists, audited, not yet revised), and the first one that fails gives
     * the message.
     */
    @Override
    public String checkReviseDocument(Long bidDocumentId) {
        String formId = BidUtils.getFormIdById(BIDDOCUMENT, bidDocumentId);
        DynamicObject document = QueryServiceHelper.queryOne(formId, "id,billstatus",
                new QFilter[]{new QFilter("id", "=", bidDocumentId)});
        if (document == null) {
            return ResManager.loadKDString("标书编制不存在。", "BidDocumentServiceImpl_0", "scm-bid-business");
        }
        if (!BillStatusEnum.AUDITED.getVal().equals(document.getString("billstatus"))) {
            return ResManager.loadKDString("只有已审核的标书编制才允许修订。", "BidDocumentServiceImpl_1", "scm-bid-business");
        }
        // A bill whose parent is this document means a revision already exists, so a second one is
        // refused.
        if (QueryServiceHelper.exists(formId, new QFilter[]{new QFilter("parent", "=", bidDocumentId)})) {
            return ResManager.loadKDString("该标书编制已有修订单据。", "BidDocumentServiceImpl_2", "scm-bid-business");
        }
        // Null is the only result that allows the revision.
        return null;
    }

    @Override
    public DynamicObject getBidDocumentById(Long bidDocumentId) {
        return BusinessDataServiceHelper.loadSingle(bidDocumentId, BidUtils.getFormIdById(BIDDOCUMENT, bidDocumentId));
    }

    @Override
    public DynamicObject getBidDocumentById(Long bidDocumentId, String selectFields) {
        return QueryServiceHelper.queryOne(BidUtils.getFormIdById(BIDDOCUMENT, bidDocumentId), selectFields,
                new QFilter[]{new QFilter("id", "=", bidDocumentId)});
    }
}
