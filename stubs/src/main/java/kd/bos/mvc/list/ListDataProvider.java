// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.orm.query.QFilter;
import standin.Store;

/**
 * Gives a list its rows: the bills of the listed entity that pass the list's filters, in the list's order.
 * Plug-ins subclass it and change the rows {@link #getData(int, int)} returns.
 */
public class ListDataProvider {

	private String entityId;
	private final List<QFilter> filters = new ArrayList<QFilter>();
	private String orderBy;
	private String entryFields;
	private String entry;

	/** Called by the list that uses this provider: the entity it lists, its filters and order. */
	public void setQuery(String entityId, List<QFilter> filters, String orderBy) {
		this.entityId = entityId;
		this.filters.clear();
		this.filters.addAll(filters);
		this.orderBy = orderBy;
	}

	/** A list that selects an entry lists one row per entry row: flat rows of these fields (paths into the entry). */
	public void setEntryFields(String fields) {
		this.entryFields = fields;
	}

	/**
	 * A list whose form names the entry it lists: one row per entry row, whose fields are the columns in their order
	 * (paths into the bill; a field of the entry is named without the entry's key), and whose filters test these rows.
	 */
	public void setEntryRows(String entry, String columns) {
		this.entry = entry;
		this.entryFields = columns;
	}

	/** The name a column has in the rows of a list of the given entry (null: of no entry). */
	public static String columnKey(String entry, String column) {
		return entry != null && column.startsWith(entry + ".") ? column.substring(entry.length() + 1) : column;
	}

	public String getEntityId() {
		return entityId;
	}

	public List<QFilter> getQFilters() {
		return filters;
	}

	public EntityType getEntityType() {
		return entityId == null ? null : EntityMetadataCache.getDataEntityType(entityId);
	}

	/** The rows from start, at most limit of them (all of them when limit is not positive). */
	public DynamicObjectCollection getData(int start, int limit) {
		DynamicObjectCollection rows = new DynamicObjectCollection();
		if (entityId == null) {
			return rows;
		}
		if (entry != null) {
			StringBuilder select = new StringBuilder();
			for (String column : entryFields.split(",")) {
				select.append(select.length() == 0 ? "" : ",").append(column.trim()).append(' ').append(columnKey(entry, column.trim()));
			}
			List<DynamicObject> kept = new ArrayList<DynamicObject>();
			for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query(entityId, select.toString(), null, orderBy)) {
				if (QFilter.testAll(row, filters.toArray(new QFilter[0]))) {
					kept.add(row);
				}
			}
			int to = limit <= 0 ? kept.size() : Math.min(kept.size(), Math.max(0, start) + limit);
			for (int i = Math.max(0, start); i < to; i++) {
				rows.add(kept.get(i));
			}
			return rows;
		}
		if (entryFields != null) {
			DynamicObjectCollection flat = kd.bos.servicehelper.QueryServiceHelper.query(entityId, "id,billno,billstatus," + entryFields,
					filters.toArray(new QFilter[0]), orderBy);
			int to = limit <= 0 ? flat.size() : Math.min(flat.size(), Math.max(0, start) + limit);
			for (int i = Math.max(0, start); i < to; i++) {
				rows.add(flat.get(i));
			}
			return rows;
		}
		List<DynamicObject> all = Store.query(entityId, filters.toArray(new QFilter[0]));
		if (orderBy != null && !orderBy.trim().isEmpty()) {
			all = Store.order(all, orderBy, -1);
		}
		int from = Math.max(0, start);
		int to = limit <= 0 ? all.size() : Math.min(all.size(), from + limit);
		for (int i = from; i < to; i++) {
			rows.add(all.get(i));
		}
		return rows;
	}
}
