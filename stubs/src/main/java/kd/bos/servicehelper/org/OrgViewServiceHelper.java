// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

/** An org's place in an org view. */
public class OrgViewServiceHelper {

	/**
	 * The org's row in the view: its bos_org row with "longnumber", the numbers from the root down to it
	 * joined by "!" (the row's own "longnumber" when it has one). Empty when the org is unknown.
	 */
	public static List<DynamicObject> getOrgUnitInfo(long orgId, String viewNumber) {
		List<DynamicObject> result = new ArrayList<DynamicObject>();
		DynamicObject org = Store.load("bos_org", orgId);
		if (org == null) {
			return result;
		}
		if (org.getString("longnumber") == null || org.getString("longnumber").isEmpty()) {
			List<String> numbers = new ArrayList<String>();
			numbers.add(org.getString("number"));
			for (Long superior : OrgUnitServiceHelper.getAllSuperiorOrgs(viewNumber, orgId)) {
				DynamicObject s = Store.load("bos_org", superior);
				if (s != null) {
					numbers.add(s.getString("number"));
				}
			}
			Collections.reverse(numbers);
			StringBuilder longNumber = new StringBuilder();
			for (String n : numbers) {
				longNumber.append(longNumber.length() == 0 ? "" : "!").append(n);
			}
			org.set("longnumber", longNumber.toString());
		}
		result.add(org);
		return result;
	}
}
