// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.container;

/** An advanced panel, which can be collapsed. */
public class AdvContainer extends Container {

	public void setCollapse(boolean collapse) {
		// Only records the call. The panel's state is not kept, so nothing here reads back whether
		// it is collapsed.
		record("setCollapse(" + collapse + ")");
	}
}
