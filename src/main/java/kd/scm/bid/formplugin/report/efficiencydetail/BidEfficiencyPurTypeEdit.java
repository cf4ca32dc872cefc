/*
 * Fills the purchase-type efficiency report. When the grid "reportlistap" delivers its rows, the
 * code loads the matching records of the app's "_report_data" entity and groups them by purchasing
 * organisation, then by purchase type. It writes per-type counts, percentage shares and average
 * real project periods into each organisation row, and writes grand totals into the row that has
 * no organisation. getQFilter turns the report's filter panel items into a query condition, and
 * buildPurTypeData adds the organisations found in the rows before loading. The finished rows are
 * sorted by organisation id and cached as JSON under "rowData", which the "qingview" operation
 * passes to a chart form. Clicking a count cell opens the app's detail query report, with the
 * clicked organisation and purchase type added to the current filter.
 */
package kd.scm.bid.formplugin.report.efficiencydetail;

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
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.bid.common.report.RptFilterUtil;

/**
 * 投标效率统计明细表-采购类型统计
 */
public class BidEfficiencyPurTypeEdit extends AbstractReportFormPlugin implements HyperLinkClickListener {

    @Override
    public void beforeBindData(EventObject e) {
        // Keeps the id of the entity shown by this view in the page cache under "billType" before
        // data is bound.
        this.getPageCache().put("billType", this.getView().getEntityId());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin for hyperlink clicks on the report grid, so hyperLinkClick below
        // handles drill-down from the count columns.
        ReportList reportlist = this.getControl("reportlistap");
        reportlist.addHyperClickListener(this);

    }

