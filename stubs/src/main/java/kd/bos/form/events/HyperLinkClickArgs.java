// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.events;

import java.util.EventObject;

/** A hyperlink click in a bill list, before the platform opens the bill: a plug-in may cancel. */
public class HyperLinkClickArgs extends EventObject {

	private static final long serialVersionUID = 1L;

	private final HyperLinkClickEvent hyperLinkClickEvent;
	private boolean cancel;

	public HyperLinkClickArgs(HyperLinkClickEvent hyperLinkClickEvent) {
		super(hyperLinkClickEvent.getSource());
		this.hyperLinkClickEvent = hyperLinkClickEvent;
	}

	public HyperLinkClickEvent getHyperLinkClickEvent() {
		return hyperLinkClickEvent;
	}

	public String getFieldName() {
		return hyperLinkClickEvent.getFieldName();
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
