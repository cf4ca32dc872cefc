// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.servicehelper.devportal;

/** Apps of the developer portal. */
public class BizAppServiceHelp {

	/** The id of an app: the stand-in's apps have their number as id. */
	public static String getAppIdByAppNumber(String appNumber) {
		return appNumber;
	}
}
