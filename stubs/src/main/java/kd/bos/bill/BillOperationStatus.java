// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.bill;

/** The status a bill is shown in. */
public enum BillOperationStatus {
	ADDNEW, EDIT, VIEW, SUBMIT, AUDIT;

	/** The form status this bill status opens in. */
	public OperationStatus toOperationStatus() {
		return this == ADDNEW ? OperationStatus.ADDNEW : this == EDIT ? OperationStatus.EDIT : OperationStatus.VIEW;
	}
}
