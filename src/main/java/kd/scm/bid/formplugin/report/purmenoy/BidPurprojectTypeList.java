/*
 * Builds the rows and dynamic columns of a report that groups bid report records by purchasing
 * organization, with one column group for each purchasing type. query turns the report's filter
 * items and the current user's permitted organizations into a single QFilter. It then loads the
 * matching bid_report_data records, aggregates them per org and, when any record matches, appends
 * one extra total row. getColumns reads the same filter items through getQueryParam and adds a
 * four-column group for each selected purchasing type, or by default for each leaf purchasing
 * type. getAppId supplies the 'bid' prefix for every entity name, e.g. 'bid_report_data' and
 * 'bid_purtype'.
 */
package kd.scm.bid.formplugin.report.purmenoy;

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

/**
 * 采购类型分析表-采购类型
 */
public class BidPurprojectTypeList  extends AbstractReportListDataPlugin{
    /**
     * Every recognised filter item narrows the same QFilter with and, so the items combine as a
     * conjunction, and unknown property names are skipped. The org, model and date items keep the
     * compare type chosen on the form.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        // 查询参数
        List<FilterItemInfo> filterItemList = reportQueryParam.getFilter().getFilterItems();
        // Base conditions: only records of entity type bid_report_data whose decisionstatus is
        // 'crs'.
        QFilter qFilter = new QFilter("entitytypeid", "=", getAppId() + "_report_data");
        qFilter.and(new QFilter("decisionstatus","=","crs"));
        FilterItemInfo orgFilterItem = null;
        for (FilterItemInfo filterItemInfo : filterItemList) {
            if ("orgfilter.id".equals(filterItemInfo.getPropName())) {
                qFilter.and(new QFilter("org.id", filterItemInfo.getCompareType(), filterItemInfo.getValue()));
            } else if ("orgfilter.name".equals(filterItemInfo.getPropName())) {
                qFilter.and(new QFilter("org.name", filterItemInfo.getCompareType(), filterItemInfo.getValue()));
            }else if ("bidpurtype.id".equals(filterItemInfo.getPropName())) {
                // This branch ignores the item's compare type and always uses in, so the value is
                // treated as a collection of type ids.
                QFilter purTypeQFilter = new QFilter("purtype.id", "in", filterItemInfo.getValue());
                qFilter.and(purTypeQFilter);
            } else if ("bidpurtype.name".equals(filterItemInfo.getPropName())) {
                // A match on type name is limited to leaf types of entity type bid_purtype other
                // than number 001, the same rule getColumns uses to pick the type columns.
                QFilter purTypeQFilter = new QFilter("purtype.name", filterItemInfo.getCompareType(), filterItemInfo.getValue());
                purTypeQFilter.and(new QFilter("purtype.isleaf", "=", "1"));
                purTypeQFilter.and(new QFilter("purtype.entitytypeid", "=", getAppId() + "_purtype"));
                purTypeQFilter.and(new QFilter("purtype.number", "!=", "001"));
                qFilter.and(purTypeQFilter);
            }else if ("purmodel".equals(filterItemInfo.getPropName())) {
                QFilter purModelQFilter = new QFilter("purmodel", filterItemInfo.getCompareType(), filterItemInfo.getValue());
                qFilter.and(purModelQFilter);
            }else if ("setupdate".equals(filterItemInfo.getPropName())) {
                QFilter setupDateQFilter = new QFilter("setupdate", filterItemInfo.getCompareType(), filterItemInfo.getValue());
                qFilter.and(setupDateQFilter);
            }
            else if ("decisiondate".equals(filterItemInfo.getPropName())) {
                QFilter decisiondate = new QFilter("decisiondate", filterItemInfo.getCompareType(), filterItemInfo.getValue());
                qFilter.and(decisiondate);
            }
        }
        //根据权限设置查询条件
        HasPermOrgResult userHasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "02", getAppId(), getAppId() + "_purmenoy_purttype", "47150e89000000ac");
        if (!userHasPermOrgResult.hasAllOrgPerm()) {
            qFilter.and(new QFilter("org.id", "in", userHasPermOrgResult.getHasPermOrgs()));
        }

        // 查询字段
        StringBuilder sqlBuilder = new StringBuilder();
        // totalnumber and totalprice are constant zeros here; toltalfinalprice is the only amount
        // read from the records.
        sqlBuilder.append("id,org, org.number,org.name as orgname,purtype");
        sqlBuilder.append(",0 as totalnumber, toltalfinalprice,0 as totalprice");

        // 查询结果
        DataSet bidDataSet = QueryServiceHelper.queryDataSet(getAppId() + "_report_data", getAppId() + "_report_data", sqlBuilder.toString(), new QFilter[]{qFilter}, null);

        // 根据组织进行分组查询
        DataSet dataSet = bidDataSet.executeSql("select org,sum(toltalfinalprice) as toltalfinalprice, count(*) as totalnumber  from t_bid_report_data tbrd group by org");
        // A separate existence check with the same filter decides whether the total row is added,
        // so an empty result stays empty instead of showing a lone total row.
        boolean existDataFlag = QueryServiceHelper.exists(getAppId() + "_report_data", new QFilter[]{qFilter});
        if (existDataFlag) {
            // 查询合计行
            String totalFiled = "null as org, 0 as toltalfinalprice, 0 as totalnumber";
            // The row limit of 1 makes this a single row with null org and zero sums, however many
            // records match.
            DataSet totalDataSet = QueryServiceHelper.queryDataSet(getAppId() + "_report_data", getAppId() + "_report_data", totalFiled, new QFilter[]{qFilter}, null, 1);
            return dataSet.union(totalDataSet);
        }
        return dataSet;
    }

    /**
     * Type groups are appended to the passed-in list before the base class handles it. Each
     * bidpurtype.id or bidpurtype.name filter item adds one group per matching type, in query
     * order; if both kinds are present, groups from both are appended. Only when neither is
     * present are all leaf types except number 001 added, sorted by number.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // 查询采购类型作为动态列
        ReportQueryParam reportQueryParam = this.getQueryParam();
        List<FilterItemInfo> filterItemList = reportQueryParam.getFilter().getFilterItems();
        boolean existSelectPurTypeFlag = false;
        for (FilterItemInfo filterItemInfo : filterItemList) {
            if ("bidpurtype.id".equals(filterItemInfo.getPropName())) {
                // Unlike in query, the id lookup here uses the item's own compare type.
                DynamicObjectCollection purTypeCol = QueryServiceHelper.query(getAppId() + "_purtype", "id,number,name", new QFilter[]{new QFilter("id", filterItemInfo.getCompareType(), filterItemInfo.getValue())});
                for (DynamicObject purType : purTypeCol) {
                    String purTypeId = purType.getString("id");
                    String purTypeName = purType.getString("name");
                    // 创建动态列
                    ReportColumnGroup reportColumnGroup = createPurTypeGroupColumn(purTypeId, purTypeName);
                    columns.add(reportColumnGroup);
                }
                existSelectPurTypeFlag = true;
            } else if ("bidpurtype.name".equals(filterItemInfo.getPropName())) {
                DynamicObjectCollection purTypeCol = QueryServiceHelper.query(getAppId() + "_purtype", "id,number,name", new QFilter[]{
                        new QFilter("isleaf", "=", "1"),
                        new QFilter("entitytypeid", "=", getAppId() + "_purtype"),
                        new QFilter("number", "!=", "001"),
                        new QFilter("name", filterItemInfo.getCompareType(), filterItemInfo.getValue())
                });
                for (DynamicObject purType : purTypeCol) {
                    String purTypeId = purType.getString("id");
                    String purTypeName = purType.getString("name");
                    // 创建动态列
                    ReportColumnGroup reportColumnGroup = createPurTypeGroupColumn(purTypeId, purTypeName);
                    columns.add(reportColumnGroup);
                }
                existSelectPurTypeFlag = true;
            }
        }

        if (!existSelectPurTypeFlag) {
            DynamicObjectCollection purTypeCol = QueryServiceHelper.query(getAppId() + "_purtype", "id,number,name", new QFilter[]{new QFilter("isleaf", "=", "1"),new QFilter("number", "!=", "001"), new QFilter("entitytypeid", "=", getAppId() + "_purtype")}, "number asc");
            for (DynamicObject purType : purTypeCol) {
                String purTypeId = purType.getString("id");
                String purTypeName = purType.getString("name");
                // 创建动态列
                ReportColumnGroup reportColumnGroup = createPurTypeGroupColumn(purTypeId, purTypeName);
                columns.add(reportColumnGroup);
            }
        }
        return super.getColumns(columns);
    }

    /**
     * 创建采购类型分组列
     */
    public ReportColumnGroup createPurTypeGroupColumn(String purTypeId, String purTypeName) {
        // The group is keyed by the type id, and each child key is a BidPurprojectConst prefix
        // plus that id. A type with id 42 therefore yields four keys ending in 42, which stay
        // distinct from the keys of every other group.
        ReportColumnGroup reportColumnGroup = new ReportColumnGroup();
        reportColumnGroup.setCaption(new LocaleString(purTypeName));
        reportColumnGroup.setFieldKey(purTypeId);
        Map<String, Object> columnMap = reportColumnGroup.createColumn();
        // This right-aligned style is applied only to the count-share column.
        ColumnStyle columnStyle = new ColumnStyle();
        columnStyle.setTextAlign("right");
        List<AbstractReportColumn> childrenColumnList = reportColumnGroup.getChildren();

        // The count column is a hyperlink, shows two decimals and hides zero values.
        ReportColumn bidNumberGroupColumn = new ReportColumn();
        bidNumberGroupColumn.setFieldKey(BidPurprojectConst.TENDER_PRO_NUMBER_PREFIX + purTypeId);
        bidNumberGroupColumn.setWidth(new LocaleString("100px"));
        bidNumberGroupColumn.setCaption(new LocaleString(ResManager.loadKDString("招标次数", "BidPurprojectModel_0", "scm-bid-formplugin", new Object[0])));
        bidNumberGroupColumn.setHyperlink(true);
        bidNumberGroupColumn.setFieldType("decimal");
        bidNumberGroupColumn.setZeroShow(false);
        bidNumberGroupColumn.setScale(2);

        ReportColumn bidProNumberColumn = new ReportColumn();
        bidProNumberColumn.setFieldKey(BidPurprojectConst.TENDER_PRO_PERIOD_PREFIX + purTypeId);
        bidProNumberColumn.setWidth(new LocaleString("130px"));
        bidProNumberColumn.setCaption(new LocaleString(ResManager.loadKDString("次数占比（%）", "BidPurprojectModel_1", "scm-bid-formplugin", new Object[0])));
        // Both share columns are text fields, so their values are shown as given instead of being
        // formatted as numbers.
        bidProNumberColumn.setFieldType("text");
        bidProNumberColumn.setStyle(columnStyle);
        bidProNumberColumn.setZeroShow(false);

        ReportColumn sumZhongMoney = new ReportColumn();
        sumZhongMoney.setFieldKey(BidPurprojectConst.SUM_ZHONG_Money_PREFIX + purTypeId);
        sumZhongMoney.setWidth(new LocaleString("150px"));
        sumZhongMoney.setCaption(new LocaleString(ResManager.loadKDString("累计中标金额", "BidPurprojectModel_2", "scm-bid-formplugin", new Object[0])));
        sumZhongMoney.setFieldType("decimal");
        sumZhongMoney.setScale(2);

        ReportColumn sumProMoney = new ReportColumn();
        sumProMoney.setFieldKey(BidPurprojectConst.SUM_PRO_PERIOD_PREFIX + purTypeId);
        sumProMoney.setWidth(new LocaleString("150px"));
        sumProMoney.setCaption(new LocaleString(ResManager.loadKDString("金额占比（%）", "BidPurprojectModel_3", "scm-bid-formplugin", new Object[0])));
        sumProMoney.setFieldType("text");

        // Children are added in a fixed order: count, count share, awarded amount, amount share.
        childrenColumnList.add(bidNumberGroupColumn);
        childrenColumnList.add(bidProNumberColumn);
        childrenColumnList.add(sumZhongMoney);
        childrenColumnList.add(sumProMoney);

        // The child list is also stored under 'children' in the map returned by createColumn.
        columnMap.put("children",childrenColumnList);
        return reportColumnGroup;
    }