    @Override
    public void preProcessExportData(List<AbstractReportColumn> exportColumns, DynamicObjectCollection data, NumberFormatProvider numberFormatProvider) {
        // Export formatting is left to the base class; the computed columns are exported as
        // processRowData set them.
        super.preProcessExportData(exportColumns, data, numberFormatProvider);
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {

        // 数据源
        if("reportlistap".equals(gridPK)){
            // The filter is rebuilt from the current query parameters each time rows arrive, so it
            // reflects the filter panel at query time.
            QFilter qFilter = getQFilter();
            // An empty page goes straight to the base class without loading anything.
            if (!CollectionUtils.isEmpty(rowData)) {
                // 构建统计数据
                buildPurTypeData(rowData, qFilter);
            }
        }
        // Runs after the statistics are written, so the base class receives the filled and sorted
        // rows.
        super.processRowData(gridPK, rowData, queryParam);
    }

    /**
     * 采购类型统计查询条件
     */
    public QFilter getQFilter() {
        // Each filter panel item is mapped to a field of the report data entity; items with any
        // other property name are ignored.
        List<FilterItemInfo> filterItemList = this.getView().getQueryParam().getFilter().getFilterItems();
        // Restricts the query to records whose entity type is the app's report data entity, e.g.
        // app code "abc" gives "abc_report_data".
        QFilter qFilter = new QFilter("entitytypeid", QCP.equals, this.getAppId() + "_report_data");
        // Only records with decision status "crs" are counted; the drill-down passes the same
        // value as "decitiontype", so the detail report matches.
        qFilter.and(new QFilter("decisionstatus", QCP.equals, "crs"));
        for (FilterItemInfo filterItemInfo : filterItemList) {
            // 采购类型
            if ("bidpurtype.id".equals(filterItemInfo.getPropName())) {
                // The panel field bidpurtype maps to purtype on the report data entity; the
                // panel's compare type and value are reused unchanged.
                qFilter.and(new QFilter("purtype.id", filterItemInfo.getCompareType(), filterItemInfo.getValue()));
                continue;
            }

            // 采购类型名称
            if ("bidpurtype.name".equals(filterItemInfo.getPropName())) {
                qFilter.and(new QFilter("purtype.name", filterItemInfo.getCompareType(), filterItemInfo.getValue()));
                continue;
            }

            // 寻源类型
            if ("purmodel".equals(filterItemInfo.getPropName())) {
                qFilter.and(new QFilter("purmodel", filterItemInfo.getCompareType(), filterItemInfo.getValue()));
                continue;
            }

            // 立项日期
            if ("setupdate".equals(filterItemInfo.getPropName())) {
                // Date conditions keep the compare type chosen in the panel, so the comparison
                // entered there is passed through as entered.
                QFilter setupDateQFilter = new QFilter("setupdate", filterItemInfo.getCompareType(), filterItemInfo.getValue());
                setupDateQFilter.and(new QFilter("setupdate", filterItemInfo.getCompareType(), filterItemInfo.getValue()));
                qFilter.and(setupDateQFilter);
                continue;
            }

            // 定标日期
            if ("decisiondate".equals(filterItemInfo.getPropName())) {
                QFilter decisionDateFilter = new QFilter("decisiondate", filterItemInfo.getCompareType(), filterItemInfo.getValue());
                decisionDateFilter.and(new QFilter("decisiondate", filterItemInfo.getCompareType(), filterItemInfo.getValue()));
                qFilter.and(decisionDateFilter);
                continue;
            }
        }
        // The returned filter does not yet hold the organisation condition; buildPurTypeData adds
        // it.
        return qFilter;

    }

    /**
     * 采购类型统计表数据构建
     *
     * @param rowDataList 数据源
     * @param qFilter     过滤条件
     */
    public void buildPurTypeData(DynamicObjectCollection rowDataList, QFilter qFilter) {
        // 采购组织集合
        List<Long> orgIdList = new ArrayList<Long>();
        // Collects the organisation ids of every row that has one; the total row, which has no
        // organisation, adds nothing.
        for (DynamicObject rowData : rowDataList) {
            DynamicObject org = rowData.getDynamicObject("org");
            if (org != null) {
                orgIdList.add(org.getLong("id"));
            }
        }

        // Limits the load to the organisations shown on this page.
        qFilter.and(new QFilter("org.id", QCP.in, orgIdList));

        // Only org, realprojectperiod and purtype are read from the loaded records below; the
        // other select items are constant placeholders.
        String selectFields = "org, null as orgname, realprojectperiod, 0 as totalnumber, 0 as avgperiod, 0 as consignavgperiod, purtype";

        // 报表中间表数据
        DynamicObject[] reportDataCol = BusinessDataServiceHelper.load(this.getAppId() + "_report_data", selectFields, new QFilter[]{qFilter});

        // 采购组织分组数据
        Map<Long, List<DynamicObject>> orgPurTypeMap = new HashMap<Long, List<DynamicObject>>(16);
        // Groups the loaded records by organisation id; every loaded record is expected to carry
        // an org, since getLong is called on it directly.
        for (DynamicObject reportData : reportDataCol) {
            Long orgId = reportData.getDynamicObject("org").getLong("id");
            List<DynamicObject> orgPurTypeList = orgPurTypeMap.get(orgId);
            if (!CollectionUtils.isEmpty(orgPurTypeList)) {
                orgPurTypeList.add(reportData);
            } else {
                orgPurTypeList = new ArrayList<DynamicObject>();
                orgPurTypeList.add(reportData);
            }
            // For a new organisation this stores the newly created list; for a list already in the
            // map it re-stores the same list.
            orgPurTypeMap.put(orgId, orgPurTypeList);
        }

        // 采购合计数据
        Long sumTotalNumber = 0L;
        // Grand totals over the organisation rows processed so far in the loop below: record
        // count, summed real period, and, per purchase type, a map of count and period sums keyed
        // by the same column keys as the rows.
        Long sumRealProjectPeriod = 0L;
        Map<String, Map<String, Long>> sumPurTypeMap = new HashMap<String, Map<String, Long>>();

        // The total row is filled from accumulators built in earlier iterations. Its figures cover
        // all organisations only if it comes after every organisation row in the incoming list,
        // because the sort happens after this loop.
        for (DynamicObject rowData : rowDataList) {
            // 采购组织
            DynamicObject org = rowData.getDynamicObject("org");
            // 当前采购组织合计投标项目数量
            Long currentOrgTotalNumber = 0L;
            // 当前采购组织合计实际周期
            Long currentOrgTotalRealProjectPeriod = 0L;

            if (org != null) {
                // 采购组织不为空，按照采购类型统计
                Long orgId = org.getLong("id");
                List<DynamicObject> orgPurTypeList = orgPurTypeMap.get(orgId);
                if (!CollectionUtils.isEmpty(orgPurTypeList)) {
                    // The organisation total counts every loaded record, including records with no
                    // purchase type, so one organisation's type shares need not add up to 100%.
                    currentOrgTotalNumber = Long.valueOf(orgPurTypeList.size());
                    sumTotalNumber += orgPurTypeList.size();

                    // 采购类型分组数据
                    Map<String, List<DynamicObject>> orgPurTypeGroupMap = orgPurTypeList.stream().filter(item -> null != item.getDynamicObject("purtype"))
                            .collect(Collectors.groupingBy(item -> item.getDynamicObject("purtype").getString("id")));

                    // Makes one pass per purchase type present for this organisation; a type with
                    // no records for the organisation gets no columns set on that row.
                    for (Map.Entry<String, List<DynamicObject>> orgPurTypeGroupMapData : orgPurTypeGroupMap.entrySet()) {
                        // 采购类型分组数据
                        List<DynamicObject> orgPurTypeGroupList = orgPurTypeGroupMapData.getValue();
                        // 采购类型id
                        String purTypeId = orgPurTypeGroupMapData.getKey();
                        // 投标项目数量
                        String tenderNumberKey = BidEfficiencyConst.TENDER_NUMBER_PREFIX + purTypeId;
                        // 平均周期
                        String tenderPeriodKey = BidEfficiencyConst.TENDER_AVG_PERIOD_PREFIX + purTypeId;
                        // 投标项目占比
                        String tenderProportionKey = BidEfficiencyConst.TENDER_NUMBER_PROPORTION_PREFIX + purTypeId;

                        // The per-type accumulator map is created on first use and stored into
                        // sumPurTypeMap at the end of this iteration.
                        Map<String, Long> sumPurTypeDetailMap = sumPurTypeMap.get(purTypeId);
                        if (sumPurTypeDetailMap == null) {
                            sumPurTypeDetailMap = new HashMap<String, Long>();
                        }

                        long currentPurTypeNumber = 0L;
                        BigDecimal currentPurTypeAvgPeriod = BigDecimal.ZERO;
                        Long currentPurTypeTotalProjectPeriod = 0L;

                        if (!CollectionUtils.isEmpty(orgPurTypeGroupList)) {
                            currentPurTypeNumber = orgPurTypeGroupList.size();
                            Long sumPurTypeNumber = sumPurTypeDetailMap.get(tenderNumberKey);
                            if (sumPurTypeNumber != null) {
                                sumPurTypeNumber += currentPurTypeNumber;
                            } else {
                                sumPurTypeNumber = currentPurTypeNumber;
                            }
                            // The count for this type, summed across organisations, is stored
                            // under the same key that the row column uses.
                            sumPurTypeDetailMap.put(tenderNumberKey, sumPurTypeNumber);

                            for (DynamicObject orgPurTypeGroup : orgPurTypeGroupList) {

                                // Records with no real period still count in the number of
                                // projects, so they lower the averages instead of being skipped.
                                Long realProjectPeriod = orgPurTypeGroup.getLong("realprojectperiod");
                                if (realProjectPeriod != null) {
                                    currentPurTypeTotalProjectPeriod += realProjectPeriod;
                                    currentOrgTotalRealProjectPeriod += realProjectPeriod;
                                    sumRealProjectPeriod += realProjectPeriod;
                                }
                            }
                            Long purTypeTotalTenderPeriod = sumPurTypeDetailMap.get(tenderPeriodKey);
                            if (purTypeTotalTenderPeriod != null) {
                                purTypeTotalTenderPeriod += currentPurTypeTotalProjectPeriod;
                            } else {
                                purTypeTotalTenderPeriod = currentPurTypeTotalProjectPeriod;
                            }
                            // Under the average-period key the accumulator holds the summed
                            // period, not an average; the total row divides it later.
                            sumPurTypeDetailMap.put(tenderPeriodKey, purTypeTotalTenderPeriod);

                            // Average for this organisation and type, rounded to 2 decimals with
                            // rounding mode 4 (half up). Example: periods 10 and 15 give 25 / 2 =
                            // 12.50. The divisor is the group size, which is at least 1 here.
                            currentPurTypeAvgPeriod = BigDecimal.valueOf(currentPurTypeTotalProjectPeriod).divide(BigDecimal.valueOf(currentPurTypeNumber), 2, 4);
                        }

                        // 按采购类型组。采购组织：投标项目数量
                        double value = (double) currentPurTypeNumber / currentOrgTotalNumber * 100;
                        BigDecimal tenderProPortion = BigDecimal.valueOf(value).setScale(2, 4);
                        // Values are written under column keys made of a prefix constant followed
                        // by the purchase type id.
                        rowData.set(tenderNumberKey, currentPurTypeNumber);
                        rowData.set(tenderProportionKey, tenderProPortion + "%");
                        rowData.set(tenderPeriodKey, currentPurTypeAvgPeriod);
                        sumPurTypeMap.put(purTypeId, sumPurTypeDetailMap);
                    }
                }

                // 按采购组织统计，当前组织平均周期：实际周期合计/投标项目数量
                rowData.set("orgname", org.getString("name"));
                // An organisation with no loaded records keeps its avgperiod unchanged and gets a
                // total of 0. Example: periods 10, 15 and 5 over 3 records give 30 / 3 = 10.00.
                if (currentOrgTotalNumber > 0) {
                    BigDecimal currentOrgBidAvgPeriod = BigDecimal.valueOf(currentOrgTotalRealProjectPeriod).divide(BigDecimal.valueOf(currentOrgTotalNumber), 2, 4);
                    rowData.set("avgperiod", currentOrgBidAvgPeriod);
                }

                rowData.set("totalnumber", currentOrgTotalNumber);
            } else {
                // 合计部分，所有采购组织平均周期等于所有实际周期合计除以投标项目数量
                rowData.set("orgname", ResManager.loadKDString("合计", "BidEfficiencyPurType_3", "scm-bid-formplugin", new Object[0]));
                // The total row takes its label from the resource string and the count summed over
                // all preceding organisation rows.
                rowData.set("totalnumber", sumTotalNumber);
                if (sumTotalNumber.intValue() > 0) {
                    // Average over all organisations, computed as a double and then rounded half
                    // up to 2 decimals, e.g. 60 / 4 = 15.00.
                    double value = (double) sumRealProjectPeriod / sumTotalNumber;
                    BigDecimal sumBidAvgPeriod = BigDecimal.valueOf(value).setScale(2, 4);
                    rowData.set("avgperiod", sumBidAvgPeriod);
                }

                // Writes one set of type columns to the total row for each purchase type seen in
                // any organisation.
                for (Map.Entry<String, Map<String, Long>> sumPurTypeMapData : sumPurTypeMap.entrySet()) {
                    String key = sumPurTypeMapData.getKey();
                    Map<String, Long> sumPurTypeDetailMap = sumPurTypeMapData.getValue();
                    if (!CollectionUtils.isEmpty(sumPurTypeDetailMap)) {
                        String tenderNumberKey = BidEfficiencyConst.TENDER_NUMBER_PREFIX + key;
                        String tenderAvgPeriodKey = BidEfficiencyConst.TENDER_AVG_PERIOD_PREFIX + key;
                        String tenderProportionKey = BidEfficiencyConst.TENDER_NUMBER_PROPORTION_PREFIX + key;
                        Long sumPurTypeNumber = sumPurTypeDetailMap.get(tenderNumberKey);

                        Long sumPurTypePeriod = sumPurTypeDetailMap.get(tenderAvgPeriodKey);
                        // The type average is written only when the summed period is positive;
                        // otherwise the column keeps the value it already had in the row.
                        if (sumPurTypePeriod.intValue() > 0) {
                            double value = (double) sumPurTypePeriod / sumPurTypeNumber;
                            BigDecimal sumPurTypeBidAvgPeriod = BigDecimal.valueOf(value).setScale(2, 4);
                            rowData.set(tenderAvgPeriodKey, sumPurTypeBidAvgPeriod);
                        }

                        if (sumTotalNumber.intValue() > 0) {
                            // Share of this type in all projects, e.g. 3 of 12 gives 25.00%;
                            // skipped when no projects were counted.
                            double value = (double) sumPurTypeNumber / sumTotalNumber * 100;
                            BigDecimal tenderProPortion = BigDecimal.valueOf(value).setScale(2, 4);
                            rowData.set(tenderProportionKey, tenderProPortion + "%");
                        }
                        rowData.set(tenderNumberKey, sumPurTypeNumber);
                    }
                }

            }
        }
        // 采购组织升序，合计行置后
        Collections.sort(rowDataList, new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                // Rows without an organisation are treated as id 0 and placed after the rows that
                // have one; those rows are ordered by ascending id.
                Long org1 = 0L;
                Long org2 = 0L;

                if (o1.getDynamicObject("org") != null) {
                    org1 = o1.getDynamicObject("org").getLong("id");
                }
                if (o2.getDynamicObject("org") != null) {
                    org2 = o2.getDynamicObject("org").getLong("id");
                }
                if (org1 == 0) {
                    return 1;
                }

                if (org2 == 0) {
                    return -1;
                }

                int sortFlag = org1.compareTo(org2);

                return sortFlag;
            }
        });

