// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;

/** Whether the WebOffice document was changed. */
public class WebOfficeDocChangeEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final boolean changed;

	public WebOfficeDocChangeEvent(Object source, boolean changed) {
		super(source);
		this.changed = changed;
	}

	public boolean isChanged() {
		return changed;
	}
}
