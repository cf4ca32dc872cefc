/*
 * Builds the data set behind the bid summary report. query first takes project ids from the
 * quick-search filters. It can then narrow them to projects with decision bills in status C, R or
 * S. Next it passes them to BidDetailQueryHeadFilter.getBidFilter to be combined with the header
 * filters. Finally it reads the matching rows of the report data entity, using the field list from
 * selectFieldReport. The project id set it settles on is written into the custom parameters under
 * myfilterbidprojectid. Every entity name is built from getAppId.
 */
package kd.scm.bid.formplugin.report.biddetailquery;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Descroption 招标信息汇总表plugin
 */
public class BidDetailQueryExtList extends AbstractReportListDataPlugin {

    public static String ORDER_BY = "org.number asc";

    @Override
    public DataSet query(ReportQueryParam queryParam, Object o) throws Throwable {

    	FilterInfo filterInfo = queryParam.getFilter();
        BidDetailQueryHeadFilter filter = new BidDetailQueryHeadFilter();
        StringBuilder builder = new StringBuilder();
        Map<String, Object> customParam = queryParam.getCustomParam();
    	
        // A bidcurrentstep custom parameter is added as an ordinary header filter item, so
        // getBidFilter handles it like a step chosen in the panel; getBidFilter strips such items
        // from the FilterInfo after use.
        if (customParam != null && customParam.get("bidcurrentstep") != null) {//查询时过滤出对应当前阶段相关单据的项目
            String bidcurrentstep = customParam.get("bidcurrentstep").toString();
            FilterItemInfo filterItemInfo = new FilterItemInfo("bidcurrentstep", bidcurrentstep, "=");
            filterInfo.getFilterItems().add(filterItemInfo);
        }
        
        // 查询项目信息，组装结果
        Set<Long> searchQFilter = new HashSet<>(16);
        // getQFilterBySearch returns null when the quick-search panel holds no filters;
        // searchQFilter then stays empty, and an empty set later means no project restriction.
        List<QFilter> qFilterBySearch = filter.getQFilterBySearch(filterInfo, getAppId());
        if (qFilterBySearch != null && qFilterBySearch.size() > 0) {
            String project = builder.append(getAppId()).append("_project").toString();
            DynamicObject[] ids = BusinessDataServiceHelper.load(project, "id",
                    qFilterBySearch.toArray(new QFilter[qFilterBySearch.size()]));
            for (DynamicObject id : ids) {
                searchQFilter.add(id.getLong("id"));
            }
            // Search matched no project. An empty id set is published and the query is run with id
            // = -1, which yields the report columns with no rows. This stops the empty set from
            // falling through to getBidFilter, where it would become match-all.
            if(searchQFilter.size()==0){
            	Set<Long> value = new HashSet<>();
            	if(customParam!=null){
            		customParam.put("myfilterbidprojectid", value);
            	}
            	queryParam.setCustomParam(customParam);
            	String selectField = this.selectFieldReport();
                builder.setLength(0);
                String bidFormId = builder.append(getAppId()).append("_report_data").toString();

                DataSet reportDataSet = QueryServiceHelper.queryDataSet(bidFormId, bidFormId, selectField,
                        new QFilter[]{new QFilter("id","=",-1)}, "setupdate desc");
                return reportDataSet;
            }
        }
        
        //单独处理决策阶段
        if(customParam!=null&&customParam.containsKey("decitiontype")){
        	customParam.remove("decitiontype");
        	// id != -1 is the match-all starting condition; when search already produced ids, only
        	// decision bills of those projects are considered.
        	QFilter qFilter = new QFilter("id","!=",-1);
			if (searchQFilter !=null && searchQFilter.size()>0 ){	
			   qFilter = new QFilter("bidproject","in",searchQFilter);
			}
			builder.setLength(0);
		    String decisionFormId = builder.append(getAppId()).append("_decision").toString();
		    Set<String> billstatus = new HashSet<>();
		    billstatus.add("C");billstatus.add("R");billstatus.add("S");
		    qFilter.and(new QFilter("billstatus","in",billstatus));
		    qFilter.and(new QFilter("entitytypeid","=",decisionFormId));
		    DynamicObject[] bidprojects = BusinessDataServiceHelper.load(decisionFormId, "bidproject",
		    		new QFilter[]{qFilter});
		    if (bidprojects != null && bidprojects.length > 0) {
		    	// When decision bills are found, their projects replace the search ids. When none
		    	// are found, searchQFilter keeps the search ids, and if those are empty there is
		    	// still no restriction.
		    	searchQFilter.clear();//如果已经到了决策阶段那么就不能再管项目阶段了
		    	Arrays.stream(bidprojects).forEach(item -> {
		    		DynamicObject bidproject = item.getDynamicObject("bidproject");
		    		searchQFilter.add(Long.parseLong(bidproject.getPkValue().toString()));
		    	});
		    }
        }
        
        // getBidFilter puts the bidproject.id in-filter first; its value is the final project id
        // set, which is read back and stored in the custom parameters.
        List<QFilter> bidFilter = filter.getBidFilter(filterInfo, getAppId(),searchQFilter);
        Set<Long> value = (HashSet<Long>) bidFilter.get(0).getValue();
        if(customParam!=null){
        	customParam.put("myfilterbidprojectid", value);
        }
        queryParam.setCustomParam(customParam);
        
        String selectField = this.selectFieldReport();
        builder.setLength(0);
        String bidFormId = builder.append(getAppId()).append("_report_data").toString();
        QFilter[] bidQFilters = bidFilter.toArray(new QFilter[bidFilter.size()]);

        // Rows come from the report data entity, linked to projects through bidproject, ordered by
        // organisation id.
        DataSet reportDataSet = QueryServiceHelper.queryDataSet(bidFormId, bidFormId, selectField,
                bidQFilters, "org.id asc");
        return reportDataSet;
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return super.getColumns(columns);
    }

