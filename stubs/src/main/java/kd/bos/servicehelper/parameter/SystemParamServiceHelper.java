// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.servicehelper.parameter;

import java.util.Map;

import kd.bos.entity.param.AppParam;
import standin.Settings;

/**
 * System parameters, from the run's "params": a parameter is looked up as "&lt;appId&gt;.&lt;orgId&gt;.&lt;key&gt;",
 * then "&lt;appId&gt;.&lt;key&gt;", then "&lt;key&gt;" (or in a nested object {appId: {key: value}}).
 */
public class SystemParamServiceHelper {

	public static Object loadAppParameterFromCache(AppParam param, String key) {
		String app = param == null ? null : param.getAppId();
		Long org = param == null ? null : param.getOrgId();
		Object v = null;
		if (app != null && org != null) {
			v = Settings.param(app + "." + org + "." + key);
		}
		if (v == null && app != null) {
			v = Settings.param(app + "." + key);
			Object nested = Settings.param(app);
			if (v == null && nested instanceof Map) {
				v = ((Map<?, ?>) nested).get(key);
			}
		}
		return v == null ? Settings.param(key) : v;
	}
}
