/*
 * Turns the values of a report filter panel into query filters. Each add method reads one panel
 * field, appends at most one or two QFilters to the caller's list and appends nothing when the
 * field is empty, so callers can run them one after another over the same list. A date range is
 * read from two keys, the filter key plus _startdate and plus _enddate. copyQueryParam gives
 * drill-down a copy to change, and getHasPermOrgs gives the organizations of the current user.
 */
package kd.scm.bid.common.report;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 报表过滤面板取值：过滤字段标识为“字段 + filter”，组织多选为“org + multiple + filter”，
 * 日期范围为“字段 + filter + _startdate / _enddate”
 */
public class RptFilterUtil {

	/** 组织字段 */
	public static final String ROW_ORG = "org";
	/** 多选过滤字段标识的中缀 */
	public static final String FLAG_MULTIPLE = "multiple";
	/** 过滤字段标识的后缀 */
	public static final String FLAG_FILTER = "filter";
	/** 范围开始日期后缀 */
	public static final String FLAG_STARTDATE = "_startdate";
	/** 范围结束日期后缀 */
	private static final String FLAG_ENDDATE = "_enddate";

	/**
	 * 报表查询参数的副本（过滤条件、快速过滤和自定义参数），下钻时修改副本不影响当前报表
	 */
	public static ReportQueryParam copyQueryParam(ReportQueryParam queryParam) {
		// A null parameter gives null rather than an empty copy.
		if (queryParam == null) {
			return null;
		}
		ReportQueryParam copy = new ReportQueryParam();
		// Filter items are rebuilt one by one, so changing the copy's items leaves the original's
		// alone; the fast-filter QFilters and custom param values are added by reference, not
		// cloned.
		for (FilterItemInfo item : queryParam.getFilter().getFilterItems()) {
			copy.getFilter().getFilterItems().add(new FilterItemInfo(item.getPropName(), item.getValue(), item.getCompareType()));
		}
		copy.getFilter().getFastFilter().getQFilters().addAll(queryParam.getFilter().getFastFilter().getQFilters());
		copy.getCustomParam().putAll(queryParam.getCustomParam());
		return copy;
	}

	/**
	 * 设置了日期范围（开始或结束）时，返回数据集过滤表达式“字段 is not null”，否则返回空串
	 *
	 * @param filterInfo 过滤面板
	 * @param startDateKey 开始日期的过滤字段标识（以 _startdate 结尾）
	 * @param field 数据集中的日期字段
	 */
	public static String getNotNullDateFilter(FilterInfo filterInfo, String startDateKey, String field) {
		// Derives the end key from the start key, e.g. datefilter_startdate gives
		// datefilter_enddate; a key without the suffix has no end key, so only the start date is
		// checked.
		String endDateKey = startDateKey.endsWith(FLAG_STARTDATE)
				? startDateKey.substring(0, startDateKey.length() - FLAG_STARTDATE.length()) + FLAG_ENDDATE
				: null;
		boolean hasRange = filterInfo.getDate(startDateKey) != null
				|| (endDateKey != null && filterInfo.getDate(endDateKey) != null);
		// An unset range gives an empty string rather than null, so the result can be used as a
		// filter expression directly.
		return hasRange ? field + " is not null" : "";
	}

	/**
	 * 日期时间字段的范围：开始日期零点起，到结束日期当天结束
	 */
	public static void addTimeRangFilter(FilterInfo filterInfo, String filterKey, String field,
			List<QFilter> filters) {
		// Keys are the filter key plus a suffix, e.g. createtimefilter gives
		// createtimefilter_startdate and createtimefilter_enddate.
		Date startDate = filterInfo.getDate(filterKey + FLAG_STARTDATE);
		Date endDate = filterInfo.getDate(filterKey + FLAG_ENDDATE);
		if (startDate != null) {
			// The start moves to midnight of its day, so records earlier that same day are
			// included.
			filters.add(new QFilter(field, ">=", startOfDay(startDate, 0)));
		}
		if (endDate != null) {
			// The end becomes an exclusive bound at midnight of the following day, so a value at
			// 23:59 on the 5th is still below 00:00 on the 6th and included.
			filters.add(new QFilter(field, "<", startOfDay(endDate, 1)));
		}
	}

