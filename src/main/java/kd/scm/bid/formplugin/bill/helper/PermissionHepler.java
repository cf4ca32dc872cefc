/*
 * Checks whether the current user holds a permission item, named by its number, for an org, app
 * and entity.
 */
package kd.scm.bid.formplugin.bill.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * <pre>
 * Description: 权限辅助类
 * </pre>
 */
public class PermissionHepler {

    /**
     * 
     * checkPermission: 检查是否有该操作的权限.
     *
     * @param number
     * @param orgId
     * @param appId
     * @param entityNum
     * @return true:有权限 false:没有权限
     */
    public static boolean checkPermission(String number, Long orgId, String appId, String entityNum) {

        QFilter[] filter = new QFilter[] { new QFilter("number", "=", number) };
        DynamicObject permissionObj = BusinessDataServiceHelper.loadSingle("perm_permitem", "id,number", filter);
        // Stays 0, which means denied, when no permission item has that number.
        int hasPermission = 0;
        if (permissionObj != null) {
            Long userId = Long.parseLong(RequestContext.get().getUserId());
            String permItemId = permissionObj.get("id").toString();
            hasPermission = PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId, appId, entityNum,
                    permItemId);
        }
        // The permission service returns an int, and only 1 counts as granted.
        return hasPermission == 1;

    }

}
