// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.events;

/** Told when a pager is clicked. */
public interface PagerClickListener {

	void pagerClick(PagerClickEvent e);
}
