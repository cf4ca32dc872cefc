/*
 * Reads organisation ids from the platform org tables: the purchase-org chain above a node, the
 * fixed root org record, and the root of the purchase view. SystemParamHelper uses the
 * purchase-view root as the org for reading parameters.
 */
package kd.scm.bid.formplugin.bill.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;

/**
 * 
 * @description 组织机构相关辅助类
 *
 */
public class OrgUnitHelper {

	// 组织机构根节点Id，固定为100000
	public static final Long ROOT_ORG_ID = 100000L;
	
	/**
	 * 
	 * @description 查找指定节点及其所有父级采购组织节点
	 * @param orgId 节点Id
	 * @return 节点及父级采购组织节点Id集合
	 */
	public static Set getParentOrgUnitSet(Long orgId)
	{
		// The given id is always in the result, even when the org lookup finds nothing.
		Set orgIds = new HashSet();
		orgIds.add(orgId);
		List<DynamicObject> list = OrgViewServiceHelper.getOrgUnitInfo(orgId, "02");
		if (!list.isEmpty()) {
			String longNumber = list.get(0).getString("longnumber");
			// The longnumber holds the chain of org numbers separated by '!'. For example, "A!B!C"
			// becomes [A, B, C], and the ids of all three orgs are added.
			String[] numbers = longNumber.split("\\!");
			QFilter[] tempFilter = { new QFilter("number", "in", numbers) };
			DynamicObjectCollection orgList = QueryServiceHelper.query("bos_org", "id", tempFilter);
			if (!orgList.isEmpty()) {
				for (DynamicObject obj : orgList) {
					orgIds.add(obj.getLong("id"));
				}
			}
		}
		return orgIds;
	}
	
	/**
	 * 
	 * @description 获取组织根节点
	 * @return 组织根节点
	 */
	public static DynamicObject getRootOrg()
	{
		QFilter orgFilter = new QFilter("id", "=", ROOT_ORG_ID);
		QFilter[] filters = new QFilter[] {orgFilter};
		// Returns null when no org has the root id.
		DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id,name", filters);
		return org;
	}
	
	/**
	 * 
	 * @description 获取采购视图的根组织id
	 * @return 采购视图根组织id，未找到时为0
	 */
	public static long getPurchaseViewRootOrgId() {

		// Stays 0 when no org in view 2 has parent 0.
		long orgId = 0;

		QFilter viewFilter = new QFilter("view", "=", 2L);
		QFilter parentFilter = new QFilter("parent","=", 0L);

		QFilter[] filters = new QFilter[] { viewFilter, parentFilter };

		// Sorts by longnumber and keeps at most one row, so the org with the smallest longnumber
		// is the one returned.
		DataSet ds = QueryServiceHelper.queryDataSet("kd.bos.servicehelper.org.OrgServiceHelper.getViewRootOrgId",
				"bos_org_structure", "org", filters, "longnumber", 1);
		try {
			// 取第一条非空记录
			for (Row row : ds) {
				if (row == null) {
					continue;
				}
				orgId = row.getLong("org");
				break;
			}
		} finally {
			// The dataset is closed in finally so it is released even if reading a row throws.
			if (ds != null) {
				ds.close();
			}
		}
		return orgId;
	}
}
