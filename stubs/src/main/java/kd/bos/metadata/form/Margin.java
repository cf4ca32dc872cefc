// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.metadata.form;

/** The margins of a control. */
public class Margin {

	private String top;

	public String getTop() {
		return top;
	}

	public void setTop(String top) {
		this.top = top;
	}
}
