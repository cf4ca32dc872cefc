// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.cache;

import java.io.InputStream;

/** Files kept for a while (bytes in memory) and handed out as download urls. */
public interface TempFileCache {

	/** Keeps the stream's bytes and returns their url, relative to the client url. */
	String saveAsUrl(String name, InputStream in, int timeoutSeconds);

	/** Keeps the stream's bytes and returns their full url. */
	String saveAsFullUrl(String name, InputStream in, int timeoutSeconds);

	InputStream getInputStream(String url);

	void remove(String url);
}
