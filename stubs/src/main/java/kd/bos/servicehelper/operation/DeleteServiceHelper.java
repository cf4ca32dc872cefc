// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Store;

/** Removes stored objects; gives the number removed. */
public class DeleteServiceHelper {

	public static int delete(String entityName, QFilter[] filters) {
		int count = 0;
		for (DynamicObject row : Store.query(entityName, filters)) {
			if (Store.delete(entityName, row.getPkValue())) {
				count++;
			}
		}
		return count;
	}

	public static int delete(String entityName, Object[] pks) {
		int count = 0;
		if (pks != null) {
			for (Object pk : pks) {
				if (Store.delete(entityName, pk)) {
					count++;
				}
			}
		}
		return count;
	}

	public static int delete(DynamicObjectType type, Object[] pks) {
		return delete(type.getName(), pks);
	}
}
