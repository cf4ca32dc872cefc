// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** The F7 of a filter panel field opens: its field name and the filters the listener may add. */
public class BeforeFilterF7SelectEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final String fieldName;
	private List<QFilter> qfilters = new ArrayList<QFilter>();

	public BeforeFilterF7SelectEvent(Object source, String fieldName) {
		super(source);
		this.fieldName = fieldName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public List<QFilter> getQfilters() {
		return qfilters;
	}

	public void setQfilters(List<QFilter> qfilters) {
		this.qfilters = qfilters;
	}
}
