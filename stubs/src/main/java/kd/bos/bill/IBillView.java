// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.bill;

import kd.bos.form.IFormView;

/** The view of a bill form. */
public interface IBillView extends IFormView {

	void setBillStatus(BillOperationStatus status);
}
