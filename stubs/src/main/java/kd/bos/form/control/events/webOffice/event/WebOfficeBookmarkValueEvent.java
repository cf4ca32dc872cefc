// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;

/** The text of a bookmark of the WebOffice document. */
public class WebOfficeBookmarkValueEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final String value;

	public WebOfficeBookmarkValueEvent(Object source, String value) {
		super(source);
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