        // The sorted rows are cached as JSON so the qingview operation can hand them to the chart
        // form without recomputing them.
        this.getPageCache().put("rowData", SerializationUtils.toJsonString(rowDataList));
    }

    /**
     * 时长转天数
     *
     * @return 天数
     */
    public double timeToDay(Long time) {

        // A null duration counts as zero days.
        if (time == null) {
            return 0.00;
        }
        // Milliseconds per day, 86,400,000; e.g. 172,800,000 ms gives 2.0 days. The trailing L
        // makes the last multiplication a long one.
        Long day = 1000 * 3600 * 24L;
        return (double) time / (day);
    }


    /**
     * 下钻，打开详情
     */
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // 投标项目件数
        if ("totalnumber".equals(evt.getFieldName())) {
            // 获取查询参数
            ReportQueryParam reportQueryParam = RptFilterUtil.copyQueryParam(this.getView().getQueryParam());
            // Clicking the project count opens the detail query report in a new tab, working on
            // the query parameters returned by copyQueryParam.
            ReportShowParameter showParameter = new ReportShowParameter();
            // 待显示的目标表单编码，必录
            showParameter.setFormId(this.getAppId() + "_newdetailquery");
            // 转换参数
            if (reportQueryParam != null) {

                // The clicked row is read back from the grid model by its index to find its
                // organisation; the total row has none, so no organisation condition is added for
                // it.
                int rowIndex = evt.getRowIndex();
                ReportList billList = this.getControl("reportlistap");
                DynamicObject rowData = billList.getReportModel().getRowData(rowIndex);
                DynamicObject org = rowData.getDynamicObject("org");
                if (org != null) {
                    // 采购组织id
                    List<FilterItemInfo> filterItemList = reportQueryParam.getFilter().getFilterItems();
                    // With no filter items, an "in" condition on orgfilter.id with the
                    // organisation's key is added.
                    if (CollectionUtils.isEmpty(filterItemList)) {
                        FilterItemInfo filterItemInfo = new FilterItemInfo();
                        filterItemInfo.setPropName("orgfilter.id");
                        filterItemInfo.setCompareType(QCP.in);
                        filterItemInfo.setValue(org.getPkValue());
                        filterItemList.add(filterItemInfo);
                    } else {
                        // 判断过滤条件存不存在采购组织
                        boolean existBidOrgFlag = false;
                        for (FilterItemInfo filterItemInfo : filterItemList) {
                            // An existing organisation id condition takes the clicked
                            // organisation's key as its new value and keeps its compare type.
                            if ("orgfilter.id".equals(filterItemInfo.getPropName())) {
                                filterItemInfo.setValue(org.getPkValue());
                                existBidOrgFlag = true;
                                continue;
                            }
                            if ("orgfilter.name".equals(filterItemInfo.getPropName())) {
                                // A name condition of type "is not null" becomes a "like" on the
                                // organisation name. Any other type also gets the name as its
                                // value, except "!=" with a blank value, which is left as it is.
                                // In every case the name condition counts as an organisation
                                // filter, so no id condition is added.
                                if (filterItemInfo.getCompareType().equals("is not null")) {

                                    filterItemInfo.setCompareType("like");
                                    filterItemInfo.setValue(org.getString("name"));
                                } else if (!filterItemInfo.getCompareType().equals("!=") || !StringUtils.isBlank(filterItemInfo.getValue().toString())) {
                                    // 携带的查询条件类型不为不等于或者不等于问空，置当前组织
                                    filterItemInfo.setValue(org.getString("name"));
                                }
                                existBidOrgFlag = true;
                            }
                        }
                        // The id condition is added only when the copied filter had no
                        // organisation condition at all.
                        if (!existBidOrgFlag) {
                            FilterItemInfo filterItemInfo = new FilterItemInfo();
                            filterItemInfo.setPropName("orgfilter.id");
                            filterItemInfo.setCompareType(QCP.in);
                            filterItemInfo.setValue(org.getPkValue());
                            filterItemList.add(filterItemInfo);
                        }
                    }
                }

                Map<String, Object> customParam = reportQueryParam.getCustomParam();
                // Tells the detail report to use decision status "crs", matching the filter built
                // in getQFilter.
                customParam.put("decitiontype", "crs");
            }
            // 设置showParameter的查询参数，带过去之后在新页面会用来查询过滤条件和处理参数
            showParameter.setQueryParam(reportQueryParam);
            // 在新Tab页面显示
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // 设置为新增状态
            showParameter.setStatus(OperationStatus.ADDNEW);
            // 显示表单
            this.getView().showForm(showParameter);
        } else if (evt.getFieldName().contains(BidEfficiencyConst.TENDER_NUMBER_PREFIX)) {
            // 获取查询参数
            ReportQueryParam reportQueryParam = RptFilterUtil.copyQueryParam(this.getView().getQueryParam());
            ReportShowParameter showParameter = new ReportShowParameter();
            // 待显示的目标表单编码，必录
            showParameter.setFormId(this.getAppId() + "_newdetailquery");
            // The purchase type id is the second "_"-separated part of the clicked field name,
            // e.g. a field named "x_123" gives "123". It is parsed with Long.parseLong below,
            // which throws on a non-numeric part.
            String[] typeIDs = evt.getFieldName().split("_");
            String typeid = null;
            if (typeIDs.length > 1) {
                //采购类型id
                typeid = typeIDs[1];
            }
            // 转换参数
            if (reportQueryParam != null) {

                int rowIndex = evt.getRowIndex();
                ReportList billList = this.getControl("reportlistap");
                DynamicObject rowData = billList.getReportModel().getRowData(rowIndex);
                DynamicObject org = rowData.getDynamicObject("org");
                if (org != null) {
                    // 采购组织id
                    List<FilterItemInfo> filterItemList = reportQueryParam.getFilter().getFilterItems();
                    // Handles the organisation the same way as the total-count branch, and also
                    // adds an "in" condition on bidpurtype.id for the clicked type.
                    if (CollectionUtils.isEmpty(filterItemList)) {
                        FilterItemInfo filterItemInfo = new FilterItemInfo();
                        filterItemInfo.setPropName("orgfilter.id");
                        filterItemInfo.setCompareType(QCP.in);
                        filterItemInfo.setValue(org.getPkValue());
                        filterItemList.add(filterItemInfo);
                        if (typeid != null) {
                            FilterItemInfo filterItemInfotypr = new FilterItemInfo();
                            filterItemInfotypr.setPropName("bidpurtype.id");
                            filterItemInfotypr.setCompareType(QCP.in);
                            filterItemInfotypr.setValue(Long.parseLong(typeid));
                            filterItemList.add(filterItemInfotypr);
                        }
                    } else {
                        // 判断过滤条件存不存在采购组织
                        boolean existBidOrgFlag = false;
                        for (FilterItemInfo filterItemInfo : filterItemList) {
                            if ("orgfilter.id".equals(filterItemInfo.getPropName())) {
                                filterItemInfo.setValue(org.getPkValue());
                                existBidOrgFlag = true;
                                continue;
                            }
                            if ("orgfilter.name".equals(filterItemInfo.getPropName())) {
                                if (filterItemInfo.getCompareType().equals("is not null")) {

                                    filterItemInfo.setCompareType("like");
                                    filterItemInfo.setValue(org.getString("name"));
                                } else if (!filterItemInfo.getCompareType().equals("!=") || !StringUtils.isBlank(filterItemInfo.getValue().toString())) {
                                    // 携带的查询条件类型不为不等于或者不等于问空，置当前组织
                                    filterItemInfo.setValue(org.getString("name"));
                                }
                                existBidOrgFlag = true;
                            }
                        }
                        if (!existBidOrgFlag) {
                            FilterItemInfo filterItemInfo = new FilterItemInfo();
                            filterItemInfo.setPropName("orgfilter.id");
                            filterItemInfo.setCompareType(QCP.in);
                            filterItemInfo.setValue(org.getPkValue());
                            filterItemList.add(filterItemInfo);
                        }
                            // The type condition is added whether or not an organisation condition
                            // was already present.
                            if (typeid != null) {
                                FilterItemInfo filterItemInfotypr = new FilterItemInfo();
                                filterItemInfotypr.setPropName("bidpurtype.id");
                                filterItemInfotypr.setCompareType(QCP.in);
                                filterItemInfotypr.setValue(Long.parseLong(typeid));
                                filterItemList.add(filterItemInfotypr);
                            }
                    }
                } else {
                    // On the total row only the purchase type condition is added, so the detail
                    // report covers every organisation the copied filter allows.
                    List<FilterItemInfo> filterItemList = reportQueryParam.getFilter().getFilterItems();
                    if (typeid != null) {
                        FilterItemInfo filterItemInfotypr = new FilterItemInfo();
                        filterItemInfotypr.setPropName("bidpurtype.id");
                        filterItemInfotypr.setCompareType(QCP.in);
                        filterItemInfotypr.setValue(Long.parseLong(typeid));
                        filterItemList.add(filterItemInfotypr);
                    }
                }
                Map<String, Object> customParam = reportQueryParam.getCustomParam();
                customParam.put("decitiontype", "crs");
            }
            // 设置showParameter的查询参数，带过去之后在新页面会用来查询过滤条件和处理参数
            showParameter.setQueryParam(reportQueryParam);
            // 在新Tab页面显示
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // 设置为新增状态
            showParameter.setStatus(OperationStatus.ADDNEW);
            // 显示表单
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 操作后事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // qingview 点击视图按钮
        if ("qingview".equals(operateKey)) {
            // The rows come from the page cache entry that buildPurTypeData last wrote on this
            // page.
            String rowData = this.getPageCache().get("rowData");
            String appId = getAppId();
            //打开qing插件类型
            FormShowParameter formShowParameter = new FormShowParameter();
            // Opens the app's "_efficiency_typeqing" form in a new tab, passing the cached rows
            // and the app code as custom parameters.
            formShowParameter.setFormId(appId + "_efficiency_typeqing");
            formShowParameter.setCustomParam("rowData", rowData);
            formShowParameter.setCustomParam("appId", appId);

            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // 设置为新增状态
            formShowParameter.setStatus(OperationStatus.ADDNEW);
            // 显示表单
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * 动态获取应用编码
     *
     * @return 应用编码
     */
    public String getAppId() {
        String formId = this.getView().getFormShowParameter().getFormId();
        // The app code is the form id up to the first underscore, e.g. "abc_bid_report" gives
        // "abc"; a form id without "_" is returned whole.
        String appId = formId.split("_")[0];
        return appId;
    }
}
