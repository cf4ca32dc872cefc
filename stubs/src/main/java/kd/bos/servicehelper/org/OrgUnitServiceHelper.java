// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

/** The org structure: bos_org rows with their "parent" org. */
public class OrgUnitServiceHelper {

	/** Every org above the given one, nearest first. */
	public static List<Long> getAllSuperiorOrgs(String viewNumber, long orgId) {
		List<Long> superiors = new ArrayList<Long>();
		DynamicObject org = Store.load("bos_org", orgId);
		while (org != null && org.get("parent") != null && !superiors.contains(parentId(org))) {
			Long parentId = parentId(org);
			superiors.add(parentId);
			org = Store.load("bos_org", parentId);
		}
		return superiors;
	}

	private static Long parentId(DynamicObject org) {
		Object parent = org.get("parent");
		return parent instanceof DynamicObject ? ((DynamicObject) parent).getLong("id") : Long.valueOf(parent.toString());
	}
}
