// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.field.events;

import java.util.EventObject;

/** An F7 value was picked. */
public class AfterF7SelectEvent extends EventObject {

	private final Object pickedId;

	public AfterF7SelectEvent(Object source, Object pickedId) {
		super(source);
		this.pickedId = pickedId;
	}

	public Object getPickedId() {
		return pickedId;
	}
}
