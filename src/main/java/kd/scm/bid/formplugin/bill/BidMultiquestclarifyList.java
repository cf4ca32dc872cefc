/*
 * Hides the new, delete, submit, check and print toolbar buttons after data is bound whenever a
 * non-empty "viewhistory" custom parameter was passed, leaving the list for viewing only.
 */
package kd.scm.bid.formplugin.bill;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.list.plugin.AbstractListPlugin;

public class BidMultiquestclarifyList extends AbstractListPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String viewhistory=(String) getView().getFormShowParameter().getCustomParam("viewhistory");
        if(StringUtils.isNotEmpty(viewhistory)) {
            this.getView().setVisible(false, new String[] {"tblnew"});
            this.getView().setVisible(false, new String[] {"tbldel"});
            this.getView().setVisible(false, new String[] {"tblsubmit"});
            this.getView().setVisible(false, new String[] {"tblcheck"});
            this.getView().setVisible(false, new String[] {"tblprint"});
        }
    }
}
