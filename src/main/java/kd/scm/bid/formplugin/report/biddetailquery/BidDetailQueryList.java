/*
 * Builds the bid detail report as one data set. query fetches project records through the filter
 * list from getBidFilter and fetches decision records through getDecisionFilter plus a status
 * filter. It left-joins the decisions onto the projects by project id, applies an optional
 * audit-date filter, and sorts by setup date, newest first. The ROW_* fields name both the filter
 * keys, when suffixed with RptFilterUtil.FLAG_FILTER, and the queried field names. Each call
 * builds its filter lists afresh, so no query state is kept between calls.
 */
package kd.scm.bid.formplugin.report.biddetailquery;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.report.RptFilterUtil;

public class BidDetailQueryList extends AbstractReportListDataPlugin {

	@Override
	public DataSet query(ReportQueryParam queryParam, Object arg1) throws Throwable {
		FilterInfo filterInfo = queryParam.getFilter();
		List<QFilter> bidFilter = getBidFilter(filterInfo);
		// The form id is resolved for this plugin class and also used as an EntityTypeId filter,
		// so only records of exactly that entity type are read.
		String bidFormId = FormTypeConstants.getFormConstant("project",this.getClass());
		QFilter bidentitytypefilter = new QFilter("EntityTypeId", "=", bidFormId);
		bidFilter.add(bidentitytypefilter);
		QFilter[] bidQFilters = bidFilter.toArray(new QFilter[bidFilter.size()]);
		String selectFieldInBid = "id as bidid,billstatus,currentstep,billno,name,purprojectset,setupdate,purmodel,bidmode,purtype,org";
		DataSet bidDataSet = QueryServiceHelper.queryDataSet(bidFormId, bidFormId, selectFieldInBid, bidQFilters, null);
		String formId = FormTypeConstants.getFormConstant("decision",this.getClass());
		String selectFieldInDecision = "id as decisionid,bidproject,amount,auditdate,billstatus as contractstatus";
		List<QFilter> decisionFilter = getDecisionFilter(filterInfo);
		QFilter entitytypefilter = new QFilter("EntityTypeId", "=", formId);
		decisionFilter.add(entitytypefilter);
		// billstatus in ('C','S','R')
		QFilter statusQFilterInDecision = new QFilter("billstatus", "=", "C").or(new QFilter("billstatus", "=", "S"))
				.or(new QFilter("billstatus", "=", "R"));
		// Whatever time-range filter getDecisionFilter added is combined with this status filter,
		// so a decision must pass both.
		decisionFilter.add(statusQFilterInDecision);

		QFilter[] decisionQFilters = decisionFilter.toArray(new QFilter[decisionFilter.size()]);
		DataSet disionDataSet = QueryServiceHelper.queryDataSet(formId, formId, selectFieldInDecision, decisionQFilters,
				null);
		// left join
		String statusSql = "case when billstatus ='X' then 'N' else 'Y' end as billstatus";
		String[] leftFields = new String[] { statusSql, "bidid", "currentstep", "billno", "name", "purprojectset",
				"setupdate", "purmodel", "bidmode", "purtype", "org" };
		// A project with no matching decision gets a null contractstatus, which matches neither
		// when branch and so shows as C.
		String contractstatusSql = "case when contractstatus ='S' then 'S' when contractstatus ='R' then 'R' else 'C' end as contractstatus";
		String[] rightFields = new String[] { contractstatusSql, "decisionid", "amount", "auditdate" };
		// Every project row is kept; a project with two matching decisions yields two rows, and
		// one with none yields one row with empty decision columns.
		DataSet result = bidDataSet.leftJoin(disionDataSet).on("bidid", "bidproject").select(leftFields, rightFields)
				.finish();
		// Runs on the joined rows, since auditdate only exists after the join; an empty filter
		// string leaves the result unchanged.
		String dateFilter = RptFilterUtil.getNotNullDateFilter(filterInfo,
				ROW_AUDITDATE + RptFilterUtil.FLAG_FILTER + RptFilterUtil.FLAG_STARTDATE, ROW_AUDITDATE);
		if (StringUtils.isNotEmpty(dateFilter)) {
			result = result.filter(dateFilter);
		}
		result = result.orderBy(new String[] { "setupdate desc" });
		return result;
	}

	/**
	 * Adds only an audit-date range, read from the auditdate filter key, to the decision query
	 * before the join.
	 */
	private List<QFilter> getDecisionFilter(final FilterInfo filterInfo) {
		List<QFilter> decisionFilter = new ArrayList();
		RptFilterUtil.addTimeRangFilter(filterInfo, ROW_AUDITDATE + RptFilterUtil.FLAG_FILTER, ROW_AUDITDATE,
				decisionFilter);
		return decisionFilter;
	}

