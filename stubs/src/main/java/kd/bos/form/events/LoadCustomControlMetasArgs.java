// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

/** Lets plug-ins add the metadata of controls they build at run time. */
public class LoadCustomControlMetasArgs extends EventObject {

	private static final long serialVersionUID = 1L;

	private final List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

	public LoadCustomControlMetasArgs(Object source) {
		super(source);
	}

	public List<Map<String, Object>> getItems() {
		return items;
	}
}
