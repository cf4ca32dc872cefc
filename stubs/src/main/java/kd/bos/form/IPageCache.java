// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form;

import java.util.Map;

/** A form page's string cache. */
public interface IPageCache {

	String get(String key);

	void put(String key, String value);

	void put(Map<String, String> values);

	void remove(String key);

	Map<String, String> getAll();

	/** The page this cache belongs to. */
	String getPageId();
}
