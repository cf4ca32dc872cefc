// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.control;

/** A rich text editor: holds the text set by the plug-in (or typed by the user). */
public class RichTextEditor extends Control {

	private String text;

	public void setText(String text) {
		this.text = text;
		record("setText(" + text + ")");
	}

	public String getText() {
		return text;
	}
}
