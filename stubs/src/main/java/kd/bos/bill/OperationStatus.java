// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.bill;

/** The status a form opens in. */
public enum OperationStatus {
	ADDNEW, EDIT, VIEW;

	public int getValue() {
		return ordinal();
	}
}
