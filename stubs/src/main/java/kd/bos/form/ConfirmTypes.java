// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form;

/** The kind of a confirm box. */
public enum ConfirmTypes {
	Default, Save, Delete, Wait, Fail
}
