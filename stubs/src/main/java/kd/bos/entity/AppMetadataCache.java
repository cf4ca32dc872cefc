// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity;

import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/** Apps by number (an entity number stands for its app: the part before the first "_"). */
public class AppMetadataCache {

	public static AppInfo getAppInfo(String appNumber) {
		if (appNumber == null) {
			return null;
		}
		String number = appNumber.indexOf('_') > 0 ? appNumber.substring(0, appNumber.indexOf('_')) : appNumber;
		return new AppInfo(BizAppServiceHelp.getAppIdByAppNumber(number), number);
	}
}
