// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.control.events;

/** Told when a grid cell is clicked or double-clicked. */
public interface CellClickListener {

	default void cellClick(CellClickEvent e) {
	}

	default void cellDoubleClick(CellClickEvent e) {
	}
}
