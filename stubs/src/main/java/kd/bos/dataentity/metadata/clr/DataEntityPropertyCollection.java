// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** The properties of a type, in order, also found by name. */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

	private static final long serialVersionUID = 1L;

	public DataEntityPropertyCollection() {
	}

	public IDataEntityProperty get(String name) {
		if (name == null) {
			return null;
		}
		for (IDataEntityProperty p : this) {
			if (name.equals(p.getName())) {
				return p;
			}
		}
		for (IDataEntityProperty p : this) {
			if (name.equalsIgnoreCase(p.getName())) {
				return p;
			}
		}
		return null;
	}

	public boolean containsKey(String name) {
		return get(name) != null;
	}

	public int indexOf(String name) {
		IDataEntityProperty p = get(name);
		return p == null ? -1 : indexOf(p);
	}
}
