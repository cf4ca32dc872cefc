// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The rows of an entry (or of a query result): DynamicObjects of one row type. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

	private static final long serialVersionUID = 1L;

	private DynamicObjectType type;
	private Object parent;

	public DynamicObjectCollection() {
	}

	public DynamicObjectCollection(DynamicObjectType type, Object parent) {
		this.type = type;
		this.parent = parent;
	}

	public DynamicObjectCollection(DynamicObjectType type, Object parent, Collection<? extends DynamicObject> rows) {
		this(type, parent);
		addAll(rows);
	}

	/** The row type; for a collection made without one, the type of its first row. */
	public DynamicObjectType getDynamicObjectType() {
		if (type == null && !isEmpty()) {
			return get(0).getDynamicObjectType();
		}
		return type;
	}

	public Object getParent() {
		return parent;
	}

	public void setParent(Object parent) {
		this.parent = parent;
		for (DynamicObject row : this) {
			if (row != null && row.getParent() == null) {
				row.setParent(parent);
			}
		}
	}

	/** Adds a new row with id 0 (the store gives it one when its bill is saved) and seq = its position (from 1). */
	public DynamicObject addNew() {
		if (type == null) {
			type = new DynamicObjectType("");
		}
		DynamicObject row = new DynamicObject(type);
		row.set("id", Long.valueOf(0L));
		row.set("seq", Integer.valueOf(size() + 1));
		add(row);
		return row;
	}

	@Override
	public boolean add(DynamicObject row) {
		if (row != null && row.getParent() == null && parent != null) {
			row.setParent(parent);
		}
		return super.add(row);
	}

	@Override
	public void add(int index, DynamicObject row) {
		if (row != null && row.getParent() == null && parent != null) {
			row.setParent(parent);
		}
		super.add(index, row);
	}

	@Override
	public boolean addAll(Collection<? extends DynamicObject> rows) {
		for (DynamicObject row : rows) {
			add(row);
		}
		return !rows.isEmpty();
	}
}
