// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import standin.Store;

/** Object access to the store: whole objects (fresh copies), ids from the store's counter. */
public class ORM {

	public static ORM create() {
		return new ORM();
	}

	public long genLongId(String entityName) {
		return Store.nextId();
	}

	public long genLongId(IDataEntityType type) {
		return Store.nextId();
	}

	public boolean exists(String entityName, Object pk) {
		return Store.load(entityName, pk) != null;
	}

	public DynamicObjectCollection query(String entityName, QFilter[] filters) {
		return query(entityName, null, filters, null);
	}

	public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		return query(entityName, selectFields, filters, null);
	}

	public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
		DynamicObjectCollection rows = new DynamicObjectCollection(Store.type(entityName), null);
		rows.addAll(Store.order(Store.query(entityName, filters), orderBy, -1));
		return rows;
	}

	public DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = query(entityName, selectFields, filters, null);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public DynamicObject queryOne(String entityName, QFilter[] filters) {
		return queryOne(entityName, null, filters);
	}

	/** The objects that pass the filters, sorted ("FAttachmentPanel,FNUMBER ASC"). */
	public DynamicObjectCollection getByFilter(String entityName, QFilter[] filters, String orderBy) {
		return query(entityName, null, filters, orderBy);
	}
}
