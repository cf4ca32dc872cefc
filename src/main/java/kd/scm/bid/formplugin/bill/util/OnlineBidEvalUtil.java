/*
 * Turns cached online-evaluation score grids, one JSON string per section id, into rows for
 * saving. For each section it reads the row positions of the technical, commercial and overall
 * total rows, and each item row becomes one record per supplier. The total rows become one record
 * per supplier with that supplier's sub-totals and total. Both lists from all sections are handed
 * to the evaluation service in a single save call.
 */
package kd.scm.bid.formplugin.bill.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.scm.bid.business.bill.IOnlineBidEvalService;
import kd.scm.bid.business.bill.serviceImpl.OnlineBidEvalServiceImpl;

public class OnlineBidEvalUtil {

    /**
     * Protected so callers or subclasses can supply another service implementation before saving.
     */
    protected IOnlineBidEvalService onlineBidEvalService = new OnlineBidEvalServiceImpl();

    /**
     * 保存计分项评审数据
     *
     * @param cacheOnlineBidEvalScoreData
     */
    public void saveOnlineBidEvalScoreData(Map<Long, String> cacheOnlineBidEvalScoreData, String appId) {
        OnlineBidEvalScoreUtil onlineBidEvalScoreUtil = new OnlineBidEvalScoreUtil();
        List<HashMap<String, Object>> onlineBidEvalScoreList = new ArrayList<HashMap<String, Object>>();
        List<HashMap<String, Object>> entryDataList = new ArrayList<HashMap<String, Object>>();
        for (Map.Entry<Long, String> cacheOnlineBidEvalScore : cacheOnlineBidEvalScoreData.entrySet()) {
            Long sectionId = cacheOnlineBidEvalScore.getKey();
            // Row indices of the summary rows; every row before the "totalscore" row is an
            // evaluation-item row, except the two sub-total rows.
            Map<String, Integer> totalRowIndexMap = onlineBidEvalScoreUtil.getTotalRowIndex(sectionId, appId);
            int technicalTotalScoreIndex = totalRowIndexMap.get("technicalscore").intValue();
            int commercialTotalScoreIndex = totalRowIndexMap.get("commercialscore").intValue();
            int scoreIndex = totalRowIndexMap.get("totalscore").intValue();
            // Columns come in pairs, a "supplierid_…" key followed by its "suppscore_…" key, and
            // the loops below rely on that order.
            List<String> supplierColumnKeyList = onlineBidEvalScoreUtil.getOnlineBidEvalSupplierColumnKeys(null, sectionId, appId);
            String cacheOnlineBidEvalScoreCollStr = cacheOnlineBidEvalScore.getValue();
            // The cached JSON is read back as a list of ordered maps, one per grid row.
            List<LinkedHashMap<String, Object>> onlineBidEvalScoreDataList = (List<LinkedHashMap<String, Object>>) SerializationUtils
                    .fromJsonString(cacheOnlineBidEvalScoreCollStr, Object.class);
            // A null or empty grid skips the section entirely, including its totals.
            if (onlineBidEvalScoreDataList != null && onlineBidEvalScoreDataList.size() > 0) {
                // 计分项逐项评审结果
                for (int i = 0; i < scoreIndex; i++) {
                    // For example, with technical at 3, commercial at 6 and total at 7, rows 0-2
                    // and 4-5 are saved as item scores.
                    if (i != technicalTotalScoreIndex && i != commercialTotalScoreIndex) {
                        LinkedHashMap<String, Object> rowData = onlineBidEvalScoreDataList.get(i);
                        Long evalItemId = (Long) rowData.get("evalitemid");
                        HashMap<String, Object> data = new HashMap<String, Object>(16);
                        for (int j = 0; j < supplierColumnKeyList.size(); j++) {
                            String columnKey = supplierColumnKeyList.get(j);
                            // Each supplier id column starts a new record; the following score
                            // column fills that same record.
                            if (columnKey.startsWith("supplierid_")) {
                                data = new HashMap<String, Object>();
                                onlineBidEvalScoreList.add(data);
                                data.put("section", sectionId);
                                data.put("evalitemid", evalItemId);
                                data.put("supplierid_", rowData.get(columnKey));
                            } else if (columnKey.startsWith("suppscore_")) {
                                data.put("suppscore_", rowData.get(columnKey));
                            }
                        }
                    }
                }
                // 各供应商的总分
                LinkedHashMap<String, Object> technicalTotalRowData = null;
                // An index of 0 or less is treated as "no such sub-total row", so that score is
                // left out of the totals record.
                if (technicalTotalScoreIndex > 0) {
                    technicalTotalRowData = onlineBidEvalScoreDataList.get(technicalTotalScoreIndex);
                }
                LinkedHashMap<String, Object> commercialTotalRowData = null;
                if (commercialTotalScoreIndex > 0) {
                    commercialTotalRowData = onlineBidEvalScoreDataList.get(commercialTotalScoreIndex);
                }
                // The overall total row must exist at the "totalscore" index; it supplies both the
                // supplier id and the total score.
                LinkedHashMap<String, Object> totalRowData = onlineBidEvalScoreDataList.get(scoreIndex);
                HashMap<String, Object> data = new HashMap<String, Object>(16);
                for (int i = 0; i < supplierColumnKeyList.size(); i++) {
                    String columnKey = supplierColumnKeyList.get(i);
                    if (columnKey.startsWith("supplierid_")) {
                        data = new HashMap<String, Object>();
                        entryDataList.add(data);
                        data.put("section", sectionId);
                        data.put("supplierid_", totalRowData.get(columnKey));
                    } else if (columnKey.startsWith("suppscore_")) {
                        if (technicalTotalRowData != null) {
                            data.put("technicalscore", technicalTotalRowData.get(columnKey));
                        }
                        if (commercialTotalRowData != null) {
                            data.put("commercialscore", commercialTotalRowData.get(columnKey));
                        }
                        data.put("totalscore", totalRowData.get(columnKey));
                    }
                }
            }
        }
        // Called once even when no section produced data, in which case both lists are empty.
        onlineBidEvalService.saveSupplierScoreDetail(onlineBidEvalScoreList, entryDataList);
    }
}
