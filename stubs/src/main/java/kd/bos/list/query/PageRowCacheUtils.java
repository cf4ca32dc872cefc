// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.list.query;

/** The platform's cache of a list's page rows. */
public final class PageRowCacheUtils {

	private PageRowCacheUtils() {
	}

	public static void clearPageRowcache(String pageId, String listKey) {
		// the stand-in's lists read the store each time: there is no row cache to clear
	}
}
