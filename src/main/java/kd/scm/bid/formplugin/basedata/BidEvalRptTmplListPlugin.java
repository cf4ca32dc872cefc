/*
 * Limits the template list to records whose entitytypeid equals the bill form id the list was
 * opened with, adding this filter to the custom filters after the base filters on each setFilter
 * call.
 */
package kd.scm.bid.formplugin.basedata;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 评标报告模板列表插件
 */
public class BidEvalRptTmplListPlugin  extends AbstractListPlugin{
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        setEntityIdFilter(e);
    }

    private void setEntityIdFilter(SetFilterEvent e) {
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();

        // 打开单据标识作为评标模板类型的标识
        QFilter qFilter = new QFilter("entitytypeid", "=", listShowParameter.getBillFormId());

        e.getCustomQFilters().add(qFilter);
    }
}
