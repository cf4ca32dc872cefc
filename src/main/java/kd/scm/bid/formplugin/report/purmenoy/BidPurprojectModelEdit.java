/*
 * Fills a purchase-mode statistics report whose rows are organizations plus a total row with no
 * organization. When the main grid "reportlistap" receives rows, processRowData builds a query
 * filter from the report filters in getQFilter, and buildModepeData loads bid_report_data records
 * for the rows' organizations, groups them by organization and purchase mode, and writes counts,
 * amounts and percentage shares into columns named by BidPurprojectConst prefixes plus the mode
 * id. The processed rows are sorted and cached as JSON in the page cache, where the qingview
 * operation reads them. Hyperlinks on the total count and per-mode count columns open a detail
 * report filtered to the clicked organization and mode.
 */
package kd.scm.bid.formplugin.report.purmenoy;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.bid.common.report.RptFilterUtil;

public class BidPurprojectModelEdit extends AbstractReportFormPlugin implements HyperLinkClickListener, ListRowClickListener {

    @Override
    public void beforeBindData(EventObject e) {
        getPageCache().put("billType", getView().getEntityId());
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration hyperLinkClick would not receive clicks on the report list's
        // link cells.
        ReportList reportlist= (ReportList)this.getView().getControl("reportlistap");
        reportlist.addHyperClickListener(this);

    }

