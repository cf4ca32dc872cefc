/*
 * Lists published win announcements. Only records with annotype "decision" and publishstatus "L"
 * are shown. Clicking a title opens that announcement's detail form, built by the template helper
 * for the list's app.
 */
package kd.scm.bid.formplugin.bill;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.scm.bid.formplugin.bill.helper.TemplateManageHelper;

public class BidWindBidList extends AbstractListPlugin {
	
	/**
	 * One helper per plugin instance builds the detail form parameters and supplies the window
	 * title.
	 */
	private TemplateManageHelper detailInformationHelper = new TemplateManageHelper();

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		// Default hyperlink handling is cancelled; only the "annotitle" column opens a form.
		args.setCancel(true);
		if (StringUtils.equals("annotitle",args.getHyperLinkClickEvent().getFieldName())){	
			ListSelectedRow sr= ((IListView) this.getView()).getCurrentSelectedRowInfo();
			// The announcement id is taken from the current row, and the app id from the list's
			// bill entity type, so the detail opens within the same app.
			Long annoId = (Long) sr.getPrimaryKeyValue();
			BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
			BillEntityType billEntityType = (BillEntityType) billList.getEntityType();
			String appId = billEntityType.getAppId();
			FormShowParameter showParameter = detailInformationHelper.getAnnoShowParameter(appId, detailInformationHelper.getAnnoWindtitle(), annoId); 
			this.getView().showForm(showParameter);
		}
	}

	@Override
	public void setFilter(SetFilterEvent setfilterevent) {
		// Both conditions are required: decision announcements that are not in status "L" stay
		// hidden.
		QFilter qfilter = new QFilter("annotype","=","decision")
				.and("publishstatus", "=", "L");
		setfilterevent.addCustomQFilter(qfilter);
		super.setFilter(setfilterevent);
	}

}
