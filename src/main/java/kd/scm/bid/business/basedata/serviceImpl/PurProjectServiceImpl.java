/*
 * Copies a base-data project (bd_project) into the purchase-project form of a given application
 * prefix, at most once per base project. The new record takes its number and name from the base
 * project, its org from the current request, and fixed enable and status values. It is then linked
 * into the hierarchy in both directions. It goes under the purchase project already imported for
 * its base parent, and any purchase projects already imported for its base children are moved
 * under it. Importing a parent before or after its children therefore gives the same links.
 */
package kd.scm.bid.business.basedata.serviceImpl;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.basedata.IPurProjectService;

public class PurProjectServiceImpl implements IPurProjectService {

    protected static final String BD_PROJECT = "bd_project";

    @Override
    public void importBdProjectById(Object bdProjectId, Long ecProjectId, String whereabouts, String source) {
        // whereabouts is the application prefix of the target form; for example, a value of bid
        // gives the form id bid_purproject.
        String formId = whereabouts + "_purproject";
        // A base project that is already imported into this form is skipped, so repeated calls
        // create no duplicates.
        if (QueryServiceHelper.exists(formId, new QFilter[]{new QFilter("bdproject", "=", bdProjectId)})) {
            return;
        }
        DynamicObject bdProject = BusinessDataServiceHelper.loadSingle(bdProjectId, BD_PROJECT);
        // An id that loads no base project ends the call without saving anything.
        if (bdProject == null) {
            return;
        }
        DynamicObject purProject = BusinessDataServiceHelper.newDynamicObject(formId);
        purProject.set("number", bdProject.get("number"));
        purProject.set("name", bdProject.get("name"));
        purProject.set("bdproject", bdProject);
        purProject.set("ecproject", ecProjectId);
        purProject.set("projectsource", source);
        purProject.set("org", BusinessDataServiceHelper.loadSingle(RequestContext.get().getOrgId(), "bos_org"));
        purProject.set("enable", "1");
        purProject.set("status", "C");
        // 上级项目已导入时挂到其下
        DynamicObject parent = bdProject.getDynamicObject("parent");
        if (parent != null) {
            // Only ids are loaded here, and the full parent record is reloaded by its pk before it
            // is set. If several purchase projects map to the base parent, the first one returned
            // is used.
            DynamicObject[] parents = BusinessDataServiceHelper.load(formId, "id",
                    new QFilter[]{new QFilter("bdproject", "=", parent.getPkValue())});
            if (parents.length > 0) {
                purProject.set("parent", BusinessDataServiceHelper.loadSingle(parents[0].getPkValue(), formId));
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{purProject});
        // 先导入的下级项目挂到其下
        DynamicObject[] children = BusinessDataServiceHelper.load(formId, "id,parent",
                new QFilter[]{new QFilter("bdproject.parent", "=", bdProjectId)});
        for (DynamicObject child : children) {
            child.set("parent", purProject);
        }
        SaveServiceHelper.save(children);
    }
}
