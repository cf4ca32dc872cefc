/*
 * Restricts a list to records whose billType equals the "billType" custom parameter supplied when
 * the list was opened, by appending one equality filter to the list's query filters.
 */
package kd.scm.bid.formplugin.report.oplog;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class OplogListPlugin extends AbstractListPlugin {


    @Override
    public void setFilter(SetFilterEvent e) {
        FormShowParameter psf = getView().getFormShowParameter();
        String billType = (String) psf.getCustomParam("billType");
        List<QFilter> qFilters = e.getQFilters();
        qFilters.add(new QFilter("billType", "=", billType));
    }

}
