// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form;

/** The buttons of a confirm box. */
public enum MessageBoxOptions {
	None, OK, OKCancel, YesNo, YesNoCancel
}
