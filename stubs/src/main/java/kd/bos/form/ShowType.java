// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form;

/** Where a form is shown. */
public enum ShowType {
	MainNewTabPage, Modal, NonModal, InCurrentForm, InContainer, Floating, NewWindow, NewTabPage, ModalNoClose
}
