// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.control;

/** A label: the text set is recorded. */
public class Label extends Control {

	private String text;

	public void setText(String text) {
		this.text = text;
		record("setText(" + text + ")");
	}

	public String getText() {
		return text;
	}
}
