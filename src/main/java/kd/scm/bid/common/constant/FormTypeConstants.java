/*
 * Builds an app-prefixed form id from the plugin class's package: classes under kd.scm.rebm. get
 * rebm_, all others bid_, so decision becomes rebm_decision or bid_decision.
 */
package kd.scm.bid.common.constant;

/**
 * 表单标识：招标（bid）与地产招采（rebm）共用插件，表单标识按插件所属应用加前缀
 */
public class FormTypeConstants {

	public static final String APP_BID = "bid";
	public static final String APP_REBM = "rebm";

	public static String getFormConstant(String formName, Class<?> pluginClass) {
		String appId = pluginClass.getName().startsWith("kd.scm.rebm.") ? APP_REBM : APP_BID;
		return appId + "_" + formName;
	}
}
