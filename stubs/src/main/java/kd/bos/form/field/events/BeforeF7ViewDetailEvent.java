// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.field.events;

import java.util.EventObject;

/** The user opens the detail of a base data value: the plug-in may cancel. */
public class BeforeF7ViewDetailEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final Object pkId;
	private boolean cancel;

	public BeforeF7ViewDetailEvent(Object source, Object pkId) {
		super(source);
		this.pkId = pkId;
	}

	public Object getPkId() {
		return pkId;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