	/**
	 * 日期字段的范围：开始日期到结束日期（含）
	 */
	public static void addDateRangFilter(FilterInfo filterInfo, String filterKey, String field,
			List<QFilter> filters) {
		Date startDate = filterInfo.getDate(filterKey + FLAG_STARTDATE);
		Date endDate = filterInfo.getDate(filterKey + FLAG_ENDDATE);
		if (startDate != null) {
			// Unlike addTimeRangFilter, the dates are compared as given with both ends inclusive,
			// which fits fields that hold a date without a time part.
			filters.add(new QFilter(field, ">=", startDate));
		}
		if (endDate != null) {
			filters.add(new QFilter(field, "<=", endDate));
		}
	}

	/**
	 * 单选基础资料：字段等于所选资料
	 */
	public static void addBasicDataEqualsFilter(FilterInfo filterInfo, String filterKey, String field,
			List<QFilter> filters) {
		DynamicObject value = filterInfo.getDynamicObject(filterKey);
		if (value != null) {
			// Filters on the primary key of the chosen record.
			filters.add(new QFilter(field, "=", value.getPkValue()));
		}
	}

	/**
	 * 多选基础资料：字段在所选资料之中
	 */
	public static void addMultipleBasicDataEqualsFilter(FilterInfo filterInfo, String filterKey, String field,
			List<QFilter> filters) {
		DynamicObjectCollection values = filterInfo.getDynamicObjectCollection(filterKey);
		// An empty selection adds nothing rather than an in filter with no values.
		if (values != null && !values.isEmpty()) {
			filters.add(new QFilter(field, "in", getBaseDataPkIds(values)));
		}
	}

	/**
	 * 下拉：字段等于所选项
	 */
	public static void addComboEqualsFilter(FilterInfo filterInfo, String filterKey, String field,
			List<QFilter> filters) {
		String value = filterInfo.getString(filterKey);
		if (StringUtils.isNotEmpty(value)) {
			filters.add(new QFilter(field, "=", value));
		}
	}

	/**
	 * 文本：字段包含输入的文本
	 */
	public static void addTextFilter(FilterInfo filterInfo, String filterKey, String field, List<QFilter> filters) {
		String value = filterInfo.getString(filterKey);
		if (StringUtils.isNotEmpty(value)) {
			// The value is trimmed before it is wrapped, e.g. " abc " gives %abc%.
			filters.add(new QFilter(field, "like", "%" + value.trim() + "%"));
		}
	}

	/**
	 * 所选基础资料的主键
	 */
	public static Object[] getBaseDataPkIds(DynamicObjectCollection values) {
		// Keeps the selection's order, one key per row.
		Object[] pkIds = new Object[values.size()];
		for (int i = 0; i < values.size(); i++) {
			pkIds[i] = values.get(i).getPkValue();
		}
		return pkIds;
	}

	/**
	 * 当前用户有权限的组织；有全部组织权限时为行政视图下的全部组织
	 */
	public static List<Long> getHasPermOrgs() {
		HasPermOrgResult hasPermOrgResult = PermissionServiceHelper
				.getUserHasPermOrgs(RequestContext.get().getCurrUserId());
		// With permission on all orgs, the result is every org of view 01 instead of the explicit
		// grant list.
		if (hasPermOrgResult.hasAllOrgPerm()) {
			return OrgUnitServiceHelper.getAllOrgByViewNumber("01", false);
		}
		List<Long> orgIds = hasPermOrgResult.getHasPermOrgs();
		// A null grant list becomes an empty list, so callers get a list rather than null.
		return orgIds == null ? new ArrayList<Long>() : orgIds;
	}

	private static Date startOfDay(Date date, int addDays) {
		// Calendar uses the default time zone, so day bounds are local; the days are added before
		// the time is cleared, e.g. the 31st plus one gives the 1st of the next month at 00:00.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.DAY_OF_MONTH, addDays);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}
}
