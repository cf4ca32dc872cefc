// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.control.Control;

/** Asked when the form needs a control it does not know: a plug-in may supply it. */
public class OnGetControlArgs extends EventObject {

	private static final long serialVersionUID = 1L;

	private final String key;
	private Control control;

	public OnGetControlArgs(Object source, String key) {
		super(source);
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public Control getControl() {
		return control;
	}

	public void setControl(Control control) {
		this.control = control;
	}
}
