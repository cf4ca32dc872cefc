// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.cache;

import java.io.InputStream;
import java.util.UUID;

import standin.FileStore;

/** Gives the caches; here the temp file cache, whose files live in memory (they do not expire). */
public class CacheFactory {

	private static final CacheFactory COMMON = new CacheFactory();

	private final TempFileCache tempFileCache = new TempFileCache() {
		public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
			String url = "tempfile/download.do?configKey=standin&id=tempfile-" + UUID.randomUUID();
			FileStore.put(url, in);
			return url;
		}

		public String saveAsFullUrl(String name, InputStream in, int timeoutSeconds) {
			return FileStore.clientUrl() + saveAsUrl(name, in, timeoutSeconds);
		}

		public InputStream getInputStream(String url) {
			return FileStore.open(url);
		}

		public void remove(String url) {
			FileStore.remove(url);
		}
	};

	public static CacheFactory getCommonCacheFactory() {
		return COMMON;
	}

	public TempFileCache getTempFileCache() {
		return tempFileCache;
	}
}
