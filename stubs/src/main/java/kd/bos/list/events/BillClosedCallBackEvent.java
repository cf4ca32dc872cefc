// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.list.events;

import java.util.EventObject;

/** A bill the list opened was closed. */
public class BillClosedCallBackEvent extends EventObject {

	private static final long serialVersionUID = 1L;
	private final Object returnData;

	public BillClosedCallBackEvent(Object source, Object returnData) {
		super(source);
		this.returnData = returnData;
	}

	public Object getReturnData() {
		return returnData;
	}
}
