// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import standin.FormView;

/** The editor of a field: a plug-in may make it required. */
public class FieldEdit extends Control {

	public void setMustInput(boolean mustInput) {
		record("setMustInput(" + mustInput + ")");
		if (view instanceof FormView) {
			((FormView) view).setMustInput(key, mustInput);
		}
	}

	public void setCaption(Object caption) {
		record("setCaption(" + caption + ")");
	}

	/** The field this editor edits: its key. */
	public String getFieldKey() {
		return key;
	}
}
