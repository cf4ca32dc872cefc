/*
 * Turns the grouped per-organization, per-purchase-mode rows of the efficiency report into average
 * days per project, fills in the total row, and handles the drill-down and chart actions. When the
 * report grid delivers rows, processRowData hands them to buildPurModeData. That method converts
 * each row's summed durations into averages and collects raw sums for the total row. It then moves
 * rows without an organization to the bottom and caches the result as JSON in the page cache.
 * afterDoOperation reads that cached JSON for the qingview operation, so it reflects the last row
 * set processed, and clicking a total-number cell opens a detail report filtered to the clicked
 * row's organization and purchase mode.
 */
package kd.scm.bid.formplugin.report.efficiencydetail;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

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
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.util.StringUtils;
import kd.scm.bid.common.report.RptFilterUtil;

/**
 * 投标效率分析报表
 */
public class BidEfficiencyPurModeEdit extends AbstractReportFormPlugin implements HyperLinkClickListener {

    @Override
    public void beforeBindData(EventObject e) {
        // Records the report view's entity id in the page cache under the key billType before data
        // is bound.
        getPageCache().put("billType", getView().getEntityId());
        
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Subscribes this plugin to hyperlink clicks on the report grid, so that clicks on the
        // totalnumber column reach hyperLinkClick below.
        ReportList reportlist = getView().getControl("reportlistap");
        reportlist.addHyperClickListener(this);
    }

    @Override
    public void preProcessExportData(List<AbstractReportColumn> exportColumns, DynamicObjectCollection data,
            NumberFormatProvider numberFormatProvider) {
        super.preProcessExportData(exportColumns, data, numberFormatProvider);

    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowDataList, ReportQueryParam queryParam) {

        // Only the main grid is post-processed, and only when it has rows; the rows are rewritten
        // before the base class handles them, so the base processing sees day averages rather than
        // raw sums.
        if ("reportlistap".equals(gridPK) && !CollectionUtils.isEmpty(rowDataList)) {
            buildPurModeData(rowDataList);
        }

        super.processRowData(gridPK, rowDataList, queryParam);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
    }