	/**
	 * Collects the project-side conditions. The org condition is added on every call, and each
	 * other condition only when the user set that filter.
	 */
	public List<QFilter> getBidFilter(final FilterInfo filterInfo) {
		List<QFilter> bidFilter = new ArrayList();
		RptFilterUtil.addBasicDataEqualsFilter(filterInfo, RptFilterUtil.ROW_ORG + RptFilterUtil.FLAG_FILTER,
				RptFilterUtil.ROW_ORG, bidFilter);
		RptFilterUtil.addMultipleBasicDataEqualsFilter(filterInfo, ROW_PURTYPE + RptFilterUtil.FLAG_FILTER, ROW_PURTYPE,
				bidFilter);
		DynamicObjectCollection multiplefilter = filterInfo
				.getDynamicObjectCollection(ROW_BIDMODE + RptFilterUtil.FLAG_FILTER);
		if (multiplefilter != null && multiplefilter.size() > 0) {
			Set<Object> idPks = new HashSet();
			for (int i = 0; i < multiplefilter.size(); i++) {
				DynamicObject coll = multiplefilter.get(i);
				// A selected mode whose name equals the BidDetailQueryList_0 text stands for every
				// mode whose name contains it. For example, choosing it together with one other
				// mode gives the ids of all matching bid_bidmode and rebm_bidmode records plus
				// that other mode's id. The set drops duplicate ids.
				if (StringUtils.equals(ResManager.loadKDString("公开招标", "BidDetailQueryList_0", "scm-bid-formplugin"),
						coll.getString("name"))) {
					DynamicObject[] bidload = BusinessDataServiceHelper.load("bid_bidmode", "id",
							new QFilter[] { new QFilter("name", "like", ResManager.loadKDString("%公开招标%",
									"BidDetailQueryList_1", "scm-bid-formplugin")) });
					DynamicObject[] rebmload = BusinessDataServiceHelper.load("rebm_bidmode", "id",
							new QFilter[] { new QFilter("name", "like", ResManager.loadKDString("%公开招标%",
									"BidDetailQueryList_1", "scm-bid-formplugin")) });
					for (DynamicObject d : bidload) {
						idPks.add(d.getPkValue());
					}
					for (DynamicObject d : rebmload) {
						idPks.add(d.getPkValue());
					}
				} else {
					idPks.add(coll.getPkValue());
				}
			}
			bidFilter.add(new QFilter(ROW_BIDMODE, "in", idPks));
		}
		String billstatusfield = filterInfo.getString(ROW_BILLSTATUS + RptFilterUtil.FLAG_FILTER);
		// Y excludes statuses X and XX, and N keeps only X; any other value adds no condition.
		if (StringUtils.isNotEmpty(billstatusfield)) {
			if (StringUtils.equals(billstatusfield, "Y")) {
				QFilter statusFilter = new QFilter(ROW_BILLSTATUS, "!=", "X");
				QFilter cancelFilter = new QFilter(ROW_BILLSTATUS, "!=", "XX");
				bidFilter.add(statusFilter);
				bidFilter.add(cancelFilter);
			} else if (StringUtils.equals(billstatusfield, "N")) {
				QFilter statusFilter = new QFilter(ROW_BILLSTATUS, "=", "X");
				bidFilter.add(statusFilter);
			}
		}

		DynamicObjectCollection orgmultiplefilter = filterInfo
				.getDynamicObjectCollection(RptFilterUtil.ROW_ORG + RptFilterUtil.FLAG_MULTIPLE + RptFilterUtil.FLAG_FILTER);
		// A project matches when either its org or its entrustmentorgunit is in the chosen ids.
		// With no org chosen, the orgs from getHasPermOrgs are used instead.
		if (orgmultiplefilter != null && orgmultiplefilter.size() > 0) {
			Object [] orgIds = RptFilterUtil.getBaseDataPkIds(orgmultiplefilter);
			bidFilter.add(new QFilter(RptFilterUtil.ROW_ORG, "in", orgIds).or(getEntrustmentorgunitQFilter(orgIds)));
		} else {
			List<Long> orgList = RptFilterUtil.getHasPermOrgs();
			bidFilter.add(new QFilter(RptFilterUtil.ROW_ORG, "in", orgList).or(getEntrustmentorgunitQFilter(orgList)));
		}
		RptFilterUtil.addComboEqualsFilter(filterInfo, ROW_PURMODEL + RptFilterUtil.FLAG_FILTER, ROW_PURMODEL,
				bidFilter);
		RptFilterUtil.addDateRangFilter(filterInfo, ROW_SETUPDATE + RptFilterUtil.FLAG_FILTER, ROW_SETUPDATE, bidFilter);
		RptFilterUtil.addTextFilter(filterInfo, ROW_PURPROJECTSET + RptFilterUtil.FLAG_FILTER, ROW_PURPROJECTSET,
				bidFilter);
		return bidFilter;

	}

	/**
	 * 使用委托方
	 */
	public QFilter getEntrustmentorgunitQFilter(Object value) {
		// value is passed straight to the in filter, so the callers' array and list of ids both
		// work.
		return new QFilter("entrustmentorgunit", "in", value);
	}



	/**
	 * Field keys shared by filter lookup, which appends FLAG_FILTER, and by the QFilter field
	 * names.
	 */
	private String ROW_BIDMODE = "bidmode";
	private String ROW_PURTYPE = "purtype";
	private String ROW_PURMODEL = "purmodel";
	private String ROW_BILLSTATUS = "billstatus";
	private String ROW_SETUPDATE = "setupdate";
	private String ROW_AUDITDATE = "auditdate";
	private String ROW_PURPROJECTSET = "purprojectset";
}
