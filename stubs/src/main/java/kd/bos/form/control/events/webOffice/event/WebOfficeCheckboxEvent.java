// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;
import java.util.List;

/** The check boxes of the WebOffice document. */
public class WebOfficeCheckboxEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final List<String> checkboxes;

	public WebOfficeCheckboxEvent(Object source, List<String> checkboxes) {
		super(source);
		this.checkboxes = checkboxes;
	}
}
