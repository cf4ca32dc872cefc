/*
 * Builds the data and the dynamic column layout of a purchase-amount report over the app's
 * report-data entity, limited to closed deals. query turns the report's filter items into one
 * QFilter and adds organisation and permission limits. It then groups the matching rows by
 * organisation with a summed final price and a row count, and appends one constant total row when
 * any row matches. getColumns reads the same filter items to choose which purchase modes get a
 * column group, and createPurTypeGroupColumn builds each group with four child columns keyed by a
 * prefix plus the mode id. getAppId supplies the "bid" prefix for every entity and permission
 * name.
 */
package kd.scm.bid.formplugin.report.purmenoy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class BidPurprojectModelList extends AbstractReportListDataPlugin {

    /**
     * Returns one row per organisation, plus a trailing row with a null org and zero amounts when
     * data exists; the second argument is not read.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        //获取全部过滤条件
        List<FilterItemInfo> filterItemList = reportQueryParam.getFilter().getFilterItems();

        //构造查询条件
        QFilter qFilter = new QFilter("entitytypeid", "=", this.getAppId()+ "_report_data");
        //确定已成交
        qFilter.and(new QFilter("decisionstatus", "=", "crs"));
        //采购组织过滤条件
        FilterItemInfo orgFilterItem = null;
        // Items whose property names are not listed below are ignored; if "orgfilter.id" appears
        // more than once, only the last one is kept and passed to handleOrgFilter after the loop.
        for (FilterItemInfo filterItemInfo : filterItemList) {
            if("orgfilter.id".equals(filterItemInfo.getPropName())) {//采购组织
                orgFilterItem = filterItemInfo;
            }else if("orgfilter.name".equals(filterItemInfo.getPropName())) {//采购组织名称
                qFilter.and(new QFilter("org.name", filterItemInfo.getCompareType(), filterItemInfo.getValue()));
            }else if("bidmode.id".equals(filterItemInfo.getPropName())) {//采购方式id
                // The id filter always matches with "in", whatever the item's compare type, so the
                // value is taken as a collection of mode ids.
                QFilter purTypeQFilter = new QFilter("purmode", "in", filterItemInfo.getValue());
                qFilter.and(purTypeQFilter);
            }else if("bidmode.name".equals(filterItemInfo.getPropName())) {//采购方式  名称
                QFilter purTypeQFilter = new QFilter("purmode.name", filterItemInfo.getCompareType(), filterItemInfo.getValue());
                // Name matching is limited to modes of this app's bidmode entity type and excludes
                // the mode numbered "001", the same limits getColumns uses for a name filter.
                purTypeQFilter.and(new QFilter("purmode.entitytypeid", "=", this.getAppId() + "_bidmode"));
                purTypeQFilter.and(new QFilter("purmode.number", "!=", "001"));
                qFilter.and(purTypeQFilter);
            }else if("purmodel".equals(filterItemInfo.getPropName())){//采购模式
                QFilter purModelQFilter=new QFilter("purmodel",filterItemInfo.getCompareType(),filterItemInfo.getValue());
                qFilter.and(purModelQFilter);
            }else if("setupdate".equals(filterItemInfo.getPropName())){//立单日期
                QFilter setupDateQFilter=new QFilter("setupdate",filterItemInfo.getCompareType(),filterItemInfo.getValue());
                qFilter.and(setupDateQFilter);
            }else if("decisiondate".equals(filterItemInfo.getPropName())){//成交日期
                QFilter decisiondate=new QFilter("decisiondate",filterItemInfo.getCompareType(),filterItemInfo.getValue());
                qFilter.and(decisiondate);
            }
		}
        // Added after the loop so the organisation condition is applied exactly once, whether or
        // not an organisation item was present.
        qFilter.and(handleOrgFilter(orgFilterItem, getAppId()));

		//权限范围控制
        HasPermOrgResult userHasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "02", this.getAppId(),this.getAppId()+"_purmenoy_purttype","47150e89000000ac");

        // This lookup uses a different permission item than handleOrgFilter; when the user lacks
        // full access, rows must also have an org id from this result, on top of handleOrgFilter's
        // condition.
        if (!userHasPermOrgResult.hasAllOrgPerm() ) {
            qFilter.and(new QFilter("org.id", "in", userHasPermOrgResult.getHasPermOrgs()));
        }

        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("id,org, org.number,org.name as orgname,purmode as purmodelist");
        // totalnumber and totalprice are selected as constant zeros; totalnumber is recomputed by
        // the grouping below.
        sqlBuilder.append(",0 as totalnumber, toltalfinalprice,0 as totalprice");

        //组织、合计明细金额、合计明细招标项目个数
        DataSet bidDataSet = QueryServiceHelper.queryDataSet(this.getAppId()+"_report_data",this.getAppId()+"_report_data",sqlBuilder.toString(),new QFilter[]{qFilter},null);

        // Collapses the rows to one per org: three matching rows for one org with final prices
        // 100, 200 and 300 become one row with toltalfinalprice 600 and totalnumber 3.
        DataSet dataSet=bidDataSet.executeSql("select org,sum(toltalfinalprice) as toltalfinalprice, count(*) as totalnumber  from t_bid_report_data tbrd group by org");


        //    查询是否有数据
        boolean  existDataFlag= QueryServiceHelper.exists(this.getAppId()+"_report_data", new QFilter[]{qFilter});
        // The exists check reruns the same filter; with no matching rows the grouped set is
        // returned alone, so an empty report gets no total row.
        if(existDataFlag){//有数据才执行

            //添加合计所得的dataSet
            String totalFiled="null as org, 0 as toltalfinalprice,0 as totalnumber";
            // The final argument limits this query to one row, so the constant fields give exactly
            // one total row with a null org and zeros; its three columns match the grouped set in
            // name and order, which lets union append it.
            DataSet totalDataSet=QueryServiceHelper.queryDataSet(this.getAppId()+"_report_data",this.getAppId()+"_report_data",totalFiled,new QFilter[]{qFilter},null,1);
            DataSet dataSet1=dataSet.union(totalDataSet);
            return  dataSet1;
        }else{
            return dataSet;
        }
    }

    /**
     * Adds one column group per purchase mode to the given list, in ascending mode number order,
     * and then hands the list to the base implementation.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        ReportQueryParam reportQueryParam = this.getQueryParam();
        List<FilterItemInfo> filterItemList = reportQueryParam.getFilter().getFilterItems();
        //过滤条件是否选择了采购方式
        boolean existSelectPurTypeFlag=false;
        List<QFilter> listQFilter=new ArrayList<QFilter>(8);
        for (FilterItemInfo filterItemInfo:filterItemList) {
            // Both kinds of mode item can be present at once; each adds its own filter, and all of
            // them are passed together to a single query.
            if("bidmode.id".equals(filterItemInfo.getPropName())){//采购方式id
                listQFilter.add(new QFilter("id", "in", filterItemInfo.getValue()));
                existSelectPurTypeFlag=true;
            }
            if("bidmode.name".equals(filterItemInfo.getPropName())){//采购方式  名称
                // Unlike the no-selection branch below, selection by name skips the mode numbered
                // "001".
                QFilter purTypeQFilter = new QFilter("entitytypeid", "=", this.getAppId() + "_bidmode");
                purTypeQFilter.and(new QFilter("number", "!=", "001"));
                purTypeQFilter.and(new QFilter("name", filterItemInfo.getCompareType(), filterItemInfo.getValue()));
                listQFilter.add(purTypeQFilter);
                existSelectPurTypeFlag=true;
            }
        }

        // The list is non-empty whenever the flag is set, so the else branch runs only when no
        // mode item was given, and the cleared flag then leads to the full-list query below.
        if(existSelectPurTypeFlag&&listQFilter.size()>0){//条件有选择了采购方式
            QFilter [] qFilters=listQFilter.toArray(new QFilter[0]);
            DynamicObjectCollection purTypeCol = QueryServiceHelper.query(this.getAppId() + "_bidmode", "id,number,name",qFilters,"number asc");

            for (DynamicObject purType : purTypeCol) {

                String purTypeId = purType.getString("id");
                String purTypeName = purType.getString("name");

                ReportColumnGroup reportColumnGroup=this.createPurTypeGroupColumn(purTypeId,purTypeName);
                columns.add(reportColumnGroup);
            }
            existSelectPurTypeFlag=true;
        }else{
            existSelectPurTypeFlag=false;
        }

        // With no mode selection, every mode of this app's bidmode entity type gets a group,
        // including the one numbered "001".
        if(!existSelectPurTypeFlag) {//条件没有选择采购方式

            DynamicObjectCollection purTypeCol = QueryServiceHelper.query(this.getAppId() + "_bidmode", "id,number,name",
                    new QFilter[]{new QFilter("entitytypeid", "=", this.getAppId() + "_bidmode")},"number asc");
            for (DynamicObject purType : purTypeCol) {

                String purTypeId = purType.getString("id");
                String purTypeName = purType.getString("name");

                ReportColumnGroup reportColumnGroup=this.createPurTypeGroupColumn(purTypeId,purTypeName);
                columns.add(reportColumnGroup);
            }
        }
        return super.getColumns(columns);
    }

    /**
     * 创建采购方式列
     */
    public ReportColumnGroup createPurTypeGroupColumn(String purTypeId, String purTypeName) {

        // The group's field key is the bare mode id, while each child key is a prefix constant
        // plus that id; for mode id 123 all four child keys end in 123, and the Qing data class
        // builds its data indexes from the same prefixes.
        ReportColumnGroup reportColumnGroup = new ReportColumnGroup();
        reportColumnGroup.setCaption(new LocaleString(purTypeName));
        reportColumnGroup.setFieldKey(purTypeId);
        // The map returned by createColumn gets the children list under "children" at the end,
        // after the four columns have been added.
        Map<String, Object> columnMap = reportColumnGroup.createColumn();
        List<AbstractReportColumn> childrenColumnList = reportColumnGroup.getChildren();

        ReportColumn bidNumberGroupColumn = new ReportColumn();
        bidNumberGroupColumn.setFieldKey(BidPurprojectConst.TENDER_PRO_NUMBER_PREFIX+purTypeId);
        bidNumberGroupColumn.setWidth(new LocaleString("100px"));
        bidNumberGroupColumn.setCaption(new LocaleString(ResManager.loadKDString("招标次数", "BidPurprojectModel_0", "scm-bid-formplugin")));
        // The count column is a hyperlink shown as a decimal with two places and hides zero
        // values; both percentage columns are plain text.
        bidNumberGroupColumn.setHyperlink(true);
        bidNumberGroupColumn.setFieldType("decimal");

        bidNumberGroupColumn.setZeroShow(false);
        bidNumberGroupColumn.setScale(2);

        ReportColumn bidProNumberColumn = new ReportColumn();
        bidProNumberColumn.setFieldKey(BidPurprojectConst.TENDER_PRO_PERIOD_PREFIX+purTypeId);
        bidProNumberColumn.setWidth(new LocaleString("130px"));
        bidProNumberColumn.setCaption(new LocaleString(ResManager.loadKDString("次数占比（%）"  , "BidPurprojectModel_1", "scm-bid-formplugin")));
        bidProNumberColumn.setFieldType("text");
        bidProNumberColumn.setZeroShow(false);

        ReportColumn sumZhongMoney = new ReportColumn();
        sumZhongMoney.setFieldKey(BidPurprojectConst.SUM_ZHONG_Money_PREFIX+purTypeId);
        sumZhongMoney.setWidth(new LocaleString("150px"));
        sumZhongMoney.setCaption(new LocaleString(ResManager.loadKDString("累计中标金额","BidPurprojectModel_2", "scm-bid-formplugin")));
        sumZhongMoney.setFieldType("decimal");
        sumZhongMoney.setScale(2);

        ReportColumn sumProMoney = new ReportColumn();
        sumProMoney.setFieldKey(BidPurprojectConst.SUM_PRO_PERIOD_PREFIX+purTypeId);
        sumProMoney.setWidth(new LocaleString("150px"));
        sumProMoney.setCaption(new LocaleString(ResManager.loadKDString("金额占比（%）", "BidPurprojectModel_3", "scm-bid-formplugin")));
        sumProMoney.setFieldType("text");


        childrenColumnList.add(bidNumberGroupColumn);
        childrenColumnList.add(bidProNumberColumn);

        childrenColumnList.add(sumZhongMoney);
        childrenColumnList.add(sumProMoney);

        columnMap.put("children", childrenColumnList);
        return reportColumnGroup;
    }

    /**
     * Used by handleOrgFilter to match rows whose entrusting org unit is among the given ids.
     */
    public QFilter getEntrustmentorgunitQFilter(Object value) {
        return new QFilter("entrustmentorgunit", "in", value);
    }

    /**
     * 权限控制(招标组织或者委托组织)
     */
    public QFilter handleOrgFilter(FilterItemInfo filterItemInfo,String appId) {

        // Permissions are looked up for the current user against this app's purproject_model item.
        HasPermOrgResult userHasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "02", this.getAppId(),this.getAppId()+"_purproject_model","47150e89000000ac");
        //服务端高级过滤
        if(filterItemInfo != null) {
            // With an explicit organisation choice, a row must match both the chosen org ids and
            // the permitted orgs; entrusting units play no part in this branch.
            QFilter orgQFilter = new QFilter("org.id", "in", filterItemInfo.getValue());
            return orgQFilter.and("org", "in", userHasPermOrgResult.getHasPermOrgs());
        }else {
            // With full permission, the only requirement is that org or entrustmentorgunit differs
            // from -1, so a row passes if either field holds any other value.
            if (userHasPermOrgResult.hasAllOrgPerm()) {//在全部组织中有查看报表权限
                return new QFilter("org", "!=", -1).
                        or(new QFilter("entrustmentorgunit", "!=", -1));
            } else {
                // Without full permission, a row passes when either its org or its entrusting unit
                // is among the permitted orgs.
                return new QFilter("org", "in", userHasPermOrgResult.getHasPermOrgs())
                        .or(this.getEntrustmentorgunitQFilter(userHasPermOrgResult.getHasPermOrgs()));
            }
        }
    }

    /**
     * Every entity name, permission item and bidmode lookup in this class is built from this
     * value, for example "bid_report_data" and "bid_bidmode".
     */
    public String getAppId()	{
        return "bid";
    }

}
