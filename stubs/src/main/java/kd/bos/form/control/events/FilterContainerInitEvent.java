// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

/** The filter panel of a report is built: its common filter columns. */
public class FilterContainerInitEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final List<FilterColumn> commonFilterColumns = new ArrayList<FilterColumn>();

	public FilterContainerInitEvent(Object source) {
		super(source);
	}

	public List<FilterColumn> getCommonFilterColumns() {
		return commonFilterColumns;
	}
}
