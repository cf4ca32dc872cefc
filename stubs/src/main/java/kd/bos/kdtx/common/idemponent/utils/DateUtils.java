// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.kdtx.common.idemponent.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Date formatting. */
public class DateUtils {

	/** The date in the pattern (SimpleDateFormat), or null for no date. */
	public static String formatDateToStr(Date date, String pattern) {
		return date == null ? null : new SimpleDateFormat(pattern).format(date);
	}
}
