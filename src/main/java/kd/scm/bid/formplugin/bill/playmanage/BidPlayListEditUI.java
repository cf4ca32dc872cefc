/*
 * After binding, sets every payback entry row that has no backuser to the bill's creator, then
 * refreshes the payback grid so the filled values show; an absent or empty entry leaves the form
 * unchanged.
 */
package kd.scm.bid.formplugin.bill.playmanage;

import java.util.EventObject;
import java.util.Iterator;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class BidPlayListEditUI extends AbstractBillPlugIn {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
		DynamicObjectCollection payback = dataEntity.getDynamicObjectCollection("payback");
		if(payback==null||payback.size()==0) {
			return;
		}
		DynamicObject creator = dataEntity.getDynamicObject("creator");
		Iterator<DynamicObject> payBackIterator = payback.iterator();
		while(payBackIterator.hasNext()) {
			DynamicObject next = payBackIterator.next();
			if(next.getDynamicObject("backuser")==null) {
				next.set("backuser", creator);
			}
		}
		this.getView().updateView("payback");
	}

}
