/*
 * List plugin for bid project announcements whose filter setup simply delegates to the parent list
 * plugin.
 */
package kd.scm.bid.formplugin.bill.announcement;

import kd.bos.form.events.SetFilterEvent;
import kd.scm.bid.formplugin.bill.BidProjectAnnouncementListUI;

public class NewBidProjectAnnouncementListUI extends BidProjectAnnouncementListUI {


	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
	}

}
