// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.control.events;

/** Receives grid row clicks. */
public interface RowClickEventListener {

	default void entryRowClick(RowClickEvent evt) {
	}
}
