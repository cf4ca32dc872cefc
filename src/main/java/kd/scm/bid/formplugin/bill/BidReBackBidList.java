/*
 * Narrows the list to rows whose sourceid equals the "bidOpenId" custom parameter passed by the
 * opener, adding no filter when the view has no show parameter.
 */
package kd.scm.bid.formplugin.bill;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class BidReBackBidList extends AbstractListPlugin{
	
	@Override
	public void setFilter(SetFilterEvent e) {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		if (formShowParameter == null) {
			return;
		}
		Object bidOpenId = formShowParameter.getCustomParam("bidOpenId");
		List<QFilter> qFilters=e.getQFilters();
		qFilters.add(new QFilter("sourceid", "=", bidOpenId));
	}
	
}
