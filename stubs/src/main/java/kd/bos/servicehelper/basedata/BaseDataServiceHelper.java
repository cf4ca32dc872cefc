// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;
import standin.Settings;

/** Base data control: which base data rows an org may use. */
public class BaseDataServiceHelper {

	/**
	 * The rows of the base data an org may use: those its own org or one of its parents created ("createorg").
	 * With no org (null, or an id below 1 as callers give for "none chosen") every row passes.
	 */
	public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
		if (orgId == null || orgId.longValue() < 1L) {
			return new QFilter("id", "is not null", null);
		}
		java.util.List<Long> orgs = new java.util.ArrayList<Long>();
		orgs.add(orgId);
		orgs.addAll(kd.bos.servicehelper.org.OrgUnitServiceHelper.getAllSuperiorOrgs(null, orgId.longValue()));
		return new QFilter("createorg", "in", orgs);
	}

	/**
	 * The org function (e.g. "02", purchase) whose orgs use the base data; null when any org may: the
	 * run's parameter "useOrgFunc.&lt;entity&gt;" when given.
	 */
	public static String getUseOrgFunc(String entityNumber) {
		Object fn = Settings.param("useOrgFunc." + entityNumber);
		return fn == null ? null : fn.toString();
	}
}
