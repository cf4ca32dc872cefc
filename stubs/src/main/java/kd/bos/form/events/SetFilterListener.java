// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.events;

/** Told when a list control asks for its filter. */
public interface SetFilterListener {

	void setFilter(SetFilterEvent e);
}
