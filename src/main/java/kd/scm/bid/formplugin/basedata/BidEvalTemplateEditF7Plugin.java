/*
 * Restricts the evaluation-template picker on a bill to templates of the matching entity type that
 * belong to the bill's organization or to any of its superiors. registerListener attaches the hook
 * only when the control exists and is a BasedataEdit, and beforeF7Select builds the list filter
 * each time the picker opens.
 */
package kd.scm.bid.formplugin.basedata;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class BidEvalTemplateEditF7Plugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        registerF7Listener("bidevaltemplate");
    }

    private void registerF7Listener(String f7Name) {
        Control control = this.getView().getControl(f7Name);
        // A missing control, or one of another type, gets no listener and so no filter.
        if (control != null && BasedataEdit.class.isInstance(control)) {
            BasedataEdit basedataEdit = (BasedataEdit)control;
            basedataEdit.addBeforeF7SelectListener(this);
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        if (StringUtils.equals(fieldKey, "bidevaltemplate")) {
            ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
            String formId = this.getView().getEntityId();
            if (StringUtils.isNotBlank(formId)) {
                // Keeps the form id up to and including its first underscore: "abc_project" gives
                // "abc_bidevaltemplate". Without an underscore, indexOf returns -1, the prefix is
                // empty and the id is just "bidevaltemplate".
                String entityTypeId = formId.substring(0, formId.indexOf('_') + 1) + "bidevaltemplate";
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                if (org == null) {
                    showParameter.getListFilterParameter().setFilter(new QFilter("entitytypeid", "=", entityTypeId));
                    return;
                }
                // Without an organization only the entity type is filtered; with one, its
                // superiors in view "02" plus itself form the allowed set.
                Long orgId = org.getLong("id");
                // 查询所有父级组织
                List<Long> parentOrgIds = OrgUnitServiceHelper.getAllSuperiorOrgs("02", orgId); 
                // 组织本身
                parentOrgIds.add(orgId);
                // Both conditions must hold: matching entity type and an owning organization in
                // that set.
                QFilter cf = new QFilter("entitytypeid", "=", entityTypeId);
                // 上级组织和组织本身
                cf.and(new QFilter("org", "in", parentOrgIds));
                showParameter.getListFilterParameter().setFilter(cf);
                return;
            }
        }
    }

}
