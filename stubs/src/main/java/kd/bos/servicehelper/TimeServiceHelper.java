// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.servicehelper;

import java.util.Date;

/** The server's time. */
public class TimeServiceHelper {

	public static Date now() {
		return new Date();
	}
}
