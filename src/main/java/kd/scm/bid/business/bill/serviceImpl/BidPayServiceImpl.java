/*
 * Reads and updates a bid project's pay bills and pay_list records. The two map getters share
 * queryPayList and getKey, so both maps are keyed by "sectionname-supplier" over the same rows.
 * The realsum map adds up the amounts for each key, while the status map keeps the status of the
 * last row in id order. The update methods load records, set status, add return rows where needed
 * and save.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidPayService;
import kd.scm.bid.business.util.BidUtils;

public class BidPayServiceImpl implements IBidPayService {

    /**
     * Entity suffixes, resolved to full form ids by BidUtils from a project id or a record id.
     */
    protected static final String PAY = "pay";
    protected static final String PAY_LIST = "pay_list";
    /**
     * 缴费记录状态：已打回
     */
    protected static final String STATUS_REPULSE = "4";

    @Override
    public DynamicObject getPayByBidProjectIdAndType(Long bidProjectId, String type) {
        DynamicObject[] pays = BidUtils.loadFull(BidUtils.getFormIdByProject(PAY, bidProjectId), new QFilter[]{
                new QFilter("bidproject.id", "=", bidProjectId), new QFilter("type", "=", type)});
        // Returns the first loaded bill of the given type, or null when none matches.
        return pays.length == 0 ? null : pays[0];
    }

    @Override
    public DynamicObject getPayListById(Long payListId) {
        return BusinessDataServiceHelper.loadSingle(payListId, BidUtils.getFormIdById(PAY_LIST, payListId));
    }

    @Override
    public Map<String, BigDecimal> getPayListRealsumByBidProjectId(Long bidProjectId) {
        Map<String, BigDecimal> realsumMap = new HashMap<>();
        for (DynamicObject payList : queryPayList(bidProjectId)) {
            String key = getKey(payList);
            BigDecimal realsum = payList.getBigDecimal("realsum");
            // A null realsum counts as zero, so its key still appears. Example: two "Lot1-100"
            // rows with 50 and null give 50.
            if (realsum == null) {
                realsum = BigDecimal.ZERO;
            }
            BigDecimal old = realsumMap.get(key);
            // Adds the amount to whatever total the key already holds.
            realsumMap.put(key, old == null ? realsum : old.add(realsum));
        }
        return realsumMap;
    }

    @Override
    public Map<String, String> getPayListStatusByBidProjectId(Long bidProjectId) {
        Map<String, String> statusMap = new HashMap<>();
        for (DynamicObject payList : queryPayList(bidProjectId)) {
            // A later row overwrites an earlier row with the same key. Because queryPayList orders
            // by id, the highest id's status wins.
            statusMap.put(getKey(payList), payList.getString("status"));
        }
        return statusMap;
    }

    @Override
    public void updatePayListReason(List<Long> payListIds, String reason, DynamicObject backUser, Date backDate) {
        // Null or empty input returns before any form lookup.
        if (payListIds == null || payListIds.isEmpty()) {
            return;
        }
        // All ids are loaded from the form resolved for the first id, so every id must belong to
        // that same form.
        String formId = BidUtils.getFormIdById(PAY_LIST, payListIds.get(0));
        DynamicObject[] payLists = BidUtils.loadFull(formId, new QFilter[]{new QFilter("id", "in", payListIds)});
        for (DynamicObject payList : payLists) {
            DynamicObjectCollection payback = payList.getDynamicObjectCollection("payback");
            // Each record gets one new payback row holding the reason, user and time, and its
            // status becomes STATUS_REPULSE.
            DynamicObject backRow = payback.addNew();
            backRow.set("freason", reason);
            backRow.set("backuser", backUser);
            backRow.set("backtime", backDate);
            payList.set("status", STATUS_REPULSE);
        }
        SaveServiceHelper.save(payLists);
    }

    @Override
    public void updatePayListStatus(Long payListId, String status) {
        DynamicObject payList = getPayListById(payListId);
        // A missing record returns without saving.
        if (payList == null) {
            return;
        }
        payList.set("status", status);
        SaveServiceHelper.save(new DynamicObject[]{payList});
    }

    protected DynamicObjectCollection queryPayList(Long bidProjectId) {
        // Fetches only the fields the two maps need, ordered by id, which makes the status map's
        // last-row-wins rule deterministic.
        return QueryServiceHelper.query(BidUtils.getFormIdByProject(PAY_LIST, bidProjectId),
                "id,sectionname,supplier,status,realsum", new QFilter[]{new QFilter("bidproject.id", "=", bidProjectId)},
                "id");
    }

    protected String getKey(DynamicObject payList) {
        String sectionName = payList.getString("sectionname");
        // A null section name becomes "", which gives keys such as "-100". The supplier part is
        // the query row's supplier value, e.g. "Lot1-100".
        return (sectionName == null ? "" : sectionName) + "-" + payList.get("supplier");
    }
}
