/*
 * Restricts a list to the records of one bid project when the opener passed a "bidprojectid"
 * custom parameter.
 */
package kd.scm.bid.formplugin.bill;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class BidUniprecordList extends AbstractListPlugin {

	@Override
	public void setFilter(SetFilterEvent e) {
		// 设置单据过滤条件
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		Long bidProjectId=(Long) showParameter.getCustomParam("bidprojectid");
		// Without that parameter no project filter is added, and the superclass filter logic is
		// not run here.
		if(bidProjectId!=null){
			List<QFilter> filters = e.getQFilters();
			QFilter filter = new QFilter("bidproject", "=", bidProjectId);
			filters.add(filter);
			super.setFilter(e);
		}
	}
}
