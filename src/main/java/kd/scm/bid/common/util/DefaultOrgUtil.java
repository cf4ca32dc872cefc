/*
 * Chooses a default organization: for a new bill from the user's permissions, and for a list from
 * its org filter.
 */
package kd.scm.bid.common.util;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.bid.common.constant.entity.DefaultOrgReg;

/**
 * 新增单据与列表的默认组织
 */
public class DefaultOrgUtil {

	private static final String PERM_ITEM_VIEW = "47156aff000000ac";

	/**
	 * 单据新增：当前组织有该表单权限时取当前组织，否则取第一个有权限的组织
	 */
	public static Long getEditUIDefaultOrg(DefaultOrgReg reg) {
		RequestContext ctx = RequestContext.get();
		long userId = Long.parseLong(ctx.getUserId());
		List<Long> orgIds = PermissionServiceHelper.getAllPermissionOrgs(userId, reg.getFormId(), PERM_ITEM_VIEW);
		long currentOrg = ctx.getOrgId();
		// A null permission list keeps the current org. For example, permitted orgs [5, 7] with
		// current org 3 give 5, and an empty list gives null.
		if (orgIds == null || orgIds.contains(currentOrg)) {
			return currentOrg;
		}
		return orgIds.isEmpty() ? null : orgIds.get(0);
	}

	/**
	 * 列表：过滤条件里只选了一个组织时取该组织，否则没有默认组织
	 */
	public static Long getListUIDefaultOrg(DefaultOrgReg reg) {
		if (reg.getControlFilters() == null) {
			return null;
		}
		List<Object> values = reg.getControlFilters().getFilter(reg.getOrgField());
		if (values == null || values.size() != 1 || values.get(0) == null) {
			return null;
		}
		// Only a single non-null selection reaches this line. Its text is parsed, so a non-numeric
		// value throws NumberFormatException.
		return Long.valueOf(values.get(0).toString());
	}
}
