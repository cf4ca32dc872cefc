// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.field.events;

/** Told before the detail of a base data value opens. */
public interface BeforeF7ViewDetailListener {

	void beforeF7ViewDetail(BeforeF7ViewDetailEvent evt);
}
