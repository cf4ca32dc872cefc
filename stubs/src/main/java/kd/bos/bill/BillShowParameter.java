// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** Opens a bill: the bill id to load. */
public class BillShowParameter extends FormShowParameter {

	private Object pkId;
	private BillOperationStatus billStatus;

	public Object getPkId() {
		return pkId;
	}

	public void setPkId(Object pkId) {
		this.pkId = pkId;
	}

	/** A bill opened by id with no status named is opened to edit. */
	@Override
	public kd.bos.bill.OperationStatus getStatus() {
		return pkId != null && !isStatusSet() ? kd.bos.bill.OperationStatus.EDIT : super.getStatus();
	}

	/** The bill status to show the bill in; it sets the form status too. */
	public void setBillStatus(BillOperationStatus billStatus) {
		this.billStatus = billStatus;
		setStatus(billStatus.toOperationStatus());
	}

	public BillOperationStatus getBillStatus() {
		return billStatus;
	}
}
