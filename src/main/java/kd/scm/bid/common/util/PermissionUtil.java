package kd.scm.bid.common.util;

import kd.scm.bid.formplugin.bill.util.PermissionUtils;

/**
 * 权限校验（同 formplugin.bill.util.PermissionUtils）
 */
public class PermissionUtil {

	/**
	 * 当前用户在指定组织下是否拥有该权限项
	 *
	 * @param number 权限项编码
	 * @param orgId 组织
	 * @param appId 应用
	 * @param entityNum 单据标识
	 */
	public static boolean checkPermission(String number, Long orgId, String appId, String entityNum) {
		return PermissionUtils.checkPermission(number, orgId, appId, entityNum);
	}
}
