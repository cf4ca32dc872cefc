/*
 * Switches the form between a history-list layout and an entry layout before data binding, based
 * on the operation custom parameter. With "extracthistory" the four flex panels and the
 * extractsupplierentry grid are hidden and billlistap is shown. With no parameter the same panels
 * and the list are hidden and the entry grid is shown. Any other value leaves visibility as
 * designed.
 */
package kd.scm.bid.formplugin.bill;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.FormShowParameter;

public class ExtractSupplierHistoryEdit extends AbstractBillPlugIn {
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object operation = formShowParameter.getCustomParam("operation");
        if ("extracthistory".equals(operation)){
            getView().setVisible(false,"flexpanelap1");
            getView().setVisible(false,"flexpanelap2");
            getView().setVisible(false,"flexpanelap3");
            getView().setVisible(false,"flexpanelap11");
            getView().setVisible(true,"billlistap");
            getView().setVisible(false,"extractsupplierentry");
        }else if(operation == null){
            getView().setVisible(false,"flexpanelap1");
            getView().setVisible(false,"flexpanelap2");
            getView().setVisible(false,"flexpanelap3");
            getView().setVisible(false,"flexpanelap11");
            getView().setVisible(false,"billlistap");
            getView().setVisible(true,"extractsupplierentry");
        }


    }
}
