// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.events;

import java.util.EventObject;

/** The search button of a list's filter panel was clicked. */
public class FilterContainerSearchClickArgs extends EventObject {

	private static final long serialVersionUID = 1L;

	public FilterContainerSearchClickArgs(Object source) {
		super(source);
	}
}
