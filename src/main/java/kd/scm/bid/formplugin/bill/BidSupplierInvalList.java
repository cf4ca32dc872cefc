/*
 * Limits a supplier-invalid list to the purchase project passed by the opener and hides editing
 * buttons when it is opened with status "XX".
 */
package kd.scm.bid.formplugin.bill;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * <p>功能描述：供应商无效列表插件</p>
 *
 */
public class BidSupplierInvalList extends AbstractListPlugin {

	  @Override
	    public void beforeBindData(EventObject e) {
	        super.beforeBindData(e);
	        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
	        String openBillstatus = (String) formShowParameter.getCustomParam("billstatus");
	        // Only the exact custom billstatus "XX" hides tbldel, tblsubmit, tblcheck and
	        // viewflowchart; any other or missing value leaves them shown.
	        if ("XX".equals(openBillstatus)) {
	            this.getView().setVisible(Boolean.FALSE, "tbldel", "tblsubmit", "tblcheck", "viewflowchart");
	        }
	    }

    /**
     * QFilter增加采购项目参数
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> customQFilters = e.getCustomQFilters();
        Object bidproject = this.getView().getFormShowParameter().getCustomParam("bidproject");
        this.getView().getFormShowParameter().getCustomParam("bidopenid");
        // The project filter is added only when bidproject is passed, and it must be a Long for
        // the cast; without it the list is not narrowed by project.
        if (bidproject != null) {
            customQFilters.add(new QFilter("bidproject", "=", (Long)bidproject));
        }
    }
}
