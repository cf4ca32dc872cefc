// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.mvc.form.helper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/** Builds the address of a WebOffice browser page. */
public final class WebOfficeBrowserHelper {

	/** The params of the pages built, by their url: the page opened at that url gets them as they were given. */
	private static final Map<String, WebOfficeBrowserParam> BUILT = new HashMap<String, WebOfficeBrowserParam>();

	private WebOfficeBrowserHelper() {
	}

	/** A local address: the form id, then the params as a query string. */
	public static String buildUrl(WebOfficeBrowserParam param) {
		StringBuilder url = new StringBuilder("/weboffice.html?formId=").append(param.getFormId());
		try {
			for (Map.Entry<String, Object> e : param.getParams().entrySet()) {
				url.append('&').append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		if (param.isHideAddressBar()) {
			url.append("&hideAddressBar=true");
		}
		synchronized (BUILT) {
			BUILT.put(url.toString(), param);
		}
		return url.toString();
	}

	/** The page a url built here opens, or null for another url. */
	public static WebOfficeBrowserParam paramOf(String url) {
		synchronized (BUILT) {
			return BUILT.get(url);
		}
	}
}
