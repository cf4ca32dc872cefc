// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.events;

import java.util.EventObject;

/** Before an operation runs: the source is the FormOperate; a plug-in may cancel. */
public class BeforeDoOperationEventArgs extends EventObject {

	private boolean cancel;
	private String cancelMessage;

	public BeforeDoOperationEventArgs(Object source) {
		super(source);
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public String getCancelMessage() {
		return cancelMessage;
	}

	public void setCancelMessage(String cancelMessage) {
		this.cancelMessage = cancelMessage;
	}

	/** The list rows the operation runs on: those of its FormOperate. */
	public kd.bos.entity.datamodel.ListSelectedRowCollection getListSelectedData() {
		return getSource() instanceof kd.bos.form.operate.FormOperate
				? ((kd.bos.form.operate.FormOperate) getSource()).getListSelectedData()
				: new kd.bos.entity.datamodel.ListSelectedRowCollection();
	}
}
