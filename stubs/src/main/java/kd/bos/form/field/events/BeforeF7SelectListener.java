// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.field.events;

/** Told before an F7 list opens. */
public interface BeforeF7SelectListener {

	void beforeF7Select(BeforeF7SelectEvent evt);
}
