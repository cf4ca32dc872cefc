// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.servicehelper;

import standin.Log;

/** Calls into other clouds' business services. None is installed here: the call is recorded and gives null. */
public class DispatchServiceHelper {

	public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
		Log.line("service", cloudId + "." + appId + "." + serviceName + "." + methodName + " with "
				+ (params == null ? 0 : params.length) + " argument(s): not installed, no result");
		return null;
	}
}
