/*
 * Once data is bound, reads supplier, section name and bid-open id from the page's custom
 * parameters and embeds the read-only bid_quote_details form in the content_his container, handing
 * those three values on. A missing or zero bid-open id falls back to the id parameter; if that is
 * also missing or zero, nothing is opened.
 */
package kd.scm.bid.formplugin.bill.quotedetails;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

public class QuoteDetailsShowPageEdit extends AbstractFormPlugin {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object supplierid = formShowParameter.getCustomParam("supplierid");
		Object sectionName = formShowParameter.getCustomParam("sectionName");
		Object bidOpenId = formShowParameter.getCustomParam("bidOpenId");
		// Both checks parse the value's text as a long, so a non-numeric parameter throws
		// NumberFormatException instead of being skipped.
		if(bidOpenId == null || Long.parseLong(bidOpenId.toString()) == 0){
			bidOpenId = formShowParameter.getCustomParam("id");
		}
		if(bidOpenId == null || Long.parseLong(bidOpenId.toString()) == 0){
			return;
		}
		
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setStatus(OperationStatus.VIEW);
		showParameter.setFormId("bid_quote_details");
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.getOpenStyle().setTargetKey("content_his");
		showParameter.setCustomParam("supplierid", supplierid);
		showParameter.setCustomParam("sectionName", sectionName);
		showParameter.setCustomParam("bidOpenId", bidOpenId);
		this.getView().showForm(showParameter);
	}

}
