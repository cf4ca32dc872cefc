// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.control;

/** An image: the url set is recorded. */
public class Image extends Control {

	private String url;

	public void setUrl(String url) {
		this.url = url;
		record("setUrl(" + url + ")");
	}

	public String getUrl() {
		return url;
	}
}
