// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.control.model;

/** How a WebOffice document tracks changes. */
public enum WebOfficeTrackingType {
	NO_TRACE, TRACKING_EDIT
}
