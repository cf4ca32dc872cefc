// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.ext.form.control.events;

/** Told by a count-down control (no method of it is called by the plug-ins). */
public interface CountDownListener {
}
