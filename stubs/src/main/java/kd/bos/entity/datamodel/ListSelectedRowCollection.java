// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

/** The rows selected in a list. */
public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

	private static final long serialVersionUID = 1L;

	/** The primary keys of the selected rows, in order. */
	public Object[] getPrimaryKeyValues() {
		Object[] keys = new Object[size()];
		for (int i = 0; i < size(); i++) {
			keys[i] = get(i).getPrimaryKeyValue();
		}
		return keys;
	}
}
