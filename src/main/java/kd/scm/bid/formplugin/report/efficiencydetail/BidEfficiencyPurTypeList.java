/*
 * Builds a report of bidding efficiency grouped by purchasing organisation, with one column group
 * for each purchase type. getColumns appends a group per matching purchase-type record to the
 * incoming column list. query turns the report filter items and the user's organisation
 * permissions into one QFilter over report-data rows. It then sums and counts those rows per
 * organisation. getAppId supplies the prefix for every entity name both methods use, and
 * createPurTypeGroupColumn builds the child field keys from shared prefixes plus the type id.
 */
package kd.scm.bid.formplugin.report.efficiencydetail;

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
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class BidEfficiencyPurTypeList extends AbstractReportListDataPlugin {

    /**
     * Adds purchase-type groups after the columns already passed in, then hands the list to the
     * superclass. An id filter item matches records by its own compare type and value only. A name
     * filter item also limits the match to leaf records of this entity type whose number is not
     * "001". If both items are present, both branches run, so a type matched by both gets two
     * groups with the same field key.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {   // 得到所有采购类型的数据列
        ReportQueryParam reportQueryParam = this.getQueryParam();
        List<FilterItemInfo> filterItemList = reportQueryParam.getFilter().getFilterItems();
        boolean existSelectPurTypeFlag = false;
        for(FilterItemInfo filterItemInfo : filterItemList) {
            if("bidpurtype.id".equals(filterItemInfo.getPropName())) {
                // No sort order is passed here, so the groups follow whatever order the query
                // returns.
                DynamicObjectCollection purTypeCol = QueryServiceHelper.query(this.getAppId() + "_purtype", "id,number,name", new QFilter[] {new QFilter("id", filterItemInfo.getCompareType(), filterItemInfo.getValue())});
                for(DynamicObject purType : purTypeCol) {
                    String purTypeId = purType.getString("id");
                    String purTypeName = purType.getString("name");
                    ReportColumnGroup reportColumnGroup = createPurTypeGroupColumn(purTypeId, purTypeName);
                    columns.add(reportColumnGroup);
                }

                // The flag is set even when the query finds nothing, so a filter that matches no
                // type yields no purchase-type groups at all rather than the default list.
                existSelectPurTypeFlag = true;
            } else if("bidpurtype.name".equals(filterItemInfo.getPropName())) {
                DynamicObjectCollection purTypeCol = QueryServiceHelper.query(this.getAppId() + "_purtype", "id,number,name", new QFilter[] {new QFilter("isleaf", "=", "1"),
                        new QFilter("entitytypeid", "=", this.getAppId() + "_purtype"), new QFilter("number", "!=", "001"), new QFilter("name", filterItemInfo.getCompareType(), filterItemInfo.getValue())});
                for(DynamicObject purType : purTypeCol) {
                    String purTypeId = purType.getString("id");
                    String purTypeName = purType.getString("name");
                    ReportColumnGroup reportColumnGroup = createPurTypeGroupColumn(purTypeId, purTypeName);
                    columns.add(reportColumnGroup);
                }

                existSelectPurTypeFlag = true;
            }
        }

        // With no purchase-type filter item, every leaf type of this entity type except number
        // "001" gets a group, ordered by number ascending.
        if(! existSelectPurTypeFlag) {
            DynamicObjectCollection purTypeCol = QueryServiceHelper.query(this.getAppId() + "_purtype", "id,number,name", new QFilter[] {new QFilter("isleaf", "=", "1"),
                    new QFilter("number", "!=", "001"),new QFilter("entitytypeid", "=", this.getAppId() + "_purtype")}, "number asc");
            for(DynamicObject purType : purTypeCol) {
                String purTypeId = purType.getString("id");
                String purTypeName = purType.getString("name");
                ReportColumnGroup reportColumnGroup = createPurTypeGroupColumn(purTypeId, purTypeName);
                columns.add(reportColumnGroup);
            }
        }

        return super.getColumns(columns);
    }

    /**
     * Builds one AND-ed filter from the recognised filter items and ignores any other property
     * names. It adds an organisation restriction when the user lacks all-organisation permission.
     * It then groups the matching report-data rows by organisation.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object externalParam) throws Throwable {
        List<FilterItemInfo> filterItemList = reportQueryParam.getFilter().getFilterItems();
        // Every query is limited to rows whose entity type is the report-data entity and whose
        // decisionstatus is "crs".
        QFilter reportDataFilter = new QFilter("entitytypeid", "=", this.getAppId() + "_report_data");
        reportDataFilter.and(new QFilter("decisionstatus", "=", "crs"));
        for(FilterItemInfo filterItemInfo : filterItemList) {
            if("orgfilter.id".equals(filterItemInfo.getPropName())) {
                reportDataFilter.and(new QFilter("org.id", filterItemInfo.getCompareType(), filterItemInfo.getValue()));
            } else if("orgfilter.name".equals(filterItemInfo.getPropName())) {
                reportDataFilter.and(new QFilter("org.name", filterItemInfo.getCompareType(), filterItemInfo.getValue()));
            } else if("bidpurtype.id".equals(filterItemInfo.getPropName())) {
                reportDataFilter.and(new QFilter("purtype.id", filterItemInfo.getCompareType(), filterItemInfo.getValue()));
            } else if("bidpurtype.name".equals(filterItemInfo.getPropName())) {
                // Applies the same leaf, entity-type and number "001" conditions that getColumns
                // uses for name filtering, so the rows match the type groups shown.
                QFilter purTypeQFilter = new QFilter("purtype.isleaf", "=", "1");
                purTypeQFilter.and(new QFilter("purtype.entitytypeid", "=", this.getAppId() + "_purtype"));
                purTypeQFilter.and(new QFilter("purtype.number", "!=", "001"));
                purTypeQFilter.and(new QFilter("purtype.name", filterItemInfo.getCompareType(), filterItemInfo.getValue()));
                reportDataFilter.and(purTypeQFilter);
            } else if("purmodel".equals(filterItemInfo.getPropName())) {
                reportDataFilter.and(new QFilter("purmodel", filterItemInfo.getCompareType(), filterItemInfo.getValue()));
            } else if("setupdate".equals(filterItemInfo.getPropName())) {
                // The date item's own compare type and value are applied directly to setupdate.
                QFilter setupDateQFilter = new QFilter("setupdate", filterItemInfo.getCompareType(), filterItemInfo.getValue());
                setupDateQFilter.and(new QFilter("setupdate", filterItemInfo.getCompareType(), filterItemInfo.getValue()));
                reportDataFilter.and(setupDateQFilter);
            } else if("decisiondate".equals(filterItemInfo.getPropName())) {
                QFilter decisionDateFilter = new QFilter("decisiondate", filterItemInfo.getCompareType(), filterItemInfo.getValue());
                decisionDateFilter.and(new QFilter("decisiondate", filterItemInfo.getCompareType(), filterItemInfo.getValue()));
                reportDataFilter.and(decisionDateFilter);
            }
        }

        // Looks up which organisations the current user may see for this report entity. The org.id
        // "in" restriction is added only when the result does not grant every organisation.
        HasPermOrgResult userHasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "02", this.getAppId(), this.getAppId() + "_efficiency_purtype", "47150e89000000ac");
        if(! userHasPermOrgResult.hasAllOrgPerm()) {
            reportDataFilter.and(new QFilter("org.id", "in", userHasPermOrgResult.getHasPermOrgs()));
        }

        // totalnumber, avgperiod and consignavgperiod start as constant zeros in the row dataset.
        String selectField = "org, org.name as orgname, realprojectperiod, 0 as totalnumber, 0 as avgperiod, 0 as consignavgperiod, purtype";
        DataSet bidDataSet = QueryServiceHelper.queryDataSet(this.getAppId() +"_report_data", this.getAppId() + "_report_data", selectField, new QFilter[]{reportDataFilter}, null);

        // Collapses the rows to one per organisation, summing realprojectperiod and counting rows.
        // For example, three rows for one organisation with periods 5, 7 and 10 give
        // realprojectperiod 22 and totalnumber 3. This select keeps only org, realprojectperiod
        // and totalnumber.
        DataSet dataSet = bidDataSet.executeSql("select org, sum(realprojectperiod) as realprojectperiod, count(*) as totalnumber  from t_bid_report_data tbrd group by org");

        // This runs a separate existence query with the same filter, so the extra row is appended
        // only when at least one report-data row matches.
        boolean existDataFlag = QueryServiceHelper.exists(this.getAppId() + "_report_data", new QFilter[] {reportDataFilter});
        if(existDataFlag) {   // 需要计算合计行
            String totalFiled = "null as org, 0 as realprojectperiod, 0 as totalnumber";
            // The limit of 1 yields a single row with a null org and two zeros, matching the three
            // columns of the grouped dataset so that union can append it after the
            // per-organisation rows.
            DataSet totalDataSet = QueryServiceHelper.queryDataSet(this.getAppId() +"_report_data", this.getAppId() + "_report_data", totalFiled, new QFilter[]{reportDataFilter}, null, 1);
            return dataSet.union(totalDataSet);
        }

        return dataSet;
    }

    /**
     * Returns a group captioned with the type name and keyed by its id. The group holds three
     * children whose keys are a shared prefix plus that id. For id 123, the keys are
     * TENDER_NUMBER_PREFIX, TENDER_NUMBER_PROPORTION_PREFIX and TENDER_AVG_PERIOD_PREFIX, each
     * followed by "123". The Qing data provider builds its field keys from the same prefixes.
     */
    public ReportColumnGroup createPurTypeGroupColumn(String purTypeId, String purTypeName) { // 构建动态采购类型列
        ReportColumnGroup reportColumnGroup = new ReportColumnGroup();
        reportColumnGroup.setCaption(new LocaleString(purTypeName));
        reportColumnGroup.setFieldKey(purTypeId);
        // The map returned here gets the children list under "children" near the end, so the map
        // carries the same three columns as the group.
        Map<String, Object> columnMap = reportColumnGroup.createColumn();
        // All three child columns share this one style instance.
        ColumnStyle columnStyle = new ColumnStyle();
        columnStyle.setTextAlign("right");

        List<AbstractReportColumn> childrenColumnList = reportColumnGroup.getChildren();

        ReportColumn bidNumberGroupColumn = new ReportColumn();
        bidNumberGroupColumn.setFieldKey(BidEfficiencyConst.TENDER_NUMBER_PREFIX + purTypeId);
        bidNumberGroupColumn.setWidth(new LocaleString("100px"));
        bidNumberGroupColumn.setStyle(columnStyle);
        bidNumberGroupColumn.setCaption(new LocaleString(ResManager.loadKDString("招标次数", "BidEfficiencyPurType_6", "scm-bid-formplugin")));
        bidNumberGroupColumn.setFieldType("decimal");
        // The count column is the only one marked as a hyperlink.
        bidNumberGroupColumn.setHyperlink(true);

        ReportColumn proportionGroupColumn = new ReportColumn();
        proportionGroupColumn.setFieldKey(BidEfficiencyConst.TENDER_NUMBER_PROPORTION_PREFIX + purTypeId);
        proportionGroupColumn.setWidth(new LocaleString("100px"));
        proportionGroupColumn.setStyle(columnStyle);
        proportionGroupColumn.setCaption(new LocaleString(ResManager.loadKDString("次数占比（%）", "BidPurprojectModel_1", "scm-bid-formplugin")));
        proportionGroupColumn.setFieldType("text");   // 设置为字符串类型

        ReportColumn bidAvgPeriodGroupColumn = new ReportColumn();
        bidAvgPeriodGroupColumn.setFieldKey(BidEfficiencyConst.TENDER_AVG_PERIOD_PREFIX + purTypeId);
        bidAvgPeriodGroupColumn.setWidth(new LocaleString("130px"));
        bidAvgPeriodGroupColumn.setCaption(new LocaleString(ResManager.loadKDString("招标平均周期（天）", "BidEfficiencyPurType_1", "scm-bid-formplugin")));
        bidAvgPeriodGroupColumn.setFieldType("decimal");
        bidAvgPeriodGroupColumn.setStyle(columnStyle);
        // The average period is shown with two decimal places.
        bidAvgPeriodGroupColumn.setScale(2);

        childrenColumnList.add(bidNumberGroupColumn);
        childrenColumnList.add(proportionGroupColumn);
        childrenColumnList.add(bidAvgPeriodGroupColumn);

        columnMap.put("children", childrenColumnList);

        return reportColumnGroup;
    }

    /**
     * Every entity name in this class is derived from this value, such as "bid_purtype",
     * "bid_report_data" and the permission entity "bid_efficiency_purtype". Overriding it changes
     * them all.
     */
    public String getAppId() {
        return "bid";
    }
}
