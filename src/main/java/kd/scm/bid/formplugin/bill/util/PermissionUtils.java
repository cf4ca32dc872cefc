/*
 * Answers permission questions for the user of the current request. That user's id is parsed from
 * RequestContext as a number, so a non-numeric id throws NumberFormatException. The methods check
 * a permission item by number for one organization and check function permission in one
 * organization. They also build an organization list or filter from the organizations where the
 * user holds a given permission item.
 */
package kd.scm.bid.formplugin.bill.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 权限工具类
 */
public class PermissionUtils {
    private static final String DIM_ORG = "DIM_ORG";

    /**
     * 判断当前用户在指定组织下是否拥有该权限项
     */
    public static boolean checkPermission(String number, Long orgId, String appId, String entityNum) {
        // The permission item is found by its number in perm_permitem; an unknown number returns
        // false without querying any permissions.
        QFilter[] filter = new QFilter[]{new QFilter("number", "=", number)};
        DynamicObject permissionObj = BusinessDataServiceHelper.loadSingle("perm_permitem", "id,number", filter);
        if (permissionObj != null) {
            Long userId = Long.parseLong(RequestContext.get().getUserId());
            String permItemId = permissionObj.get("id").toString();
            HasPermOrgResult allPermOrg = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityNum, permItemId);
            List<Long> hasPermOrg = allPermOrg.getHasPermOrgs();
            // Granted when the user holds the item in all organizations, or when the given org is
            // in the granted list.
            if (allPermOrg.hasAllOrgPerm() || hasPermOrg.contains(orgId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断组织权限
     */
    public static boolean checkFunctionPermission(long orgId, String entityNum, String permItemId) {
        long userId = Long.parseLong(RequestContext.get().getUserId());
        int result = PermissionServiceHelper.checkFunctionPermission(userId, orgId, entityNum, permItemId);
        // The service result counts as granted only when it equals 1; every other value returns
        // false.
        return result == 1;
    }

    /**
     * 获取当前用户有权限的组织
     */
    public static DynamicObjectCollection getAllUseOrg(String entityNum, String permItemId) {
        long userId = Long.parseLong(RequestContext.get().getUserId());
        List<Long> hasPermOrgs = PermissionServiceHelper.getAllPermissionOrgs(userId, entityNum, permItemId);
        String useOrgFunc = BaseDataServiceHelper.getUseOrgFunc(entityNum);
        QFilter[] filters = null;
        QFilter idsFilter = new QFilter("id", "in", hasPermOrgs);
        // Entities with no use-org function get only the id filter. Otherwise the org must also
        // have that function's property set to true, so an org granted the item but lacking the
        // business role is left out.
        if(useOrgFunc==null) {
            filters = new QFilter[]{ idsFilter };
        }else{
            String orgFuncPro = OrgServiceHelper.getOrgBizPro(useOrgFunc);
            QFilter orgFuncFilter = new QFilter(orgFuncPro, "=", true);
            filters = new QFilter[]{ idsFilter, orgFuncFilter };
        }
        // Only the id and name of each matching bos_org row are queried.
        return ORM.create().query("bos_org", "id,name", filters);
    }

    /**
     * 获取基础资料组织过滤器
     */
    public static List<QFilter> getOrgFilters(String entityNum, String permItemId) {
        long userId = Long.parseLong(RequestContext.get().getUserId());
        List<Long> hasPermOrgs = PermissionServiceHelper.getAllPermissionOrgs(userId, entityNum, permItemId);
        List<QFilter> filters = new ArrayList<>();
        QFilter idsFilter = new QFilter("id", "in", hasPermOrgs);
        filters.add(idsFilter);
        // Returns a mutable single-element list, so callers can append further filters.
        return filters;
    }

}
