// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.control;

/** A button: its clicks reach the click listeners. */
public class Button extends Control {

	public void setCaption(Object caption) {
		record("setCaption(" + caption + ")");
	}
}
