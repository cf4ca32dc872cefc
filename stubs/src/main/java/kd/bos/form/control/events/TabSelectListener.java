// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.control.events;

/** Told when a tab page is selected. */
public interface TabSelectListener {

	void tabSelected(TabSelectEvent e);
}
