// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.id;

import standin.Store;

/** Ids: from the store's one counter. */
public class ID {

	public static long genLongId() {
		return Store.nextId();
	}
}
