// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;

/** Whether a bookmark exists in the WebOffice document. */
public class WebOfficeBookmarkCheckEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final boolean exists;

	public WebOfficeBookmarkCheckEvent(Object source, boolean exists) {
		super(source);
		this.exists = exists;
	}

	public boolean isExists() {
		return exists;
	}
}
