// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;

/** A row of a list was clicked: the row clicked. */
public class ListRowClickEvent extends EventObject {

	private static final long serialVersionUID = 1L;
	private final ListSelectedRow currentListSelectedRow;
	private final int row;

	public ListRowClickEvent(Object source, int row, ListSelectedRow currentListSelectedRow) {
		super(source);
		this.row = row;
		this.currentListSelectedRow = currentListSelectedRow;
	}

	public int getRow() {
		return row;
	}
}
