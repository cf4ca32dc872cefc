/*
 * Restricts a report's organization and purchase project filters to what the current user may see.
 * When the filter panel is built, filterContainerInit replaces the options of the orgfilter and
 * purprojectset columns with single-select combo lists loaded from bos_org and the app's
 * purproject entity. When an F7 lookup opens, filterContainerBeforeF7Select adds matching "in"
 * conditions to its query. Both paths ask PermissionServiceHelper whether the user has all-org
 * permission and leave things unrestricted if so; otherwise getAllHasPermPurOrgIds supplies the
 * permitted org ids, filtered by org duty.
 */
package kd.scm.bid.formplugin.report.common;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CustomBaseDataFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class CommonFilter extends AbstractReportFormPlugin {
    /**
     * The permitted org ids are fetched once, before the loop, so both cases share one list.
     */
    @Override
    protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
        super.filterContainerInit(contInitEvent, queryParam);
        List<FilterColumn> commonFilterColumns = contInitEvent.getCommonFilterColumns();
        List<Long> allHasPermPurOrgIds = getAllHasPermPurOrgIds();
        commonFilterColumns.forEach( e->{
            String fieldName = e.getFieldName();
            switch (fieldName){
                // With all-org permission the orgfilter column keeps its default options.
                case "orgfilter":
                    HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId());
                    if(userHasPermOrgs.hasAllOrgPerm()){
                        break;
                    }
                    reSetOrgFilterValue((CustomBaseDataFilterColumn) e,allHasPermPurOrgIds);
                    break;
                case "purprojectset":
                    userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId());
                    // The default condition excludes only org -1, so all-org users get projects of
                    // every other org.
                    QFilter orgQfilter = new QFilter("org","!=",-1);
                    if(!userHasPermOrgs.hasAllOrgPerm()){
                        orgQfilter = new QFilter("org","in",allHasPermPurOrgIds);
                    }
                    String appId = this.getModel().getDataEntityType().getAppId();
                    // For example, app id rebm gives entity rebm_purproject.
                    String entityId = appId + "_purproject";
                    reSetPurprojectFilterValue((CustomBaseDataFilterColumn)e,entityId,orgQfilter);
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * Rebuilds the column as single select: each org row becomes an item with its name as caption
     * and its id, as a string, as value; old items are cleared first.
     */
    protected void reSetOrgFilterValue(CustomBaseDataFilterColumn e, List<Long> purOrgs) {
        DynamicObjectCollection orgs = getAllHasPermPurOrgs(purOrgs);
        List<ComboItem> combos = new ArrayList<>(orgs.size());
        for (DynamicObject org : orgs) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(org.getString("name")));
            item.setValue(String.valueOf(org.getLong("id")));
            combos.add(item);
        }
        e.setMulti(false);
        e.getComboItems().clear();
        e.setComboItems(combos);
    }



    protected void reSetPurprojectFilterValue(CustomBaseDataFilterColumn e,String formId,QFilter orgsQfilter) {
        // Loads only rows whose entitytypeid equals the entity id itself, plus the org condition,
        // ordered by number; fullname becomes the caption.
        DynamicObject[] load = BusinessDataServiceHelper.load(formId, "id,fullname,number", new QFilter[]{new QFilter("entitytypeid","=",formId),orgsQfilter}, "number asc");
        List<ComboItem> combos = new ArrayList<>(load.length);
        for (DynamicObject org : load) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(org.getString("fullname")));
            item.setValue(String.valueOf(org.getLong("id")));
            combos.add(item);
        }
        e.setMulti(false);
        e.getComboItems().clear();
        e.setComboItems(combos);
    }

    /**
     * Returns only enabled orgs whose id is in the given list, sorted by number.
     */
    protected DynamicObjectCollection getAllHasPermPurOrgs(List<Long> purOrgs) {
        DynamicObjectCollection query = QueryServiceHelper.query("bos_org", "id,name", new QFilter[]{new QFilter("enable", "=", true),new QFilter("id","in",purOrgs)}, "number asc");
        return query;
    }

    /**
     * 功能描述：获取有权限的组织
     */
    protected List<Long> getAllHasPermPurOrgIds() {
        // 当前用户id
        long currUserId = RequestContext.get().getCurrUserId();
        // 当前用户有权限的组织
        HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(currUserId);
        // 所有有权限的部门
        List<Long> purOrgIds = new ArrayList<>();
        // 取得最货允许的组织范围
        if (!userHasPermOrgs.hasAllOrgPerm()) {
            // With all-org permission the returned list stays empty, so callers check
            // hasAllOrgPerm before using it in an "in" condition.
            List<Long> hasPermOrgIds = userHasPermOrgs.getHasPermOrgs();
            // Keeps only those permitted org ids that carry org duty 02.
            purOrgIds = OrgUnitServiceHelper.filterOrgDuty(hasPermOrgIds, "02");
        }
        return purOrgIds;

    }
    /**
     * Holds the two filter field names that filterContainerInit rebuilds.
     */
    public static Set<String> FIELDNAME = new HashSet<>(16);

    static {
        FIELDNAME.add("orgfilter");
        FIELDNAME.add("purprojectset");
    }

    /**
     * Adds permission conditions to F7 lookups; the permission result is fetched once and reused
     * by both branches.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId());
        // Matches any field whose name contains org, such as orgfilter; all-org users return here
        // with the query unchanged.
        if(fieldName.contains("org")) {
            if(userHasPermOrgs.hasAllOrgPerm()){
                return;
            }
            List<Long> allHasPermPurOrgIds = getAllHasPermPurOrgIds();
            List<QFilter> qfilters = args.getQfilters();
            // A null list is replaced so the condition can be added and set back on the event.
            if(qfilters == null)
                qfilters = new ArrayList<>();
            qfilters.add(new QFilter("id", "in", allHasPermPurOrgIds));
            args.setQfilters(qfilters);
        }
        if(fieldName.contains("purprojectset")) {
            List<QFilter> qfilters = args.getQfilters();
            if(qfilters == null)
                qfilters = new ArrayList<>();
            if(userHasPermOrgs.hasAllOrgPerm()){
                return;
            }
            QFilter orgQfilter = new QFilter("org","!=",-1);
            if(!userHasPermOrgs.hasAllOrgPerm()){
                List<Long> allHasPermPurOrgIds = getAllHasPermPurOrgIds();
                orgQfilter = new QFilter("org","in",allHasPermPurOrgIds);
            }
            // Limits the project lookup to projects whose org is among the permitted ids.
            qfilters.add(orgQfilter);
            args.setQfilters(qfilters);
        }
    }
}
