/*
 * Loads the rows of the purchase-mode efficiency report. It queries the app's report data records
 * with decision status crs, narrowed by the user's filter items and by the organizations the user
 * may see. It then groups them by organization and purchase mode, with a record count and summed
 * durations. When any record matches, one zero-filled row with no organization is appended; the
 * form plugin turns that row into the total and converts the sums into average days.
 */
package kd.scm.bid.formplugin.report.efficiencydetail;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class BidEfficiencyPurModeList extends AbstractReportListDataPlugin implements HyperLinkClickListener {

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {

        List<FilterItemInfo> filterItemList = reportQueryParam.getFilter().getFilterItems();        
        // Every query is limited to records whose entitytypeid equals the report data entity name
        // and whose decisionstatus is crs.
        QFilter qFilter = new QFilter("entitytypeid", "=", getAppId() + "_report_data");

        qFilter.and(new QFilter("decisionstatus", "=", "crs"));
        // Filter names are mapped to report data fields while keeping the user's comparison and
        // value: orgfilter maps to org and bidmode to purmode, and other names are ignored. The
        // orgfilter.id test stands apart from the else-if chain, but no later branch matches that
        // name, so each item adds at most one condition.
        for (FilterItemInfo filterItemInfo : filterItemList) {
            if ("orgfilter.id".equals(filterItemInfo.getPropName())) {
                QFilter orgQFilter = new QFilter("org.id", filterItemInfo.getCompareType(), filterItemInfo.getValue());
                qFilter.and(orgQFilter);
            }
            if ("orgfilter.name".equals(filterItemInfo.getPropName())) {
                QFilter orgQFilter = new QFilter("org.name", filterItemInfo.getCompareType(), filterItemInfo.getValue());
                qFilter.and(orgQFilter);
            }else if("bidmode.id".equals(filterItemInfo.getPropName())){
                QFilter bidModeQFilter = new QFilter("purmode.id", filterItemInfo.getCompareType(), filterItemInfo.getValue());
                qFilter.and(bidModeQFilter);
            }else if("bidmode.name".equals(filterItemInfo.getPropName())){
                QFilter bidModeQFilter = new QFilter("purmode.name", filterItemInfo.getCompareType(), filterItemInfo.getValue());
                qFilter.and(bidModeQFilter);
            }else if("purmodel".equals(filterItemInfo.getPropName())){
                QFilter purModelQFilter = new QFilter("purmodel", filterItemInfo.getCompareType(), filterItemInfo.getValue());
                qFilter.and(purModelQFilter);
            }else if("setupdate".equals(filterItemInfo.getPropName())){
                QFilter setupDateQFilter = new QFilter("setupdate", filterItemInfo.getCompareType(), filterItemInfo.getValue());
                setupDateQFilter.and(new QFilter("setupdate", filterItemInfo.getCompareType(), filterItemInfo.getValue()));
                qFilter.and(setupDateQFilter);
            }else if("decisiondate".equals(filterItemInfo.getPropName())){
                QFilter decisionDateFilter = new QFilter("decisiondate", filterItemInfo.getCompareType(), filterItemInfo.getValue());
                decisionDateFilter.and(new QFilter("decisiondate", filterItemInfo.getCompareType(), filterItemInfo.getValue()));
                qFilter.and(decisionDateFilter);
            }
        }
        
        //获取用户有权限的采购组织
        String number = "47150e89000000ac";
        // Unless the user has permission on all organizations, rows are limited to the
        // organizations returned for this app, the _efficiency_purmodel entity and the given
        // permission item.
        HasPermOrgResult userHasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(
                RequestContext.get().getCurrUserId(), "02", getAppId(), getAppId() + "_efficiency_purmodel", number);
        if (!userHasPermOrgResult.hasAllOrgPerm()) {
            qFilter.and(new QFilter("org", "in", userHasPermOrgResult.getHasPermOrgs()));
        }  

        // Aliases give the selected columns the report's field names, e.g. supplierinvitatiotime
        // is read as supplierinvtime; the constant avgperiod and totalnumber columns are replaced
        // in the grouping below.
        String selectFieldInBid = "id, org as org, org.number, org.name as orgname, purmode, purmode.number, " +
                                "realprojectperiod, 0 as avgperiod, 0 as totalnumber, projecttime, "+
                                " supplierinvitatiotime as supplierinvtime, documenttime, bottommaketime, "+ 
                                " publishtime, clarificaitontime, dytime, opentime, evaluationtime, swtptime, decisiontime";
        
        DataSet bidDataSet = QueryServiceHelper.queryDataSet(getAppId() + "_report_data", getAppId() + "_report_data",
                        selectFieldInBid, new QFilter[]{qFilter}, "org.number");  

        // Groups by organization and purchase mode: totalnumber becomes the record count and each
        // duration the sum over the group; orgname is left null for the form plugin to fill.
        DataSet dataSet = bidDataSet.executeSql("select org, null as orgname, purmode, "+
            "count(*) as totalnumber, sum(realprojectperiod) as realprojectperiod, 0 as avgperiod,  "+
            " sum(projecttime) as projecttime, sum(supplierinvtime) as supplierinvtime, sum(documenttime) as documenttime, sum(bottommaketime) as bottommaketime, "+
            " sum(publishtime) as publishtime, sum(clarificaitontime) as clarificaitontime, sum(dytime) as dytime, "+
            " sum(opentime) as opentime,  sum(evaluationtime) as evaluationtime, sum(swtptime) as swtptime, "+
            " sum(decisiontime) as decisiontime "+
            " from t_bid_report_data tbrd "+
            "group by org, purmode");

        // The placeholder row is appended only when some record matches, so an empty result stays
        // empty. It reads one record of the entity without the filter just to obtain a row of
        // zeros with a null org; the purmode copied from that record is cleared later by the form
        // plugin.
        if (QueryServiceHelper.exists(getAppId() + "_report_data", new QFilter[]{qFilter})) {
            String totalFiled = "null org, null as orgname, purmode, " + 
                                "0 as totalnumber, 0 as realprojectperiod, 0 as avgperiod,  " +
                                " 0 as projecttime, 0 as supplierinvtime, 0 as documenttime, 0 as bottommaketime, " +
                                " 0 as publishtime,0 as clarificaitontime, 0 as dytime, " +
                                " 0 as opentime,  0 as evaluationtime, 0 as swtptime, " +
                                " 0 as decisiontime ";
            DataSet totalDataSet = QueryServiceHelper.queryDataSet("total_data", getAppId() + "_report_data",
                    totalFiled, null, null , 1);

            return dataSet.union(totalDataSet);
        }
        return dataSet;
    }

    public String getAppId(){
        // Fixed app prefix used to build the report data, permission entity and form names.
        return "bid";
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

    }
}
