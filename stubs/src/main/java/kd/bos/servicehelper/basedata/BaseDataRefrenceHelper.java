// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.Store;

/** Which stored data refers to a base data row: every reference to it, in any entity of the store (entries included). */
public class BaseDataRefrenceHelper {

	public static List<BaseDataRefenceKey> getAllRefs(String entityNumber, Object pkId) {
		List<BaseDataRefenceKey> refs = new ArrayList<BaseDataRefenceKey>();
		for (String entity : Store.entities()) {
			for (DynamicObject row : Store.query(entity)) {
				if (refersTo(row, entityNumber, Store.key(pkId))) {
					refs.add(new BaseDataRefenceKey(entity));
					break;
				}
			}
		}
		return refs;
	}

	private static boolean refersTo(DynamicObject row, String entityNumber, Object key) {
		for (String name : row.propertyNames()) {
			Object v = row.get(name);
			if (v instanceof DynamicObjectCollection) {
				for (DynamicObject r : (DynamicObjectCollection) v) {
					if (refersTo(r, entityNumber, key)) {
						return true;
					}
				}
			} else if (v instanceof DynamicObject) {
				DynamicObject ref = (DynamicObject) v;
				if (entityNumber.equals(ref.getDataEntityType().getName()) && key != null && key.equals(Store.key(ref.getPkValue()))) {
					return true;
				}
			}
		}
		return false;
	}
}
