// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.Map;

/** An attachment is about to be removed: the plug-in may cancel. */
public class BeforeAttachmentRemoveEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final Map<String, Object> attachment;
	private boolean cancel;

	public BeforeAttachmentRemoveEvent(Object source, Map<String, Object> attachment) {
		super(source);
		this.attachment = attachment;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
