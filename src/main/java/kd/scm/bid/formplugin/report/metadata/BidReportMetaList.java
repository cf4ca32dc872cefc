/*
 * Narrows a list by the "entitytypeid" custom parameter given when the list is opened: a non-blank
 * value adds an equality filter on the entitytypeid field, while a blank or missing value leaves
 * the list unfiltered.
 */
package kd.scm.bid.formplugin.report.metadata;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class BidReportMetaList extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String entitytypeid = (String)formShowParameter.getCustomParam("entitytypeid");
        if (StringUtils.isBlank(entitytypeid)) {
            return;
        }
        e.getQFilters().add(new QFilter("entitytypeid", "=", entitytypeid));

    }
}
