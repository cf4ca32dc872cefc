// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.id;

import standin.Store;

/** Ids: from the store's one counter. */
public class ID {

	public static long genLongId() {
		return Store.nextId();
	}

	public static long[] genLongIds(int count) {
		long[] ids = new long[count];
		for (int i = 0; i < count; i++) {
			ids[i] = Store.nextId();
		}
		return ids;
	}

	public static String genStringId() {
		return String.valueOf(Store.nextId());
	}
}
