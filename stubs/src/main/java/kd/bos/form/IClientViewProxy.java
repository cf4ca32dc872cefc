// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form;

/** The view's channel to the client: what a plug-in sends a control is recorded. */
public interface IClientViewProxy {

	void setEntryProperty(String key, String property, Object value);
}
