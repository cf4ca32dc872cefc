// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

/** A fuzzy search in a base data field: the rows found (maps of their values), which the listener may change. */
public class BasedataFuzzySearchEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private List<Object> queryData = new ArrayList<Object>();

	public BasedataFuzzySearchEvent(Object source) {
		super(source);
	}

	public List<Object> getQueryData() {
		return queryData;
	}
}
