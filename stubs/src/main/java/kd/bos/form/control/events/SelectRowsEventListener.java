// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.control.events;

/** A listener of row selection on a grid (no method of it is called by the plug-ins). */
public interface SelectRowsEventListener {
}
