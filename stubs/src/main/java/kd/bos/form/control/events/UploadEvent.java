// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.control.events;

import java.util.EventObject;

/** Files uploaded to (or removed from) an attachment control: their descriptions (maps with url, name, size...). */
public class UploadEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final Object[] urls;
	private final String callbackKey;

	public UploadEvent(Object source, Object[] urls, String callbackKey) {
		super(source);
		this.urls = urls;
		this.callbackKey = callbackKey;
	}

	public Object[] getUrls() {
		return urls;
	}

	public String getCallbackKey() {
		return callbackKey;
	}
}
