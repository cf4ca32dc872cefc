/*
 * Manages a project's bustalk bills, one per round numbered by judge_num. Queries use the
 * project's form with getProjectFilters, which drops INVALID and INVALIDXX bills, and
 * findMaxJudgenumBustalk orders those rows by judge_num descending to get the latest round.
 * createNextJudge builds the next round from that latest bill only once it is AUDITED: it copies
 * the header fields, the sections, the supplier prices and the detail lines, then saves the new
 * bill. Checking whether bid documents are complete is left to BidDocumentServiceImpl.
 */
package kd.scm.bid.business.bill.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidBustalkService;
import kd.scm.bid.business.util.BidUtils;
import kd.scm.bid.common.enums.BillStatusEnum;

public class BidBustalkServiceImpl implements IBidBustalkService {

    protected static final String BUSTALK = "bustalk";
    /** 报价明细：新一轮按上一轮的明细报价 */
    private static final String[] DETAIL_FIELDS = {"pursupplier", "purentrycontent", "purentryproject", "materialid",
            "materialdes", "resourceitem", "qty", "inclutaxprice", "inclutaxamount", "staxrate", "bd_taxrate", "taxamount",
            "excepttaxamount", "costrate"};

    @Override
    public boolean checkBidDocFinished(Long bidProjectId) {
        // Creates a new service instance per call; that class keeps no state.
        return new BidDocumentServiceImpl().checkDocumentAudited(bidProjectId);
    }

    @Override
    public boolean createNextJudge(Long bidProjectId) {
        DynamicObject last = findMaxJudgenumBustalk(bidProjectId);
        // No new round is made when there is no valid bustalk or the latest one is not AUDITED;
        // false tells the caller nothing was created.
        if (last == null || !BillStatusEnum.AUDITED.getVal().equals(last.getString("billstatus"))) {
            return false;
        }
        String formId = BidUtils.getFormIdByProject(BUSTALK, bidProjectId);
        // The query row carries only id, judge_num and billstatus, so the full bill is loaded to
        // copy its entries.
        DynamicObject lastBustalk = BusinessDataServiceHelper.loadSingle(last.getPkValue(), formId);
        DynamicObject bustalk = BusinessDataServiceHelper.newDynamicObject(formId);
        bustalk.set("bidproject", lastBustalk.get("bidproject"));
        bustalk.set("org", lastBustalk.get("org"));
        // The bill number is copied unchanged, so all rounds share one number and differ only by
        // judge_num.
        bustalk.set("billno", lastBustalk.get("billno"));
        bustalk.set("entitytypeid", formId);
        bustalk.set("billstatus", BillStatusEnum.SAVE.getVal());
        // Example: a latest round with judge_num 2 produces a new bill with judge_num 3.
        bustalk.set("judge_num", lastBustalk.getInt("judge_num") + 1);
        bustalk.set("openonlinesynergy", lastBustalk.get("openonlinesynergy"));
        DynamicObjectCollection sections = bustalk.getDynamicObjectCollection("bidsection");
        for (DynamicObject lastSection : lastBustalk.getDynamicObjectCollection("bidsection")) {
            DynamicObject section = sections.addNew();
            section.set("sectionname", lastSection.get("sectionname"));
            DynamicObjectCollection suppliers = section.getDynamicObjectCollection("supplierentry");
            for (DynamicObject lastSupplier : lastSection.getDynamicObjectCollection("supplierentry")) {
                DynamicObject supplier = suppliers.addNew();
                supplier.set("supplier", lastSupplier.get("supplier"));
                // 上一轮的谈判价作为本轮的上轮报价
                supplier.set("up_price", lastSupplier.get("new_price"));
                supplier.set("uprate", lastSupplier.get("newrate"));
                // The current offer starts equal to the previous one and stays that way until it
                // is edited in the new round.
                supplier.set("new_price", lastSupplier.get("new_price"));
                supplier.set("newrate", lastSupplier.get("newrate"));
            }
            DynamicObjectCollection details = section.getDynamicObjectCollection("supplierdetail");
            for (DynamicObject lastDetail : lastSection.getDynamicObjectCollection("supplierdetail")) {
                DynamicObject detail = details.addNew();
                for (String field : DETAIL_FIELDS) {
                    detail.set(field, lastDetail.get(field));
                }
            }
        }
        // The new round is saved in SAVE status, so it must be audited before createNextJudge can
        // make another.
        SaveServiceHelper.save(new DynamicObject[]{bustalk});
        return true;
    }

    @Override
    public DynamicObjectCollection findBustalkByBidprojectId(Long bidProjectId, String orderBy) {
        // Rows carry only id, judge_num and billstatus; orderBy is passed straight to the query.
        return QueryServiceHelper.query(BidUtils.getFormIdByProject(BUSTALK, bidProjectId), "id,judge_num,billstatus",
                getProjectFilters(bidProjectId), orderBy);
    }

    @Override
    public boolean findBustalkByUnaudit(Long bidProjectId) {
        // True when any bill of the project is in a status other than AUDITED, INVALID or
        // INVALIDXX, that is, a round is still open.
        return QueryServiceHelper.exists(BidUtils.getFormIdByProject(BUSTALK, bidProjectId), new QFilter[]{
                new QFilter("bidproject.id", "=", bidProjectId), new QFilter("billstatus", "not in",
                new String[]{BillStatusEnum.AUDITED.getVal(), BillStatusEnum.INVALID.getVal(), BillStatusEnum.INVALIDXX.getVal()})});
    }

    @Override
    public DynamicObject findMaxJudgenumBustalk(Long bidProjectId) {
        DynamicObjectCollection bustalks = findBustalkByBidprojectId(bidProjectId, "judge_num desc");
        // Null when the project has no valid bustalk.
        return bustalks.isEmpty() ? null : bustalks.get(0);
    }

    @Override
    public DynamicObject getBustalkById(Long bustalkId) {
        // Full bill, with its entries.
        return BusinessDataServiceHelper.loadSingle(bustalkId, BidUtils.getFormIdById(BUSTALK, bustalkId));
    }

    @Override
    public DynamicObject getBustalkById(Long bustalkId, String selectFields) {
        // Single row holding only selectFields.
        return QueryServiceHelper.queryOne(BidUtils.getFormIdById(BUSTALK, bustalkId), selectFields,
                new QFilter[]{new QFilter("id", "=", bustalkId)});
    }

    protected QFilter[] getProjectFilters(Long bidProjectId) {
        return new QFilter[]{new QFilter("bidproject.id", "=", bidProjectId),
                new QFilter("billstatus", "not in", new String[]{BillStatusEnum.INVALID.getVal(), BillStatusEnum.INVALIDXX.getVal()})};
    }
}
