// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.permission.api.HasPermOrgResult;
import standin.Settings;

/**
 * Permissions of the current user, from the run's "permissions": everything is allowed unless "denied"
 * names the item (or entity/item, or entity); "orgs" limits the orgs; "roles" lists the user's roles.
 */
public class PermissionServiceHelper {

	/**
	 * This stub ignores userId, so every user gets the run's permissions; the platform answers for
	 * the given user.
	 */
	public static List<Long> getAllPermissionOrgs(long userId, String entityNum, String permItemId) {
		return Settings.allowed(entityNum, permItemId) ? Settings.permittedOrgs() : new ArrayList<Long>();
	}

	public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
		return getAllPermOrgs(userId, null, appId, entityNum, permItemId);
	}

	public static HasPermOrgResult getAllPermOrgs(long userId, String viewNumber, String appId, String entityNum, String permItemId) {
		if (!Settings.allowed(entityNum, permItemId)) {
			return new HasPermOrgResult(false, new ArrayList<Long>());
		}
		return new HasPermOrgResult(!Settings.orgsLimited(), Settings.permittedOrgs());
	}

	public static HasPermOrgResult getUserHasPermOrgs(long userId) {
		return new HasPermOrgResult(!Settings.orgsLimited(), Settings.permittedOrgs());
	}

	public static HasPermOrgResult getUserHasPermOrgs(long userId, boolean includeSub) {
		return getUserHasPermOrgs(userId);
	}

	/** 1 when the user holds the item in the org, else 0. */
	public static int checkPermission(long userId, String dimType, long orgId, String appId, String entityNum, String permItemId) {
		boolean inOrg = !Settings.orgsLimited() || Settings.permittedOrgs().contains(Long.valueOf(orgId));
		return Settings.allowed(entityNum, permItemId) && inOrg ? 1 : 0;
	}

	/** 1 when the user holds the item in the org, else 0. */
	public static int checkFunctionPermission(long userId, long orgId, String entityNum, String permItemId) {
		return checkPermission(userId, "DIM_ORG", orgId, null, entityNum, permItemId);
	}

	/** The ids of the user's roles. */
	public static Set<String> getRolesByUser(long userId) {
		return Settings.roles();
	}
}
