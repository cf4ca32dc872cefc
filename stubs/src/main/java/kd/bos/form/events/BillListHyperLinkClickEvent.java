// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRow;

/** A hyperlink click in a bill list: also the list row clicked. */
public class BillListHyperLinkClickEvent extends HyperLinkClickEvent {

	private static final long serialVersionUID = 1L;

	private final ListSelectedRow currentRow;

	public BillListHyperLinkClickEvent(Object source, String fieldName, int rowIndex, ListSelectedRow currentRow) {
		super(source, fieldName, rowIndex);
		this.currentRow = currentRow;
	}

	public ListSelectedRow getCurrentRow() {
		return currentRow;
	}
}
