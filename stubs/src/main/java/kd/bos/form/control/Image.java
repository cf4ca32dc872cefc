// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.control;

/** An image: the url set is recorded; plug-ins take a clickable image for a button. */
public class Image extends Button {

	private String url;

	public void setUrl(String url) {
		this.url = url;
		record("setUrl(" + url + ")");
	}

	public String getUrl() {
		return url;
	}
}
