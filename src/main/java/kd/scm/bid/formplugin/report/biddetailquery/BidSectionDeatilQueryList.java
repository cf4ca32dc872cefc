/*
 * Supplies the report's raw rows: query reads the report-data form, bid_report_data, for the id
 * passed in the custom parameters. It selects the record id as bidid along with the org, project
 * and section fields, and the edit plugin then rebuilds the rows per section from that bidid.
 */
package kd.scm.bid.formplugin.report.biddetailquery;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 招投标/投标管理/报表中心/招投标类/投标明细查询(标段维度)
 */
public class BidSectionDeatilQueryList extends AbstractReportListDataPlugin {
    @Override
    public DataSet query(ReportQueryParam queryParam, Object t) throws Throwable {
        Map<String, Object> customParam = queryParam.getCustomParam();
        // Without custom parameters there is no id, so the query throws a localized exception.
        if (customParam != null && customParam.size() > 0) {
            Object id = customParam.get("id");
            QFilter idQFilter = new QFilter("id", "=", id);
            String bidFormId = this.getAppId() + "_report_data";
            String selectField = this.selectFieldReport();
            DataSet reportDataSet = QueryServiceHelper.queryDataSet(bidFormId, bidFormId, selectField, new QFilter[]{idQFilter}, null);
            return reportDataSet;
        } else {
            throw new Exception(ResManager.loadKDString("没有传递数据的id，无法查询数据！","BidDetailQueryExtEdit_3","scm-bid-formplugin",new Object[0]));
        }
    }

    public String selectFieldReport() {
        StringBuilder sqlBuilder = new StringBuilder();
        // Defines the aliases bidid, projectid, orgname and sectionname; processRowData reads
        // bidid from the first row.
        sqlBuilder.append("id as bidid,org,bidproject,bidproject.id as projectid,org.name as orgname,purtype,bidsection,bidsection.sectionname as sectionname");
        return sqlBuilder.toString();
    }

    public String getAppId() {
        String appId = "bid";
        return appId;
    }


}