    /**
     * 报表所需字段值
     * @return
     */
    public String selectFieldReport(){
        // Aliases such as setupdateview, billstatusview and purmodeview rename stored fields to
        // the report's column keys; the row id is exposed as bidid and the project id as
        // projectid.
        StringBuilder sqlBuild = new StringBuilder();
        sqlBuild.append("id as bidid,org,bidproject,bidproject.id as projectid,bidproject.billno as billno,");//主键，根据主键关联生成单据视图
        sqlBuild.append("org.name as orgname,org.number,purtype,bidproject.currentstep as currentstep,");//所属组织
        sqlBuild.append("name as projectname");//项目名称
        sqlBuild.append(",planprojectperiod,realprojectperiod,projectreach");//计划/实际执行周期/项目进度
        sqlBuild.append(",totalsectionname,totalpurentryname");//采购分组/采购子项
        sqlBuild.append(",toltalcontrolamount,toltalfinalprice,totalbidsupplier");//预算金额/最终成交金额
        sqlBuild.append(",setupdate as setupdateview,newpuiblicdate");//立项日期/招标公告发布时间
        sqlBuild.append(",techdate,comdate,decisiondate as decisiondateview");//标书审查/商务审查/定标日期
        sqlBuild.append(",bidstatus as billstatusview,projectnumber,purmode as purmodeview,");//当前阶段 /项目编号/采购方式
        sqlBuild.append("purmodel as purmodelview,bidvaluation,doctype,projectuser");//采购模式/评标办法/投标人报名邀请函/项目负责人
        sqlBuild.append(",baseprice as tfinalauditamount,totalgdeviationname as rulename");//初审定标价/不合理报价判定条件
        
        // The planning and contract columns are appended only when the app id equals rebm.
        if(StringUtils.equals(getAppId(), "rebm")) {
            //采购计划明细
            sqlBuild.append(",toltalplanamount,signstatus as contractstatus,totalpurplanname as purproplanname,totalsignamount");
            //合同信息
            sqlBuild.append(",totalcompnumber as hetongnumber,totalcompname as hetongname");
        }

        return sqlBuild.toString();
    }

    //获取appid，固定为bid
    public String getAppId(){

        // Prefix for every entity id built here, giving for example bid_project, bid_decision and
        // bid_report_data.
        return "bid";
    }
}
