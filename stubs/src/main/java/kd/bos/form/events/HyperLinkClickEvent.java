// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.events;

import java.util.EventObject;

/** A click on a hyperlink cell or field: the field and the row clicked. */
public class HyperLinkClickEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final String fieldName;
	private final int rowIndex;

	public HyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
		super(source);
		this.fieldName = fieldName;
		this.rowIndex = rowIndex;
	}

	public String getFieldName() {
		return fieldName;
	}

	public int getRowIndex() {
		return rowIndex;
	}
}
