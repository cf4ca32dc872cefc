// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.control;

/** A split panel whose sides fold. */
public class SplitContainer extends Control {

	public void changeFlexStatus(SplitDirection direction, boolean fold) {
		record("changeFlexStatus(" + direction + ", " + fold + ")");
	}

	public void hidePanel(SplitDirection direction, boolean hide) {
		record("hidePanel(" + direction + ", " + hide + ")");
	}
}
