// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The bytes of the file service and of the temp file cache, kept in memory by path. A url given back to the
 * plug-ins (full or not, "...download.do?path=..." or "...?id=...") is reduced to that path.
 */
public final class FileStore {

	private static final Map<String, byte[]> FILES = new LinkedHashMap<String, byte[]>();

	private FileStore() {
	}

	/** The base url of the client (run param "clientUrl"), ending with "/". */
	public static String clientUrl() {
		Object url = Settings.param("clientUrl");
		String base = url == null ? "http://localhost:8080/ierp/" : url.toString();
		return base.endsWith("/") ? base : base + "/";
	}

	/** The path a url names. */
	public static String key(String url) {
		if (url == null) {
			return null;
		}
		String key = url;
		int at = key.indexOf("path=");
		if (at < 0) {
			at = key.indexOf("id=");
			at = at < 0 ? -1 : at + 3;
		} else {
			at += 5;
		}
		if (at >= 0) {
			key = key.substring(at);
			int amp = key.indexOf('&');
			if (amp >= 0) {
				key = key.substring(0, amp);
			}
		} else if (key.startsWith(clientUrl())) {
			key = key.substring(clientUrl().length());
		}
		return key;
	}

	public static synchronized void put(String url, byte[] bytes) {
		FILES.put(key(url), bytes);
	}

	/** Reads the stream to its end and keeps its bytes under the url's path. */
	public static void put(String url, InputStream in) {
		put(url, readAll(in));
	}

	public static synchronized byte[] get(String url) {
		return FILES.get(key(url));
	}

	public static synchronized boolean exists(String url) {
		return FILES.containsKey(key(url));
	}

	public static synchronized void remove(String url) {
		FILES.remove(key(url));
	}

	public static synchronized void clear() {
		FILES.clear();
	}

	/** A stream over the file's bytes, or null when there is none. */
	public static InputStream open(String url) {
		byte[] bytes = get(url);
		return bytes == null ? null : new ByteArrayInputStream(bytes);
	}

	public static byte[] readAll(InputStream in) {
		if (in == null) {
			return new byte[0];
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
