// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.mvc.form;

import kd.bos.form.IFormView;

/** The platform's form view, the source of a form's events. */
public abstract class FormView implements IFormView {

	/** The form this view shows. */
	public String getFormId() {
		return getFormShowParameter().getFormId();
	}
}