    /**
     * Builds an in condition on entrustmentorgunit; handleOrgFilter uses it for the second half of
     * its or condition.
     */
    public QFilter getEntrustmentorgunitQFilter(Object value) {
        return new QFilter("entrustmentorgunit", "in", value);
    }

    /**
     * Permissions are read for the bid_purproject_model item through getAppId, so the appId
     * argument does not change the result. With a filter item, its value limits org.id and is
     * intersected with the permitted orgs. Without one, a user with all-org permission gets a
     * condition accepting any org or entrustmentorgunit other than -1. Anyone else gets records
     * whose org or entrustmentorgunit is among the permitted orgs.
     */
    public QFilter handleOrgFilter(FilterItemInfo filterItemInfo, String appId) {
        HasPermOrgResult userHasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "02", getAppId(), getAppId() + "_purproject_model", "47150e89000000ac");
        if (filterItemInfo != null) {
            QFilter orgQFilter = new QFilter("org.id", "in", filterItemInfo.getValue());
            return orgQFilter.and(new QFilter("org", "in", userHasPermOrgResult.getHasPermOrgs()));
        }else{
            if(userHasPermOrgResult.hasAllOrgPerm()){
                return new QFilter("org", "!=", -1).or(new QFilter("entrustmentorgunit", "!=", -1));
            }
        }
        return new QFilter("org", "in", userHasPermOrgResult.getHasPermOrgs()).or(getEntrustmentorgunitQFilter(userHasPermOrgResult.getHasPermOrgs()));
    }

    /**
     * Every entity name in this class is built from this value, e.g. 'bid' + '_purtype'.
     */
    public String getAppId() {
        return "bid";
    }
}
