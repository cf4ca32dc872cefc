// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.list.IListColumn;

/** The filter panel of a list is built: its common and scheme filter columns, which the plug-ins may change. */
public class FilterContainerInitArgs extends EventObject {

	private static final long serialVersionUID = 1L;

	private final List<FilterColumn> commonFilterColumns = new ArrayList<FilterColumn>();
	private final List<FilterColumn> schemeFilterColumns = new ArrayList<FilterColumn>();
	private final List<IListColumn> listColumns = new ArrayList<IListColumn>();

	public FilterContainerInitArgs(Object source) {
		super(source);
	}

	public List<FilterColumn> getCommonFilterColumns() {
		return commonFilterColumns;
	}

	public List<FilterColumn> getSchemeFilterColumns() {
		return schemeFilterColumns;
	}

	public List<IListColumn> getListColumns() {
		return listColumns;
	}

	/** The common filter column of a field, or null. */
	public FilterColumn getFilterColumn(String fieldName) {
		for (FilterColumn column : commonFilterColumns) {
			if (fieldName.equals(column.getFieldName())) {
				return column;
			}
		}
		return null;
	}
}