    /**
     * Rewrites every row in place: rows with an organization get average days per project, and a
     * row without one becomes the total row. The total row reads the running sums collected so
     * far, so it must come after the organization rows; the query plugin appends it by union. Sums
     * are taken from the raw values before each row is overwritten, so the totals are total time
     * over total count, not an average of averages.
     */
    public void buildPurModeData(DynamicObjectCollection rowDataList) {
        //计算总计的各个数据
        Long sumTotalNumber = 0L;        
        // Running sums, together with sumTotalNumber, of the raw values of every organization row;
        // only the total row uses them. Durations stay in their raw unit here and are converted to
        // days once, when the total is built.
        Long sumTotalRealProjectPeriod = 0L;
        Long sumProjectTime = 0L;
        Long sumSupplierInvTime = 0L;
        Long sumDocumentTime = 0L;
        Long sumBottomMakeTime = 0L;
        Long sumPublishTime = 0L;
        Long sumClarificaitonTime = 0L;
        Long sumDyTime = 0L;
        Long sumOpenTime = 0L;
        Long sumEvaluationTime = 0L;
        Long sumSwtpTime = 0L;
        Long sumDecisionTime = 0L;
        for (DynamicObject rowData : rowDataList) {  
            // A row without an organization is the zero-filled placeholder appended by the query;
            // rows with one are the groups per organization and purchase mode.
            DynamicObject org = rowData.getDynamicObject("org");        
            if (org != null) {
                // totalnumber is the group's project count and the other columns are summed
                // durations; each is added to its running sum before the row is overwritten below.
                Long totalNumber = rowData.getLong("totalnumber");
                sumTotalNumber += totalNumber;
                Long realProjectPeriod = rowData.getLong("realprojectperiod");
                sumTotalRealProjectPeriod += realProjectPeriod;
                Long projectTime = rowData.getLong("projecttime");
                sumProjectTime += projectTime;
                Long supplierInvTime = rowData.getLong("supplierinvtime");
                sumSupplierInvTime += supplierInvTime;
                Long documentTime = rowData.getLong("documenttime");
                sumDocumentTime += documentTime;
                Long bottomMakeTime = rowData.getLong("bottommaketime");
                sumBottomMakeTime += bottomMakeTime;
                Long publishTime = rowData.getLong("publishtime");
                sumPublishTime += publishTime;
                Long clarificaitonTime = rowData.getLong("clarificaitontime");
                sumClarificaitonTime += clarificaitonTime;
                Long dyTime = rowData.getLong("dytime");
                sumDyTime += dyTime;
                Long openTime = rowData.getLong("opentime");
                sumOpenTime += openTime;
                Long evaluationTime = rowData.getLong("evaluationtime");
                sumEvaluationTime += evaluationTime;
                Long swtpTime = rowData.getLong("swtptime");
                sumSwtpTime += swtpTime;
                Long decisionTime = rowData.getLong("decisiontime");
                sumDecisionTime += decisionTime;

                BigDecimal totalNumberBig = BigDecimal.valueOf(totalNumber);
                // A group with a zero count is left with its raw sums and is not averaged, which
                // also avoids dividing by zero.
                if (totalNumberBig.intValue() > 0) {
                    // realprojectperiod is divided by the count directly, without timeToDay, while
                    // every other duration is first converted to days; e.g. a sum of 7 over 3
                    // projects gives 2.33.
                    BigDecimal avgPeriod = BigDecimal.valueOf(realProjectPeriod).divide(totalNumberBig, 2, BigDecimal.ROUND_HALF_UP);
                    // Example: a projecttime of 259200000 ms over 2 projects is 3.0 days / 2 =
                    // 1.50; every average keeps two decimals, rounding half up.
                    BigDecimal projectAvgPeriod = BigDecimal.valueOf(timeToDay(projectTime)).divide(totalNumberBig, 2, BigDecimal.ROUND_HALF_UP);
                    BigDecimal supInvAvgPeriod = BigDecimal.valueOf(timeToDay(supplierInvTime)).divide(totalNumberBig, 2, BigDecimal.ROUND_HALF_UP);
                    BigDecimal docAvgPeriod = BigDecimal.valueOf(timeToDay(documentTime)).divide(totalNumberBig, 2, BigDecimal.ROUND_HALF_UP);
                    BigDecimal bottomMakeAvgPeriod = BigDecimal.valueOf(timeToDay(bottomMakeTime)).divide(totalNumberBig, 2, BigDecimal.ROUND_HALF_UP);
                    BigDecimal publishAvgPeriod = BigDecimal.valueOf(timeToDay(publishTime)).divide(totalNumberBig, 2, BigDecimal.ROUND_HALF_UP);
                    BigDecimal zbjdAvgPeriod = BigDecimal.valueOf(timeToDay(clarificaitonTime)).divide(totalNumberBig, 2, BigDecimal.ROUND_HALF_UP);
                    BigDecimal dyAvgPeriod = BigDecimal.valueOf(timeToDay(dyTime)).divide(totalNumberBig, 2, BigDecimal.ROUND_HALF_UP);
                    BigDecimal openAvgPeriod = BigDecimal.valueOf(timeToDay(openTime)).divide(totalNumberBig, 2, BigDecimal.ROUND_HALF_UP);
                    BigDecimal evalAvgPeriod = BigDecimal.valueOf(timeToDay(evaluationTime)).divide(totalNumberBig, 2, BigDecimal.ROUND_HALF_UP);
                    BigDecimal swtpAvgPeriod = BigDecimal.valueOf(timeToDay(swtpTime)).divide(totalNumberBig, 2, BigDecimal.ROUND_HALF_UP);
                    BigDecimal decisionAvgPeriod = BigDecimal.valueOf(timeToDay(decisionTime)).divide(totalNumberBig, 2, BigDecimal.ROUND_HALF_UP);

                    // The averages overwrite the columns that held the sums, so after this the row
                    // no longer carries raw totals; orgname is filled here because the query
                    // leaves it null.
                    rowData.set("orgname", org.getString("name"));
                    rowData.set("totalnumber", totalNumber);
                    rowData.set("avgperiod", avgPeriod);
                    rowData.set("projecttime", projectAvgPeriod);
                    rowData.set("supplierinvtime", supInvAvgPeriod);
                    rowData.set("documenttime", docAvgPeriod);
                    rowData.set("bottommaketime", bottomMakeAvgPeriod);
                    rowData.set("publishtime", publishAvgPeriod);
                    rowData.set("clarificaitontime", zbjdAvgPeriod);
                    rowData.set("dytime", dyAvgPeriod);
                    rowData.set("opentime", openAvgPeriod);
                    rowData.set("evaluationtime", evalAvgPeriod);
                    rowData.set("swtptime", swtpAvgPeriod);
                    rowData.set("decisiontime", decisionAvgPeriod);
                }
                // Skips the total-row handling below, so only a row without an organization
                // reaches it.
                continue;
            }

            //总计行
            BigDecimal sumAvgPeriod = BigDecimal.ZERO;
            // Total averages default to zero and stay zero when no organization row came before
            // this one or all counts were zero.
            BigDecimal sumprojectAvgPeriod = BigDecimal.ZERO;
            BigDecimal sumSupInvAvgPeriod = BigDecimal.ZERO;
            BigDecimal sumDocAvgPeriod = BigDecimal.ZERO;
            BigDecimal sumBottomMakeAvgPeriod = BigDecimal.ZERO;
            BigDecimal sumPublishAvgPeriod = BigDecimal.ZERO;
            BigDecimal sumZbjdAvgPeriod = BigDecimal.ZERO;
            BigDecimal sumDyAvgPeriod = BigDecimal.ZERO;
            BigDecimal sumOpenAvgPeriod = BigDecimal.ZERO;
            BigDecimal sumEvalAvgPeriod = BigDecimal.ZERO;
            BigDecimal sumSwtpAvgPeriod = BigDecimal.ZERO;
            BigDecimal sumDecisionAvgPeriod = BigDecimal.ZERO;

            if (sumTotalNumber > 0){
                BigDecimal sumTotalNumberBig = BigDecimal.valueOf(sumTotalNumber);
                // Total averages divide the overall sums by the overall count, e.g. groups of 2
                // and 3 projects with projecttime sums of 2 and 3 days give 5 / 5 = 1.00 day.
                sumAvgPeriod = BigDecimal.valueOf(sumTotalRealProjectPeriod).divide(sumTotalNumberBig, 2, BigDecimal.ROUND_HALF_UP);
                sumprojectAvgPeriod = BigDecimal.valueOf(timeToDay(sumProjectTime)).divide(sumTotalNumberBig, 2, BigDecimal.ROUND_HALF_UP);
                sumSupInvAvgPeriod = BigDecimal.valueOf(timeToDay(sumSupplierInvTime)).divide(sumTotalNumberBig, 2, BigDecimal.ROUND_HALF_UP);
                sumDocAvgPeriod = BigDecimal.valueOf(timeToDay(sumDocumentTime)).divide(sumTotalNumberBig, 2, BigDecimal.ROUND_HALF_UP);
                sumBottomMakeAvgPeriod = BigDecimal.valueOf(timeToDay(sumBottomMakeTime)).divide(sumTotalNumberBig, 2, BigDecimal.ROUND_HALF_UP);
                sumPublishAvgPeriod = BigDecimal.valueOf(timeToDay(sumPublishTime)).divide(sumTotalNumberBig, 2, BigDecimal.ROUND_HALF_UP);
                sumZbjdAvgPeriod = BigDecimal.valueOf(timeToDay(sumClarificaitonTime)).divide(sumTotalNumberBig, 2, BigDecimal.ROUND_HALF_UP);
                sumDyAvgPeriod = BigDecimal.valueOf(timeToDay(sumDyTime)).divide(sumTotalNumberBig, 2, BigDecimal.ROUND_HALF_UP);
                sumOpenAvgPeriod = BigDecimal.valueOf(timeToDay(sumOpenTime)).divide(sumTotalNumberBig, 2, BigDecimal.ROUND_HALF_UP);
                sumEvalAvgPeriod = BigDecimal.valueOf(timeToDay(sumEvaluationTime)).divide(sumTotalNumberBig, 2, BigDecimal.ROUND_HALF_UP);
                sumSwtpAvgPeriod = BigDecimal.valueOf(timeToDay(sumSwtpTime)).divide(sumTotalNumberBig, 2, BigDecimal.ROUND_HALF_UP);
                sumDecisionAvgPeriod = BigDecimal.valueOf(timeToDay(sumDecisionTime)).divide(sumTotalNumberBig, 2, BigDecimal.ROUND_HALF_UP);                
            }

            // Clearing org marks this as the total row for the sort and for hyperLinkClick;
            // purmode is cleared because the query copies it from a single stored record.
            rowData.set("org", null);
            // The label comes from the localized resource BidEfficiencyPurType_3 of the
            // scm-bid-formplugin project.
            rowData.set("orgname", ResManager.loadKDString("合计", "BidEfficiencyPurType_3",
                    "scm-bid-formplugin", new Object[0]));
            rowData.set("purmode",null); 
            rowData.set("totalnumber", sumTotalNumber);        
            rowData.set("avgperiod", sumAvgPeriod);
            rowData.set("projecttime", sumprojectAvgPeriod);
            rowData.set("supplierinvtime", sumSupInvAvgPeriod);
            rowData.set("documenttime", sumDocAvgPeriod);
            rowData.set("bottommaketime", sumBottomMakeAvgPeriod);
            rowData.set("publishtime", sumPublishAvgPeriod);
            rowData.set("clarificaitontime", sumZbjdAvgPeriod);
            rowData.set("dytime", sumDyAvgPeriod);
            rowData.set("opentime", sumOpenAvgPeriod);
            rowData.set("evaluationtime", sumEvalAvgPeriod);
            rowData.set("swtptime", sumSwtpAvgPeriod);
            rowData.set("decisiontime", sumDecisionAvgPeriod);            
        }

        //排序
        Collections.sort(rowDataList, new Comparator<DynamicObject>() {

            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                // Rows without an organization get key 0 and are placed after all others, which
                // keeps the total row last; the rest are ordered by organization id ascending, and
                // Collections.sort is stable, so rows of one organization keep their relative
                // order.
                Long org1 = o1.getDynamicObject("org") != null ? o1.getDynamicObject("org").getLong("id") : 0L;
                Long org2 = o2.getDynamicObject("org") != null ? o2.getDynamicObject("org").getLong("id") : 0L;
                if (org1 == 0L) {
                    return 1;
                }
                if (org2 == 0L) {
                    return -1;
                }
                if(org1 > org2){
                    return 1;
                }else if(org1 < org2){
                    return -1;
                }else{
                    return 0;
                }
            }
        });
        // The sorted rows, including the total row, are cached as JSON under rowData for the
        // qingview operation in afterDoOperation.
        getPageCache().put("rowData", SerializationUtils.toJsonString(rowDataList));
    }

    /**
     * Converts a millisecond duration to fractional days, treating null as zero; 86400000 ms is
     * one day, so 129600000 gives 1.5.
     */
    public double timeToDay(Long time){
        if (time == null) {
            return 0;
        }
        Long day = 24*60*60*1000L;
        return (double) time / day;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // For qingview, opens the form named by the app id plus _efficiency_modeqing in a new main
        // tab and passes it the cached JSON rows and the app id.
        if ("qingview".equals(operateKey)) {
            String rowData = getPageCache().get("rowData");
            String appId = getAppId();
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(appId + "_efficiency_modeqing");
            formShowParameter.setCustomParam("rowData", rowData);
            formShowParameter.setCustomParam("appId", appId);
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setStatus(OperationStatus.ADDNEW);
            getView().showForm(formShowParameter);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Only clicks on the project count open a drill-down; the filter edits below act on the
        // result of RptFilterUtil.copyQueryParam, not on the view's query parameter itself.
        if ("totalnumber".equals(evt.getFieldName())) {
            ReportQueryParam reportQueryParam = RptFilterUtil.copyQueryParam(this.getView().getQueryParam());
            ReportShowParameter showParameter = new ReportShowParameter();
            String formId = getAppId() + "_newdetailquery";
            showParameter.setFormId(formId);
            if (reportQueryParam != null) {
                int rowIndex = evt.getRowIndex();
                ReportList billList = getView().getControl("reportlistap");
                DynamicObject rowData = billList.getReportModel().getRowData(rowIndex);
                // The total row has no organization, so its drill-down keeps the copied filter
                // items as they are.
                DynamicObject org = rowData.getDynamicObject("org");
                DynamicObject purMode = rowData.getDynamicObject("purmode");
                //封装用户选择的组织和采购方式字段，立项组织固定为下钻的组织和采购方式
                if (org != null) {
                    List<FilterItemInfo> filterItemList = reportQueryParam.getFilter().getFilterItems();
                    // With no filter items yet, the clicked row's organization and, when present,
                    // its purchase mode are added as in filters on orgfilter.id and bidmode.id.
                    if (CollectionUtils.isEmpty(filterItemList)) {
                        FilterItemInfo filterItemInfo = new FilterItemInfo();
                        filterItemInfo.setPropName("orgfilter.id");
                        filterItemInfo.setCompareType("in");
                        filterItemInfo.setValue(org.getPkValue());
                        filterItemList.add(filterItemInfo);

                        if (purMode != null) {
                            FilterItemInfo purModeFilterItemInfo = new FilterItemInfo();
                            purModeFilterItemInfo.setPropName("bidmode.id");
                            purModeFilterItemInfo.setCompareType("in");
                            purModeFilterItemInfo.setValue(purMode.getPkValue());
                            filterItemList.add(purModeFilterItemInfo);
                        }
                    } else {
                        //点击行数据的数据优先
                        boolean existBidModeFlag = false;
                        boolean existBidOrgFlag = false;
                        // Existing organization and mode filters, by id or by name, take the
                        // clicked row's values; the flags record which kinds were present, so the
                        // missing ones are appended after the loop.
                        for (FilterItemInfo filterItemInfo : filterItemList) {
                            if ("orgfilter.id".equals(filterItemInfo.getPropName())){                            
                                filterItemInfo.setValue(org.getPkValue());
                                existBidOrgFlag = true;
                            }else if ("orgfilter.name".equals(filterItemInfo.getPropName())){                                
                                // For an organization-name filter, is not null becomes a like
                                // match on the row's org name, a != filter takes the name only
                                // when its current value is non-blank, and any other comparison
                                // simply takes the name as its value.
                                if(filterItemInfo.getCompareType().equals("is not null")){
                                    filterItemInfo.setCompareType("like");
                                    filterItemInfo.setValue(org.getString("name"));
                                }else if(filterItemInfo.getCompareType().equals("!=")){
                                    if (!StringUtils.isBlank(filterItemInfo.getValue().toString())) {
                                        filterItemInfo.setValue(org.getString("name"));
                                    }
                                }else{
                                    filterItemInfo.setValue(org.getString("name"));
                                }
                                existBidOrgFlag = true;
                            }else if (purMode != null && "bidmode.id".equals(filterItemInfo.getPropName())){
                                filterItemInfo.setValue(purMode.getPkValue());
                                existBidModeFlag = true;
                            }else if (purMode != null && "bidmode.name".equals(filterItemInfo.getPropName())){
                                filterItemInfo.setValue(purMode.getString("name"));
                                existBidModeFlag = true;
                            }
                        }
                        // Filters the user did not set are appended as in filters on the row's
                        // primary keys.
                        if (!existBidModeFlag && purMode != null) {
                            FilterItemInfo purModeFilterItemInfo = new FilterItemInfo();
                            purModeFilterItemInfo.setPropName("bidmode.id");
                            purModeFilterItemInfo.setCompareType("in");
                            purModeFilterItemInfo.setValue(purMode.getPkValue());
                            filterItemList.add(purModeFilterItemInfo);
                        }
                        if (!existBidOrgFlag) {
                            FilterItemInfo filterItemInfo = new FilterItemInfo();
                            filterItemInfo.setPropName("orgfilter.id");
                            filterItemInfo.setCompareType("in");
                            filterItemInfo.setValue(org.getPkValue());
                            filterItemList.add(filterItemInfo);
                        }
                    }
                }
                Map<String, Object> customParam = reportQueryParam.getCustomParam();
                // The detail report is also given decision type crs, the same decisionstatus value
                // the query plugin filters on.
                customParam.put("decitiontype","crs");
            }
            // The detail report opens in a new main tab in ADDNEW status; if the copy returned
            // null, it receives a null query parameter.
            showParameter.setQueryParam(reportQueryParam);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.ADDNEW);
            getView().showForm(showParameter);
            return;
        }
    }

    public String getAppId(){
        // The app id is the part of this form's id before the first underscore, e.g.
        // bid_efficiency_purmode gives bid; a form id with no underscore is returned whole.
        String formId = getView().getFormShowParameter().getFormId();
        String appId = formId.split("_")[0];
        return appId;
    }
}
