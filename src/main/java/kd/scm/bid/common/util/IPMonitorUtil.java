/*
 * Finds suppliers that share an IP address and rebuilds a project's stored IP anomaly records.
 * thisRange compares the project's IP records with each other, and histRange compares them with
 * the records of every other project; both pass the two arrays to saveUnusualRecords. That method
 * deletes all of the project's anomaly records before saving new ones, so running one range after
 * the other keeps only the later range's results. checkIsBidIPAdmin tells whether a user holds the
 * app's bid admin role.
 */
package kd.scm.bid.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * IP 监控：供应商在标书下载、投标、撤标、澄清、商务谈判时留下的 IP 记录（{app}_iprecord：
 * bidproject、supplier、stage、ip、operationtime）中，不同供应商使用同一 IP 的记为异常，
 * 写入 IP 异常记录（{app}_uniprecord：bidproject、supplier 指向本项目的 IP 记录，
 * 分录 entryentity 的 unsupplier 指向同 IP 的他人记录，contrastrange 为对比范围）。
 */
public class IPMonitorUtil {

	/** 对比范围：本次招标 */
	private static final String THIS_BIDDING = "thisbidding";
	/** 对比范围：历史招标 */
	private static final String HIST_BIDDING = "histbidding";

	private static final String RECORD_FIELDS = "bidproject,supplier,stage,ip,operationtime";

	/**
	 * 当前用户是否为招标管理员（可做 IP 监控与导出）
	 */
	public static boolean checkIsBidIPAdmin(String appId, long userId) {
		Set<String> roles = PermissionServiceHelper.getRolesByUser(userId);
		// A null role set counts as not an admin.
		return roles != null && roles.contains(getBidAdminRoleId(appId));
	}

	/**
	 * 本项目内不同供应商是否使用了同一 IP；重新生成本项目的 IP 异常记录
	 *
	 * @return 没有重复 IP 时为 true
	 */
	public static boolean thisRange(String appId, DynamicObject bidProject) {
		Object bidProjectId = bidProject.getPkValue();
		DynamicObject[] records = loadRecords(appId, new QFilter("bidproject", "=", bidProjectId));
		// The same array serves as both sides, so two suppliers sharing an IP each get a record
		// pointing at the other.
		return saveUnusualRecords(appId, bidProjectId, records, records, THIS_BIDDING);
	}

	/**
	 * 本项目的 IP 是否被其他供应商在历史招标项目中使用过；重新生成本项目的 IP 异常记录
	 *
	 * @return 没有重复 IP 时为 true
	 */
	public static boolean histRange(String appId, DynamicObject bidProject) {
		Object bidProjectId = bidProject.getPkValue();
		DynamicObject[] records = loadRecords(appId, new QFilter("bidproject", "=", bidProjectId));
		DynamicObject[] histRecords = loadRecords(appId, new QFilter("bidproject", "!=", bidProjectId));
		return saveUnusualRecords(appId, bidProjectId, records, histRecords, HIST_BIDDING);
	}

	private static DynamicObject[] loadRecords(String appId, QFilter filter) {
		return BusinessDataServiceHelper.load(appId + "_iprecord", RECORD_FIELDS, new QFilter[] { filter });
	}

	private static boolean saveUnusualRecords(String appId, Object bidProjectId, DynamicObject[] records,
			DynamicObject[] contrastRecords, String contrastRange) {
		String unusualFormId = appId + "_uniprecord";
		DeleteServiceHelper.delete(unusualFormId, new QFilter[] { new QFilter("bidproject", "=", bidProjectId) });
		List<DynamicObject> unusualRecords = new ArrayList<>();
		for (DynamicObject record : records) {
			String ip = record.getString("ip");
			// Records with a null or empty IP are never flagged.
			if (ip == null || ip.isEmpty()) {
				continue;
			}
			Object supplierId = getSupplierId(record);
			DynamicObject unusual = null;
			for (DynamicObject contrast : contrastRecords) {
				Object contrastSupplierId = getSupplierId(contrast);
				// Skips contrasts that have another IP, have no supplier, or belong to the same
				// supplier. A record without a supplier still matches any contrast that has one.
				if (!ip.equals(contrast.getString("ip")) || contrastSupplierId == null
						|| contrastSupplierId.equals(supplierId)) {
					continue;
				}
				// One anomaly is made per IP record, on its first match, and it collects one entry
				// per matching contrast. For example, a record whose IP two other suppliers used
				// gets one anomaly with two entries.
				if (unusual == null) {
					unusual = BusinessDataServiceHelper.newDynamicObject(unusualFormId);
					unusual.set("bidproject", record.getDynamicObject("bidproject"));
					unusual.set("supplier", record);
				}
				DynamicObjectCollection entries = unusual.getDynamicObjectCollection("entryentity");
				DynamicObject entry = entries.addNew();
				entry.set("unsupplier", contrast);
				entry.set("contrastrange", contrastRange);
			}
			if (unusual != null) {
				unusualRecords.add(unusual);
			}
		}
		if (!unusualRecords.isEmpty()) {
			SaveServiceHelper.save(unusualRecords.toArray(new DynamicObject[0]));
		}
		// True means no anomaly was found; the deletion above has run either way.
		return unusualRecords.isEmpty();
	}

	private static Object getSupplierId(DynamicObject record) {
		DynamicObject supplier = record.getDynamicObject("supplier");
		return supplier == null ? null : supplier.getPkValue();
	}

	/**
	 * 招标管理员角色
	 */
	private static String getBidAdminRoleId(String appId) {
		// The role id depends only on whether the app id is bid; every other app gets the second
		// id.
		return "bid".equals(appId) ? "/FFXFSRKI73+" : "/V6OAY0JH+8R";
	}
}
