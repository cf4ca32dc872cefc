// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.servicehelper.permission;

import java.util.List;

import standin.Settings;

/** Permissions of the current user, from the run's "permissions". */
public class PermissionServiceHelper {

	public static List<Long> getAllPermissionOrgs(long userId, String entityNum, String permItemId) {
		return Settings.allowed(entityNum, permItemId) ? Settings.permittedOrgs() : new java.util.ArrayList<Long>();
	}
}
