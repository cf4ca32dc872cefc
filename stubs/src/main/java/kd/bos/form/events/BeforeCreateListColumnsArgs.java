// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.list.IListColumn;

/** A list is about to create its columns: the plug-ins may change them. */
public class BeforeCreateListColumnsArgs extends EventObject {

	private static final long serialVersionUID = 1L;

	private final List<IListColumn> listColumns;

	public BeforeCreateListColumnsArgs(Object source) {
		this(source, new ArrayList<IListColumn>());
	}

	public BeforeCreateListColumnsArgs(Object source, List<IListColumn> listColumns) {
		super(source);
		this.listColumns = listColumns;
	}

	public List<IListColumn> getListColumns() {
		return listColumns;
	}
}
