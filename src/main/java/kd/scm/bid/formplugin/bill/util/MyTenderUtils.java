/*
 * Brings suppliers' "my tender" records up to date after a bid decision is approved. It loads the
 * project's tenders whose status is in an allowed set, keys each tender entry by supplier id plus
 * section name, and marks matching entries decided or undecided from the decision's recommended
 * flag. It then derives each unsigned tender's overall status from how many of its entries are
 * decided, and saves every loaded tender.
 */
package kd.scm.bid.formplugin.bill.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.enums.MyTenderStatus;
import kd.scm.bid.common.util.MyTenderStatusUtil;

public class MyTenderUtils {

    /**
     * 评标结果通过，更新对应标段的“我的标书”信息列表上的结果状态
     *
     * @param bidProject
     * @param bidDecision
     * @param sectionId
     * @param supplierEntryColl
     * @param isWin
     * @param getAppId
     */
    public void toUpdateMyTender(DynamicObject bidProject, DynamicObject bidDecision, Object sectionId, DynamicObjectCollection supplierEntryColl, boolean isWin, String getAppId) {
        // Starts from the statuses valid before DECIDED and widens the set so that tenders already
        // at a later stage are reloaded too. A win also admits DECIDED and SIGNED, and a loss
        // admits UNDECIDED. Both cases admit SECTIONAL_SIGNED and SECTIONAL_DECIDED.
        HashSet<MyTenderStatus> myTenderStatuses = MyTenderStatusUtil.getPreviousValidStatus(MyTenderStatus.DECIDED);
        if (isWin) {
            myTenderStatuses.add(MyTenderStatus.DECIDED);
            myTenderStatuses.add(MyTenderStatus.SIGNED);
            myTenderStatuses.add(MyTenderStatus.SECTIONAL_SIGNED);
        } else {
            myTenderStatuses.add(MyTenderStatus.UNDECIDED);
            myTenderStatuses.add(MyTenderStatus.SECTIONAL_SIGNED);
        }
        myTenderStatuses.add(MyTenderStatus.SECTIONAL_DECIDED);

        String selectFields = "bidproject,supplier,entry,entry.sectionname,entry.projectsection,entry.sectionstatus,tenderstatus";
        DynamicObject[] myTenderArr = null;
        // The "bid" app keeps tenders in ten_mytender; any other app id reads resp_mytender with
        // the same fields and filters.
        if ("bid".equals(getAppId)) {
            myTenderArr = BusinessDataServiceHelper.load("ten_mytender", selectFields, new QFilter[]{
                    new QFilter("bidproject", "in", bidProject.getPkValue()),
                    new QFilter("tenderstatus", "in", myTenderStatuses)});
        } else {
            myTenderArr = BusinessDataServiceHelper.load("resp_mytender", selectFields, new QFilter[]{
                    new QFilter("bidproject", "in", bidProject.getPkValue()),
                    new QFilter("tenderstatus", "in", myTenderStatuses)});
        }

        if (myTenderArr.length > 0) {
            // 只取属于决标单所在项目的“我的标书”
            Long bidProjectID = (Long) bidDecision.getDynamicObject("bidproject").getPkValue();
            ArrayList<DynamicObject> targetMyTenderArr = new ArrayList<>();
            for (DynamicObject aMyTender : myTenderArr) {
                if (bidProjectID.compareTo((Long) aMyTender.getDynamicObject("bidproject").getPkValue()) == 0) {
                    targetMyTenderArr.add(aMyTender);
                }
            }
            HashMap<String, DynamicObject> myTenderEntryMap = new HashMap<>();
            for (DynamicObject aMyTender : targetMyTenderArr) {
                // 键为供应商ID加标段名称
                for (DynamicObject aMyTenderEntry : aMyTender.getDynamicObjectCollection("entry")) {
                    // Key is the supplier primary key concatenated directly with the section name,
                    // for example supplier 1001 and section "A1" give "1001A1"; the same
                    // concatenation is used for lookup below, so both must stay identical.
                    myTenderEntryMap.put(aMyTender.getDynamicObject("supplier").getPkValue() + aMyTenderEntry.getString("sectionname"), aMyTenderEntry);
                }
            }
            // Only suppliers present in the passed supplier entries have their section statuses
            // changed, even if the decision lists more.
            HashSet<Object> allSupplierIdSet = new HashSet<>();
            for (DynamicObject supplierEntry : supplierEntryColl) {
                allSupplierIdSet.add(supplierEntry.getDynamicObject("supplier").getPkValue());
            }
            HashSet<Object> supplierIdSet = new HashSet<>();
            // 遍历所有标段，更新标段供应商的报名信息中的标段项状态
            for (DynamicObject bidSectionEntry : bidDecision.getDynamicObjectCollection("bidsection")) {
                DynamicObjectCollection curSupplierEntryColl = bidSectionEntry.getDynamicObjectCollection("supplierentry");
                for (DynamicObject supplierEntry : curSupplierEntryColl) {
                    if (allSupplierIdSet.contains(supplierEntry.getDynamicObject("supplier").getPkValue())) {
                        // Tender entries with no matching supplier/section key are left untouched
                        // and do not mark the supplier as handled.
                        DynamicObject myTenderEntry = myTenderEntryMap.get(supplierEntry.getDynamicObject("supplier").getPkValue() + bidSectionEntry.getString("sectionname"));
                        if (myTenderEntry != null) {
                            if (supplierEntry.getBoolean("isrecommended")) {
                                myTenderEntry.set("sectionstatus", MyTenderStatus.DECIDED);
                            } else {
                                myTenderEntry.set("sectionstatus", MyTenderStatus.UNDECIDED);
                            }
                            // Records suppliers that had at least one section updated; only these
                            // may be set wholly UNDECIDED below.
                            supplierIdSet.add(supplierEntry.getDynamicObject("supplier").getPkValue());
                        }
                    }
                }
            }
            for (DynamicObject myTender : myTenderArr) {
                // Signed and sectionally signed tenders keep their overall status; only their
                // section entries may have changed above.
                if (!myTender.getString("tenderstatus").equals(MyTenderStatus.SIGNED.getValue()) && !myTender.getString("tenderstatus").equals(MyTenderStatus.SECTIONAL_SIGNED.getValue())) {
                    DynamicObjectCollection myTenderEntryColl = myTender.getDynamicObjectCollection("entry");
                    int decidedCount = 0;
                    for (DynamicObject myTenderEntry : myTenderEntryColl) {
                        // valueOf needs the stored section status text to equal an enum constant
                        // name, otherwise it throws IllegalArgumentException.
                        MyTenderStatus myTenderEntryStatus = MyTenderStatus.valueOf(myTenderEntry.getString("sectionstatus"));
                        if (myTenderEntryStatus == MyTenderStatus.DECIDED) {
                            decidedCount++;
                        }
                    }
                    // With 3 entries, 3 decided gives DECIDED, and 1 or 2 decided gives
                    // SECTIONAL_DECIDED. 0 decided gives UNDECIDED only for a handled supplier;
                    // otherwise the status is unchanged. A tender with no entries has 0 == 0 and
                    // becomes DECIDED.
                    if (decidedCount == myTenderEntryColl.size()) {
                        myTender.set("tenderstatus", MyTenderStatus.DECIDED);
                    } else if (decidedCount > 0 && decidedCount < myTenderEntryColl.size()) {
                        myTender.set("tenderstatus", MyTenderStatus.SECTIONAL_DECIDED);
                    } else if (supplierIdSet.contains(myTender.getDynamicObject("supplier").getPkValue()) && decidedCount == 0) {
                        myTender.set("tenderstatus", MyTenderStatus.UNDECIDED);
                    }
                }
            }
            // Saves the whole loaded array in one update, including tenders whose status was not
            // changed.
            SaveServiceHelper.update(myTenderArr);
        }

    }
}
