/*
 * Keeps one statistic record per supplier in a form chosen by the caller, and adds invitation
 * counts to it. insertSupplierInvitedQty looks up each supplier's existing record through
 * getSupplierStatistic. When none exists, it creates one with a zero count. It then adds the
 * supplied amount and saves all touched records in a single batch.
 */
package kd.scm.bid.business.basedata.serviceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.basedata.ISupplierStatisticService;
import kd.scm.bid.business.util.BidUtils;

public class SupplierStatisticServiceImpl implements ISupplierStatisticService {

    protected static final String INVITEDQTY = "invitedqty";

    @Override
    public DynamicObject getSupplierStatistic(Long supplierId, String formId) {
        // Loads full records; when a supplier has several, only the first one returned is used.
        DynamicObject[] statistics = BidUtils.loadFull(formId, new QFilter[]{new QFilter("supplier", "=", supplierId)});
        return statistics.length == 0 ? null : statistics[0];
    }

    @Override
    public void insertSupplierInvitedQty(Map<Long, Integer> invitedQtyMap, String formId) {
        List<DynamicObject> statistics = new ArrayList<>();
        for (Map.Entry<Long, Integer> entry : invitedQtyMap.entrySet()) {
            DynamicObject statistic = getSupplierStatistic(entry.getKey(), formId);
            if (statistic == null) {
                statistic = BusinessDataServiceHelper.newDynamicObject(formId);
                statistic.set("supplier", BusinessDataServiceHelper.loadSingle(entry.getKey(), "bd_supplier"));
                statistic.set(INVITEDQTY, 0);
            }
            // A null count in the map adds nothing. For example, an existing 3 plus an entry of 2
            // stores 5, while an existing 3 plus null stays 3. A new supplier starts from 0.
            int qty = statistic.getInt(INVITEDQTY) + (entry.getValue() == null ? 0 : entry.getValue());
            statistic.set(INVITEDQTY, qty);
            statistics.add(statistic);
        }
        // An empty map produces no save call.
        if (!statistics.isEmpty()) {
            SaveServiceHelper.save(statistics.toArray(new DynamicObject[0]));
        }
    }
}
