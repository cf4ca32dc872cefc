// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.ksql.util;

/** String helpers of the SQL layer. */
public class StringUtil {

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
