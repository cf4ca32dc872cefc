// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.field.events;

/** Told after an F7 value was picked. */
public interface AfterF7SelectListener {

	void afterF7Select(AfterF7SelectEvent evt);
}
