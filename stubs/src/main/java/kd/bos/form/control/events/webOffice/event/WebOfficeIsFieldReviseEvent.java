// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;

/** Whether the WebOffice document is in revision mode. */
public class WebOfficeIsFieldReviseEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final boolean revise;

	public WebOfficeIsFieldReviseEvent(Object source, boolean revise) {
		super(source);
		this.revise = revise;
	}

	public boolean isRevise() {
		return revise;
	}
}
