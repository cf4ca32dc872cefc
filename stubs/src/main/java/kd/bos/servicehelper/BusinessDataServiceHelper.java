// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Store;

/**
 * Loads whole objects from the store (fresh copies, references refreshed). The select list is not applied:
 * the objects have all their stored properties.
 */
public class BusinessDataServiceHelper {

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
		return load(entityName, selectProperties, filters, null, -1);
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
		return load(entityName, selectProperties, filters, orderBy, -1);
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
		List<DynamicObject> rows = Store.order(Store.query(entityName, filters), orderBy, top);
		return rows.toArray(new DynamicObject[0]);
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
			int pageIndex, int pageSize) {
		List<DynamicObject> rows = Store.order(Store.query(entityName, filters), orderBy, -1);
		int from = Math.max(0, pageIndex) * pageSize;
		int to = Math.min(rows.size(), from + pageSize);
		return from >= to ? new DynamicObject[0] : rows.subList(from, to).toArray(new DynamicObject[0]);
	}

	/** The stored objects of these ids, in the order of the ids (missing ones left out). */
	public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
		List<DynamicObject> rows = new ArrayList<DynamicObject>();
		if (pks != null) {
			for (Object pk : pks) {
				DynamicObject row = Store.load(type.getName(), pk);
				if (row != null) {
					rows.add(row);
				}
			}
		}
		return rows.toArray(new DynamicObject[0]);
	}

	/** The stored object of this id, or null. */
	public static DynamicObject loadSingle(Object pk, String entityName) {
		return Store.load(entityName, pk);
	}

	public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
		return Store.load(entityName, pk);
	}

	public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
		return Store.load(type.getName(), pk);
	}

	/** The first object that passes the filters, or null. */
	public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
		List<DynamicObject> rows = Store.query(entityName, filters);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
		return loadSingle(entityName, null, filters);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
		return Store.load(entityName, pk);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
		return Store.load(entityName, pk);
	}

	public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
		return Store.load(type.getName(), pk);
	}

	public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
		return loadSingle(entityName, null, filters);
	}

	public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
		return loadSingle(entityName, selectProperties, filters);
	}

	/** The stored objects of these ids, by id. */
	public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
		Map<Object, DynamicObject> result = new LinkedHashMap<Object, DynamicObject>();
		if (pks != null) {
			for (Object pk : pks) {
				DynamicObject row = Store.load(entityName, pk);
				if (row != null) {
					result.put(row.getPkValue(), row);
				}
			}
		}
		return result;
	}

	public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
		return loadFromCache(pks, type.getName());
	}

	/** The objects that pass the filters, by id. */
	public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
		return loadFromCache(entityName, null, filters);
	}

	public static Map<Object, DynamicObject> loadFromCache(DynamicObjectType type, QFilter[] filters) {
		return loadFromCache(type.getName(), null, filters);
	}

	public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
		Map<Object, DynamicObject> result = new LinkedHashMap<Object, DynamicObject>();
		for (DynamicObject row : Store.query(entityName, filters)) {
			result.put(row.getPkValue(), row);
		}
		return result;
	}

	/** A new, empty object of the entity (not stored). */
	public static DynamicObject newDynamicObject(String entityName) {
		return Store.newObject(entityName);
	}

	/** Stores the objects (under the type's entity number). */
	public static void save(DynamicObjectType type, Object[] dataEntities) {
		if (dataEntities != null) {
			for (Object o : dataEntities) {
				if (o instanceof DynamicObject) {
					Store.save((DynamicObject) o);
				}
			}
		}
	}

	/** Removes the stored objects of these ids. */
	public static void delete(DynamicObjectType type, Object[] pks) {
		if (pks != null) {
			for (Object pk : pks) {
				Store.delete(type.getName(), pk);
			}
		}
	}
}
