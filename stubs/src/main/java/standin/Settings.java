// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package standin;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/** A run's system parameters and permissions (everything is allowed unless the run says otherwise). */
public final class Settings {

	private static JSONObject params = new JSONObject();
	private static JSONObject permissions = new JSONObject();

	private Settings() {
	}

	static void reset(JSONObject runParams, JSONObject runPermissions) {
		params = runParams == null ? new JSONObject() : runParams;
		if (System.getProperty("domain.contextUrl") == null) {
			// the platform's address, which links in messages start with
			System.setProperty("domain.contextUrl", "http://localhost:8080/ierp/{tenantCode}/index.html");
		}
		permissions = runPermissions == null ? new JSONObject() : runPermissions;
	}

	/** A system parameter of the run, or null. */
	public static Object param(String key) {
		return params.get(key);
	}

	public static JSONObject params() {
		return params;
	}

	/** Whether the current user holds a permission item ("denied" lists the refused items or entity/item pairs). */
	public static boolean allowed(String entity, String permItem) {
		JSONArray denied = permissions.getJSONArray("denied");
		return denied == null || !(denied.contains(permItem) || denied.contains(entity + "/" + permItem) || denied.contains(entity));
	}

	/** Whether the run limits the user's orgs ("orgs" in its permissions). */
	public static boolean orgsLimited() {
		return permissions.getJSONArray("orgs") != null;
	}

	/** The ids of the current user's roles: "roles" of the run's permissions. */
	public static java.util.Set<String> roles() {
		java.util.Set<String> roles = new java.util.LinkedHashSet<String>();
		JSONArray listed = permissions.getJSONArray("roles");
		if (listed != null) {
			for (Object o : listed) {
				roles.add(String.valueOf(o));
			}
		}
		return roles;
	}

	/** The orgs the user holds permissions in: "orgs" of the run, else every stored org. */
	public static List<Long> permittedOrgs() {
		List<Long> orgs = new ArrayList<Long>();
		JSONArray listed = permissions.getJSONArray("orgs");
		if (listed != null) {
			for (Object o : listed) {
				orgs.add(Long.valueOf(o.toString()));
			}
			return orgs;
		}
		for (DynamicObject org : Store.query("bos_org")) {
			orgs.add(org.getLong("id"));
		}
		return orgs;
	}
}
