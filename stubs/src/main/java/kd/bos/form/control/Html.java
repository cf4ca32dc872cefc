// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.control;

/** An HTML control: the content a plug-in sets is recorded. */
public class Html extends Control {

	private String content;

	public void setConent(String content) {
		this.content = content;
		record("setConent(" + content + ")");
	}

	public String getContent() {
		return content;
	}
}
