// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;

/** The WebOffice document finished opening (or failed to). */
public class WebOfficeOpenStatusEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final String status;

	public WebOfficeOpenStatusEvent(Object source, String status) {
		super(source);
		this.status = status;
	}

	public String getStatus() {
		return status;
	}
}
