// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.orm.query;

/** The compare operators of a {@link QFilter}. */
public class QCP {

	public static final String equals = "=";
	public static final String not_equals = "!=";
	public static final String in = "in";
	public static final String not_in = "not in";
	public static final String like = "like";
	public static final String is_notnull = "is not null";
}
