/*
 * Tells whether a real-estate procurement project has smart bid clearing switched on, by testing
 * the bidclear flag on its rebm_project row.
 */
package kd.scm.bid.business.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 地产招采智能清标
 */
public class BidRebmClearUtils {

    /**
     * 项目是否启用了智能清标环节（仅地产招采）
     */
    public static boolean hasBidClear(String appId, Object bidProjectId) {
        // Any app other than rebm, or a null id, returns false without a query.
        if (!BidUtils.APP_REBM.equals(appId) || bidProjectId == null) {
            return false;
        }
        return QueryServiceHelper.exists(appId + "_project",
                new QFilter[]{new QFilter("id", "=", bidProjectId), new QFilter("bidclear", "=", Boolean.TRUE)});
    }
}
