// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.Store;

/** A report's filter: the conditions of its filter panel and its quick search. */
public class FilterInfo {

	private List<FilterItemInfo> filterItems = new ArrayList<FilterItemInfo>();
	private FastFilter fastFilter = new FastFilter();

	public List<FilterItemInfo> getFilterItems() {
		return filterItems;
	}

	public FastFilter getFastFilter() {
		return fastFilter;
	}

	/** The condition on a property, or null. */
	public FilterItemInfo getFilterItem(String propName) {
		for (FilterItemInfo item : filterItems) {
			if (propName.equals(item.getPropName())) {
				return item;
			}
		}
		return null;
	}

	/** The conditions on a property. */
	public List<FilterItemInfo> getFilterItems(String propName) {
		List<FilterItemInfo> items = new ArrayList<FilterItemInfo>();
		for (FilterItemInfo item : filterItems) {
			if (propName.equals(item.getPropName())) {
				items.add(item);
			}
		}
		return items;
	}

	/** The value of the condition on a property, or null. */
	public Object getValue(String propName) {
		FilterItemInfo item = getFilterItem(propName);
		return item == null ? null : item.getValue();
	}

	public String getString(String propName) {
		Object value = getValue(propName);
		return value == null ? null : Store.Values.toStr(value);
	}

	public Date getDate(String propName) {
		Object value = getValue(propName);
		return value == null ? null : Store.Values.toDate(value);
	}

	public boolean getBoolean(String propName) {
		Object value = getValue(propName);
		return value != null && Store.Values.toBoolean(value);
	}

	public long getLong(String propName) {
		Object value = getValue(propName);
		return value == null ? 0L : Store.Values.toLong(value);
	}

	public DynamicObject getDynamicObject(String propName) {
		Object value = getValue(propName);
		return value instanceof DynamicObject ? (DynamicObject) value : null;
	}

	public DynamicObjectCollection getDynamicObjectCollection(String propName) {
		Object value = getValue(propName);
		return value instanceof DynamicObjectCollection ? (DynamicObjectCollection) value : null;
	}

	@Override
	public String toString() {
		return filterItems.toString();
	}
}
