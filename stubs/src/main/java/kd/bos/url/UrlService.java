// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.url;

import standin.FileStore;

/** Urls of the platform's services. */
public class UrlService {

	/** The full download url of a file of the attachment file service (a full url is returned as it is). */
	public static String getAttachmentFullUrl(String path) {
		if (path == null || path.isEmpty() || path.startsWith("http://") || path.startsWith("https://")) {
			return path;
		}
		return FileStore.clientUrl() + "attachment/download.do?path=" + path;
	}
}
