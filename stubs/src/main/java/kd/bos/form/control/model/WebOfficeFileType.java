// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.control.model;

/** The kind of document a WebOffice control opens new. */
public enum WebOfficeFileType {
	word, excel
}
