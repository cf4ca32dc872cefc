// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;
import standin.Settings;

/** Base data control: which base data rows an org may use. */
public class BaseDataServiceHelper {

	/**
	 * The rows of the base data an org may use. The stand-in shares all base data with every org, so the
	 * filter only asks for a row (an id).
	 */
	public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
		return new QFilter("id", "is not null", null);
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
