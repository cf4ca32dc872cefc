// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.mvc.bill;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.form.FormShowParameter;
import standin.FormMeta;
import standin.FormView;

/** The view of a bill form: a form view whose bill status can be changed. */
public class BillView extends FormView implements IBillView {

	public BillView(FormMeta meta, FormShowParameter parameter, FormView parent) {
		super(meta, parameter, parent);
	}

	@Override
	public void setBillStatus(BillOperationStatus status) {
		setStatus(status.toOperationStatus());
	}
}
