/*
 * Builds an OR filter on entitytypeid. For form "bid_purtype_f7" and app "bid" it gives: =
 * "bid_purtype_f7", or = "bid_purtype", or like "bid%". A blank form id yields null.
 */
package kd.scm.bid.formplugin.bill.util;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;

public class CommonFilterGenerator {

	public static QFilter genCommonFilter(String formId, String appId) {
		if (StringUtils.isBlank(formId)) {
			return null;
		}
		QFilter cf = new QFilter("entitytypeid", "=", formId);
		// 去除_f7
		if (formId.contains("_f7")) {
			String f7Form = formId.replaceAll("_f7", "");
			cf.or(new QFilter("entitytypeid", "=", f7Form));
		}

		if (StringUtils.isNotBlank(appId)) {
			cf.or(new QFilter("entitytypeid", "like", appId + "%"));
		}
		return cf;
	}
}
