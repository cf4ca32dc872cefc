// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.control.events;

/** Before a toolbar item click: may be cancelled. */
public class BeforeItemClickEvent extends ItemClickEvent {

	private boolean cancel;

	public BeforeItemClickEvent(Object source, String itemKey, String operationKey) {
		super(source, itemKey, operationKey);
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
