// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** Opens a bill: the bill id to load. */
public class BillShowParameter extends FormShowParameter {

	private Object pkId;
	private String billStatus;

	public Object getPkId() {
		return pkId;
	}

	public void setPkId(Object pkId) {
		this.pkId = pkId;
	}

	public void setBillStatus(String billStatus) {
		this.billStatus = billStatus;
	}

	public String getBillStatus() {
		return billStatus;
	}
}
