// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

/**
 * The org structure: bos_org rows with their "parent" org. An org belongs to a view (a function, e.g.
 * "02" purchase) unless its row says otherwise in the property {@link OrgServiceHelper#getOrgBizPro}
 * names; a row with "enable" false is disabled.
 */
public class OrgUnitServiceHelper {

	/** Every org above the given one, nearest first. */
	public static List<Long> getAllSuperiorOrgs(String viewNumber, long orgId) {
		// This stub ignores viewNumber and follows bos_org "parent" in every view; the platform
		// answers per view.
		List<Long> superiors = new ArrayList<Long>();
		DynamicObject org = Store.load("bos_org", orgId);
		while (org != null && org.get("parent") != null && !superiors.contains(parentId(org))) {
			Long parentId = parentId(org);
			if (parentId.longValue() == 0L) {
				break;
			}
			superiors.add(parentId);
			org = Store.load("bos_org", parentId);
		}
		return superiors;
	}

	/** The orgs of a view; only the enabled ones when onlyEnabled. */
	public static List<Long> getAllOrgByViewNumber(String viewNumber, boolean onlyEnabled) {
		List<Long> ids = new ArrayList<Long>();
		for (DynamicObject org : Store.query("bos_org")) {
			if (hasDuty(org, viewNumber) && (!onlyEnabled || org.get("enable") == null || org.getBoolean("enable"))) {
				ids.add(org.getLong("id"));
			}
		}
		return ids;
	}

	/** The orgs of the list that have the function. */
	public static List<Long> filterOrgDuty(List<Long> orgIds, String orgFunc) {
		List<Long> ids = new ArrayList<Long>();
		if (orgIds == null) {
			return ids;
		}
		for (Long id : orgIds) {
			DynamicObject org = Store.load("bos_org", id);
			if (org != null && hasDuty(org, orgFunc)) {
				ids.add(id);
			}
		}
		return ids;
	}

	static boolean hasDuty(DynamicObject org, String orgFunc) {
		String property = OrgServiceHelper.getOrgBizPro(orgFunc);
		return property == null || org.get(property) == null || org.getBoolean(property);
	}

	static Long parentId(DynamicObject org) {
		Object parent = org.get("parent");
		return parent instanceof DynamicObject ? ((DynamicObject) parent).getLong("id") : Long.valueOf(Store.Values.toLong(parent));
	}
}
