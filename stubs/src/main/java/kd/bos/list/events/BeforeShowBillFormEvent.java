// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;

/** A list is about to open a bill (new, or a row): the plug-ins may change the show parameter or cancel. */
public class BeforeShowBillFormEvent extends EventObject {

	private static final long serialVersionUID = 1L;
	private final BillShowParameter parameter;
	private boolean cancel;

	public BeforeShowBillFormEvent(Object source, BillShowParameter parameter) {
		super(source);
		this.parameter = parameter;
	}

	public BillShowParameter getParameter() {
		return parameter;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
