// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.db.tx;

/** Opens transaction scopes. */
public class TX {

	public static TXHandle requiresNew() {
		return new TXHandle();
	}
}
