// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.servicehelper.org;

/** Org functions. */
public class OrgServiceHelper {

	/**
	 * The bos_org property that says whether an org has a function: "fispurchase" for "02" (purchase),
	 * "fis" + the function number otherwise.
	 */
	public static String getOrgBizPro(String orgFunc) {
		if (orgFunc == null) {
			return null;
		}
		return "02".equals(orgFunc) ? "fispurchase" : "fis" + orgFunc;
	}
}