    public void preProcessExportData(List<AbstractReportColumn> exportColumns, DynamicObjectCollection data, NumberFormatProvider numberFormatProvider) {
        super.preProcessExportData(exportColumns, data, numberFormatProvider);
    }

    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        // Only the main report list is enriched; rows of other grids pass straight to the
        // superclass.
        if ("reportlistap".equals(gridPK)) {
            QFilter qFilter = getQFilter();
            // An empty page skips the load, so no query runs and the cached rowData is not
            // replaced.
            if (!CollectionUtils.isEmpty(rowData)) {
               buildModepeData(rowData, qFilter);
            }
        }
        // The superclass sees the rows after the computed columns have been written into them.
        super.processRowData(gridPK, rowData, queryParam);
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Opens bid_modelqing in a new main tab and hands it the JSON rows that buildModepeData
        // last cached, so it depends on rows having been processed first.
        if ("qingview".equals(operateKey)) {
            String appId = getAppId();
            String rowData = getPageCache().get("rowData");
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(appId + "_modelqing");
            formShowParameter.setCustomParam("rowData", rowData);
            formShowParameter.setCustomParam("appId", appId);
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setStatus(OperationStatus.ADDNEW);
            this.getView().showForm(formShowParameter);
        }
    }

    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
    }


    /**
     * 构建采购方式统计数据
     */
    public void buildModepeData(DynamicObjectCollection rowDataList, QFilter qFilter) {
        // Collects the ids of rows that have an organization; the row without one is the total row
        // and is filled later from the running sums.
        List<Long> orgIdList = new ArrayList();
        for (DynamicObject rowData : rowDataList) {
            DynamicObject org = rowData.getDynamicObject("org");
            if (org != null) {
                orgIdList.add(org.getLong("id"));
            }
        }
        // Narrows the caller's filter in place to those organizations, so the load returns only
        // records the visible rows need.
        qFilter.and(new QFilter("org.id", "in", orgIdList));
        String selectFields = "org, org.orgname,  totalnumber, toltalfinalprice, totalprice,purmode";
        // Loads bid_report_data records with only the fields read below.
        DynamicObject[] reportDataCol = BusinessDataServiceHelper.load(getAppId() + "_report_data", selectFields, new QFilter[]{qFilter});
        // Groups the loaded records by organization id; only each list's size and contents are
        // used, not the order within it.
        Map<Long, List<DynamicObject>> orgPurTypeMap = new HashMap(16);
        for (DynamicObject reportData : reportDataCol) {
            Long orgId = reportData.getDynamicObject("org").getLong("id");
            List<DynamicObject> orgPurTypeList = orgPurTypeMap.get(orgId);
            if (!CollectionUtils.isEmpty(orgPurTypeList)) {
                orgPurTypeList.add(reportData);
            } else {
                orgPurTypeList = new ArrayList<>();
                orgPurTypeList.add(reportData);
            }
            orgPurTypeMap.put(orgId, orgPurTypeList);
        }

        // Running totals for the total row: record count, sum of row amounts, and per-mode sums
        // keyed by mode id. They grow while iterating, so the total row reflects only organization
        // rows that come before it in rowDataList.
        Long sumTotalNumber = 0l;
        BigDecimal sumRealProjectPeriod = BigDecimal.ZERO;
        Map<String, Map<String, Object>> sumPurTypeMap = new HashMap();

        for (DynamicObject rowData : rowDataList) {
            DynamicObject org = rowData.getDynamicObject("org");
            // An organization with no loaded records keeps count 0 and gets no per-mode columns.
            Long currentOrgTotalNumber = 0l;
            BigDecimal currentOrgTotalTotalPrice = BigDecimal.ZERO;
            if (org != null) {
                Long orgId = org.getLong("id");
                List<DynamicObject> orgPurTypeList = orgPurTypeMap.get(orgId);
                if (!CollectionUtils.isEmpty(orgPurTypeList)) {
                    // The organization's count is every loaded record, including those with no
                    // purchase mode, while the per-mode groups below drop those, so the mode
                    // shares can add up to less than 100%.
                    currentOrgTotalNumber = (long) orgPurTypeList.size();
                    // The amount base is the row's own toltalfinalprice, copied into totalprice,
                    // not a sum of the loaded records.
                    currentOrgTotalTotalPrice = rowData.getBigDecimal("toltalfinalprice");
                    // The overall count adds the same per-organization size, feeding the total
                    // row.
                    sumTotalNumber = sumTotalNumber + orgPurTypeList.size();
                    rowData.set("totalprice", currentOrgTotalTotalPrice);
                    if (currentOrgTotalTotalPrice != null) {
                        // Rounding mode 5 is half-down; each addition rounds the running sum to
                        // two decimals.
                        sumRealProjectPeriod = sumRealProjectPeriod.add(currentOrgTotalTotalPrice).setScale(2, 5);
                    }

                    //按照采购方式的进行分组, 求不同采购方式的数量
                    Map<String, List<DynamicObject>> orgPurTypeGroupMap = orgPurTypeList.stream().filter(item -> null != item.getDynamicObject("purmode")).collect(Collectors.groupingBy(item -> item.getDynamicObject("purmode").getString("id")));

                    // For each mode, four columns are named by prefix plus mode id, e.g. mode id
                    // 123 gives tenderNumber_123, tenderProNumber_123, sumZhongMoney_123 and
                    // sumProMoney_123; the same keys index the per-mode sum map.
                    for (Map.Entry<String, List<DynamicObject>> orgPurTypeGroupMapData : orgPurTypeGroupMap.entrySet()) {
                        List<DynamicObject> orgPurTypeGroupList = orgPurTypeGroupMapData.getValue();
                        String purTypeId = orgPurTypeGroupMapData.getKey();
                        String typeTotal = BidPurprojectConst.TENDER_PRO_NUMBER_PREFIX + purTypeId;
                        String typeproPreiod = BidPurprojectConst.TENDER_PRO_PERIOD_PREFIX + purTypeId;
                        String typeZhong = BidPurprojectConst.SUM_ZHONG_Money_PREFIX + purTypeId;
                        String typesumPro = BidPurprojectConst.SUM_PRO_PERIOD_PREFIX + purTypeId;
                        // The per-mode sum map is shared across organizations, so a mode seen in
                        // several rows accumulates into one entry.
                        Map<String, Object> sumPurTypeDetailMap = sumPurTypeMap.get(purTypeId);
                        if(sumPurTypeDetailMap == null){
                            sumPurTypeDetailMap = new HashMap<>();
                        }
                        long currentPurTypeNumber = 0l;
                        BigDecimal currentTotalPrice = BigDecimal.ZERO;
                        if (!CollectionUtils.isEmpty(orgPurTypeGroupList)) {
                            currentPurTypeNumber = orgPurTypeGroupList.size();
                            // Counts are stored as boxed Long at the put below, which makes this
                            // cast hold.
                            Long sumPurTypeNumber = (Long) sumPurTypeDetailMap.get(typeTotal);
                            if (sumPurTypeNumber != null) {
                                sumPurTypeNumber += currentPurTypeNumber;
                            } else {
                                sumPurTypeNumber = currentPurTypeNumber;
                            }
                            // The row gets this organization's count; the summed count goes only
                            // into the per-mode map.
                            rowData.set(typeTotal, currentPurTypeNumber);
                            sumPurTypeDetailMap.put(typeTotal, sumPurTypeNumber);
                            // 业务模式招标数占比
                            if (currentOrgTotalNumber > 0l) {
                                // Count share: e.g. 3 of 4 records gives 0.7500 at scale 4
                                // half-down, times 100 is 75.0000, shown as "75.00%". Multiplying
                                // a scale-4 value by 100 leaves its last two decimals zero, so
                                // setScale(2) needs no rounding mode.
                                BigDecimal bigDecimal = new BigDecimal(currentPurTypeNumber).divide(new BigDecimal(currentOrgTotalNumber), 4, 5);
                                bigDecimal = bigDecimal.multiply(new BigDecimal(100)).setScale(2);
                                rowData.set(typeproPreiod, bigDecimal.toString() + "%");
                            }
                            // Sums toltalfinalprice over this mode's records, skipping nulls.
                            for (DynamicObject orgPurTypeGroup : orgPurTypeGroupList) {
                                BigDecimal realToltalfinalprice = orgPurTypeGroup.getBigDecimal("toltalfinalprice");
                                if (realToltalfinalprice != null) {
                                    currentTotalPrice = currentTotalPrice.add(realToltalfinalprice);
                                }
                            }
                            rowData.set(typeZhong, currentTotalPrice);

                            // 中标金额占总实施项目期数
                            if (currentOrgTotalTotalPrice != null && currentOrgTotalTotalPrice.compareTo(BigDecimal.ZERO) != 0) {
                                // Amount share uses the row's amount as base, e.g. 250 of 1000
                                // gives "25.00%"; a null or zero base leaves the column unset.
                                BigDecimal bigDecimal = currentTotalPrice.divide(currentOrgTotalTotalPrice, 4, 5);
                                bigDecimal = bigDecimal.multiply(new BigDecimal(100)).setScale(2);
                                rowData.set(typesumPro, bigDecimal.toString() + "%");
                            }


                            //行数据计算结束, 累加到汇总Map
                            BigDecimal sumPurTypePrice = (BigDecimal) sumPurTypeDetailMap.get(typeZhong);
                            // 采购方式的累加总金额
                            if (sumPurTypePrice != null) {
                                // The first amount for a mode is stored unrounded; later additions
                                // round to two decimals half-down.
                                sumPurTypePrice = sumPurTypePrice.add(currentTotalPrice).setScale(2, 5);
                            } else {
                                sumPurTypePrice = currentTotalPrice;
                            }
                            sumPurTypeDetailMap.put(typeZhong, sumPurTypePrice);

                        }

                        // Written back on every pass so a newly created detail map is kept.
                        sumPurTypeMap.put(purTypeId, sumPurTypeDetailMap);
                    }
                }

                // Reached for every organization row, with or without loaded records, so name and
                // count are always set.
                rowData.set("orgname", org.getString("name"));

                rowData.set("totalnumber", currentOrgTotalNumber);
            } else {
                // A row without organization is treated as the total row and labelled with the
                // localized total text.
                rowData.set("orgname", ResManager.loadKDString("合计", "BidEfficiencyPurType_3", "scm-bid-formplugin", new Object[0]));

                rowData.set("totalnumber", sumTotalNumber);
                // The total row's amount is the rounded sum of organization row amounts and is the
                // base for its amount shares.
                rowData.set("totalprice", sumRealProjectPeriod);
                // Each mode's totals are recomputed against the overall sums, e.g. 5 of 20 records
                // gives "25.00%"; count and amount columns are written only when their share can
                // be computed.
                for (Map.Entry<String, Map<String, Object>> sumPurTypeMapData : sumPurTypeMap.entrySet()) {
                    String key = sumPurTypeMapData.getKey();
                    Map<String, Object> sumPurTypeDetailMap = sumPurTypeMapData.getValue();
                    if(CollectionUtils.isEmpty(sumPurTypeDetailMap)){
                        continue;
                    }
                    String typeTotal = BidPurprojectConst.TENDER_PRO_NUMBER_PREFIX + key;
                    String typeproPreiod = BidPurprojectConst.TENDER_PRO_PERIOD_PREFIX + key;
                    String typeZhong = BidPurprojectConst.SUM_ZHONG_Money_PREFIX + key;
                    String typesumPro = BidPurprojectConst.SUM_PRO_PERIOD_PREFIX + key;
                    Long typeTotalLong = (Long)sumPurTypeDetailMap.get(typeTotal);
                    BigDecimal typeZhongBig = (BigDecimal)sumPurTypeDetailMap.get(typeZhong);
                    //业务模式占比
                    if (sumTotalNumber != null && sumTotalNumber > 0l && typeTotalLong != null) {
                        BigDecimal bigDecimal = new BigDecimal(typeTotalLong).divide(new BigDecimal(sumTotalNumber), 4, 5);
                        bigDecimal = bigDecimal.multiply(new BigDecimal(100)).setScale(2);
                        rowData.set(typeproPreiod, bigDecimal.toString() + "%");
                        rowData.set(typeTotal, typeTotalLong);
                    }

                    // 中标金额占总实施项目期数
                    if (sumRealProjectPeriod != null && sumRealProjectPeriod.compareTo(BigDecimal.ZERO) != 0 && typeZhongBig != null) {
                        BigDecimal bigDecimal =  typeZhongBig.divide(sumRealProjectPeriod, 4, 5);
                        bigDecimal = bigDecimal.multiply(new BigDecimal(100)).setScale(2);
                        rowData.set(typesumPro, bigDecimal.toString() + "%");
                        rowData.set(typeZhong, typeZhongBig);
                    }
                }
            }
        }

        // 按照组织排序, 合计行置于最后
        Collections.sort(rowDataList, new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                // Rows with an organization sort by ascending org id; a row with no org compares
                // as 0 and is pushed after the others, so the total row ends up last.
                Long org1 = o1.getDynamicObject("org") != null ? o1.getDynamicObject("org").getLong("id") : 0l;
                Long org2 = o2.getDynamicObject("org") != null ? o2.getDynamicObject("org").getLong("id") : 0l;
                if(org1 == 0l){
                    return 1;
                }
                if(org2 == 0l){
                    return -1;
                }
               return Long.compare(org1, org2);
            }
        });

        // Caches the sorted rows as JSON for the qingview operation.
        getPageCache().put("rowData", SerializationUtils.toJsonString(rowDataList));
    }

    /**
     * 获取过滤条件
     */
    public QFilter getQFilter() {
        // Builds the query on records with decision status "crs", translating the report's filter
        // items: bidmode.id and bidmode.name map to purmode fields, while purmodel, setupdate and
        // decisiondate keep their names. Any other item, such as an organization filter, is
        // ignored here; the organization restriction comes from buildModepeData.
        List<FilterItemInfo> filterItemList = getView().getQueryParam().getFilter().getFilterItems();
        // Scopes the query to records whose entitytypeid is bid_report_data.
        QFilter qFilter = new QFilter("entitytypeid", "=", getAppId() + "_report_data");
        qFilter.and(new QFilter("decisionstatus", "=", "crs"));
        for (FilterItemInfo filterItemInfo : filterItemList) {
            if ("bidmode.id".equals(filterItemInfo.getPropName())) {
                qFilter.and(new QFilter("purmode.id", filterItemInfo.getCompareType(), filterItemInfo.getValue()));
                continue;
            }
            if ("bidmode.name".equals(filterItemInfo.getPropName())) {
                qFilter.and(new QFilter("purmode.name", filterItemInfo.getCompareType(), filterItemInfo.getValue()));
                continue;
            }
            if ("purmodel".equals(filterItemInfo.getPropName())) {
                qFilter.and(new QFilter("purmodel", filterItemInfo.getCompareType(), filterItemInfo.getValue()));
                continue;
            }
            if ("setupdate".equals(filterItemInfo.getPropName())) {

                QFilter setupDateQFilter = new QFilter("setupdate", filterItemInfo.getCompareType(), filterItemInfo.getValue());
                    setupDateQFilter.and(new QFilter("setupdate", filterItemInfo.getCompareType(), filterItemInfo.getValue()));
                qFilter.and(setupDateQFilter);
                continue;
            }
            if ("decisiondate".equals(filterItemInfo.getPropName())) {
                QFilter decisiondate = new QFilter("decisiondate", filterItemInfo.getCompareType(), filterItemInfo.getValue());
                decisiondate.and(new QFilter("decisiondate", filterItemInfo.getCompareType(), filterItemInfo.getValue()));
                qFilter.and(decisiondate);
                continue;
            }
        }
        return qFilter;
    }

    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Two link types are handled: totalnumber and per-mode count columns. A share column such
        // as tenderProNumber_123 does not contain "tenderNumber_" and so opens nothing.
        if("totalnumber".equals(evt.getFieldName())){
            if ("totalnumber".equals(evt.getFieldName())) {
                // The detail report bid_newdetailquery receives the current query parameters plus
                // an organization filter for the clicked row.
                ReportQueryParam reportQueryParam = RptFilterUtil.copyQueryParam(this.getView().getQueryParam());
                ReportShowParameter showParameter = new ReportShowParameter();
                showParameter.setFormId(this.getAppId() + "_newdetailquery");
                if (reportQueryParam != null) {
                    int rowIndex = evt.getRowIndex();
                    ReportList billList = (ReportList) this.getView().getControl("reportlistap");
                    DynamicObject rowData = billList.getReportModel().getRowData(rowIndex);
                    DynamicObject org = rowData.getDynamicObject("org");
                    // For the total row there is no org, so the detail keeps whatever organization
                    // filter the query already had.
                    if (org != null) {
                        //查询条件中有组织
                        List<FilterItemInfo> filterItemList = reportQueryParam.getFilter().getFilterItems();
                        // With no filter items, an orgfilter.id "in" filter for the clicked
                        // organization is added.
                        if (CollectionUtils.isEmpty(filterItemList)) {
                            //查询过滤条件为空
                            FilterItemInfo filterItemInfo = new FilterItemInfo();
                            filterItemInfo.setPropName("orgfilter.id");
                            filterItemInfo.setCompareType("in");
                            filterItemInfo.setValue(org.getPkValue());
                            filterItemList.add(filterItemInfo);
                        } else {
                            boolean existBidOrgFlag = false;
                            for (FilterItemInfo filterItemInfo : filterItemList) {
                                // An existing organization filter is repointed at the clicked row
                                // instead of adding a second one.
                                if("orgfilter.id".equals(filterItemInfo.getPropName())){
                                    filterItemInfo.setValue(org.getPkValue());
                                    existBidOrgFlag = true;
                                    continue;
                                }
                                if("orgfilter.name".equals(filterItemInfo.getPropName())){
                                    // An "is not null" name filter becomes a like match on the org
                                    // name; a "!=" filter with blank value is left as is, and any
                                    // other name filter gets the org name as its value.
                                    if(filterItemInfo.getCompareType().equals("is not null")){
                                        filterItemInfo.setCompareType("like");
                                        filterItemInfo.setValue(org.getString("name"));
                                    }else if(!filterItemInfo.getCompareType().equals("!=") || !StringUtils.isBlank(filterItemInfo.getValue().toString())){
                                        filterItemInfo.setValue(org.getString("name"));
                                    }
                                    existBidOrgFlag = true;
                                    continue;
                                }
                            }
                            if(!existBidOrgFlag){
                                FilterItemInfo filterItemInfo = new FilterItemInfo();
                                filterItemInfo.setPropName("orgfilter.id");
                                filterItemInfo.setCompareType("in");
                                filterItemInfo.setValue(org.getPkValue());
                                filterItemList.add(filterItemInfo);
                            }
                        }
                    }
                    Map<String,Object> customParam = reportQueryParam.getCustomParam();
                    // Passes decision type "crs" to the detail report, matching the decisionstatus
                    // used by getQFilter.
                    customParam.put("decitiontype","crs");
                }

                showParameter.setQueryParam(reportQueryParam);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.ADDNEW);
                this.getView().showForm(showParameter);
            }
        } else if(evt.getFieldName().contains(BidPurprojectConst.TENDER_PRO_NUMBER_PREFIX)){
            ReportQueryParam reportQueryParam = RptFilterUtil.copyQueryParam(this.getView().getQueryParam());
            ReportShowParameter showParameter = new ReportShowParameter();
            showParameter.setFormId(this.getAppId() + "_newdetailquery");
            // The mode id is the text after the first underscore: "tenderNumber_123" splits into
            // [tenderNumber, 123], giving 123.
            String[] typeIDs = evt.getFieldName().split("_");
            String typeid = null;
            if(typeIDs.length>1){
                typeid = typeIDs[1];
            }
            if (reportQueryParam != null) {
                int rowIndex = evt.getRowIndex();
                ReportList billList = (ReportList) this.getView().getControl("reportlistap");
                DynamicObject rowData = billList.getReportModel().getRowData(rowIndex);
                DynamicObject org = rowData.getDynamicObject("org");
                if (org != null) {
                    //查询条件中有组织
                    List<FilterItemInfo> filterItemList = reportQueryParam.getFilter().getFilterItems();
                    if (CollectionUtils.isEmpty(filterItemList)) {
                        //查询过滤条件为空
                        FilterItemInfo filterItemInfo = new FilterItemInfo();
                        filterItemInfo.setPropName("orgfilter.id");
                        filterItemInfo.setCompareType("in");
                        filterItemInfo.setValue(org.getPkValue());
                        filterItemList.add(filterItemInfo);
                        if(typeid != null){
                            FilterItemInfo filterItemInfotypr = new FilterItemInfo();
                            filterItemInfotypr.setPropName("bidmode.id");
                            filterItemInfotypr.setCompareType("in");
                            // Long.parseLong expects the suffix to be numeric; the suffixes come
                            // from the purmode id strings used in buildModepeData.
                            filterItemInfotypr.setValue(Long.parseLong(typeid));
                            filterItemList.add(filterItemInfotypr);
                        }
                    } else {
                        boolean existBidOrgFlag = false;
                        for (FilterItemInfo filterItemInfo : filterItemList) {
                            if("orgfilter.id".equals(filterItemInfo.getPropName())){
                                filterItemInfo.setValue(org.getPkValue());
                                existBidOrgFlag = true;
                                continue;
                            }
                            if("orgfilter.name".equals(filterItemInfo.getPropName())){
                                if(filterItemInfo.getCompareType().equals("is not null")){
                                    filterItemInfo.setCompareType("like");
                                    filterItemInfo.setValue(org.getString("name"));
                                }else if(!filterItemInfo.getCompareType().equals("!=") || !StringUtils.isBlank(filterItemInfo.getValue().toString())){
                                    filterItemInfo.setValue(org.getString("name"));
                                }
                                existBidOrgFlag = true;
                            }
                        }
                        if(!existBidOrgFlag){
                            FilterItemInfo filterItemInfo = new FilterItemInfo();
                            filterItemInfo.setPropName("orgfilter.id");
                            filterItemInfo.setCompareType("in");
                            filterItemInfo.setValue(org.getPkValue());
                            filterItemList.add(filterItemInfo);
                        }
                            // The mode filter is appended even when a bidmode filter already
                            // exists in the query.
                            if(typeid != null){
                                FilterItemInfo filterItemInfotypr = new FilterItemInfo();
                                filterItemInfotypr.setPropName("bidmode.id");
                                filterItemInfotypr.setCompareType("in");
                                filterItemInfotypr.setValue(Long.parseLong(typeid));
                                filterItemList.add(filterItemInfotypr);
                            }
                    }
                }else{
                    // On the total row only the mode filter is added, so the detail spans all
                    // organizations the query already allows.
                    List<FilterItemInfo> filterItemList = reportQueryParam.getFilter().getFilterItems();
                    if(typeid != null){
                        FilterItemInfo filterItemInfotypr = new FilterItemInfo();
                        filterItemInfotypr.setPropName("bidmode.id");
                        filterItemInfotypr.setCompareType("in");
                        filterItemInfotypr.setValue(Long.parseLong(typeid));
                        filterItemList.add(filterItemInfotypr);
                    }
                }
                Map<String,Object> customParam = reportQueryParam.getCustomParam();
                customParam.put("decitiontype","crs");
            }

            showParameter.setQueryParam(reportQueryParam);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.ADDNEW);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Prefix for every entity and form id used here, giving bid_report_data, bid_modelqing and
     * bid_newdetailquery.
     */
    public String getAppId() {
        return "bid";
    }
}
