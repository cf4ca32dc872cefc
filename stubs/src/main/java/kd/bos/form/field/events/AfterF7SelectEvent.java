// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.field.events;

import java.util.EventObject;

/** An F7 value was picked. */
public class AfterF7SelectEvent extends EventObject {

	private final Object pickedId;

	private final int currentRowIndex;

	public AfterF7SelectEvent(Object source, Object pickedId) {
		this(source, pickedId, -1);
	}

	public AfterF7SelectEvent(Object source, Object pickedId, int currentRowIndex) {
		super(source);
		this.pickedId = pickedId;
		this.currentRowIndex = currentRowIndex;
	}

	/** The entry row of the field picked (-1 on the header). */
	public int getCurrentRowIndex() {
		return currentRowIndex;
	}
}
