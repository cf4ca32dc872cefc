// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.events;

/** Told when a hyperlink on a form is clicked. */
public interface HyperLinkClickListener {

	void hyperLinkClick(HyperLinkClickEvent evt);
}
