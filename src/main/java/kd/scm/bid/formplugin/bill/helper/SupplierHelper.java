/*
 * Resolves between users, business partners and supplier records. A user maps to a partner and
 * then to a supplier; a supplier maps to its partner and then to the partner's user rows. Supplier
 * records are also mapped to and from resm_official_supplier. The user list feeds the user-id and
 * admin-id lookups, which MessageCenterHelper uses to choose message recipients.
 */
package kd.scm.bid.formplugin.bill.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 
 * @Description 供应商辅助类
 */
public class SupplierHelper {

	/**
	 * 
	 * getSupplierByUserId: 根据用户id查询其所属供应商，用户id为空时取当前用户.
	 * 
	 * @param userId
	 * @return DynamicObject
	 */
	public static DynamicObject getSupplierByUserId(String userId) {
		if (userId == null) {
			userId = RequestContext.get().getUserId();
		}
		QFilter filter = new QFilter("user", "=", userId);
		// Only the first partner-user row for the user is used. The result is null if the user is
		// linked to no partner.
		DynamicObject partner = BusinessDataServiceHelper.loadSingle("bos_bizpartneruser", "bizpartner,org",
				new QFilter[] { filter });
		if (partner == null) {
			return null;
		}
		DynamicObject bizPartner = (DynamicObject) partner.get("bizpartner");
		filter = new QFilter("bizpartner", "=", bizPartner.getPkValue());
		// Only the name field is loaded. The result is null when the partner has no supplier
		// record.
		DynamicObject supplier = BusinessDataServiceHelper.loadSingle("bd_supplier", "name", new QFilter[] { filter });
		return supplier;
	}

	/**
	 * 
	 * listUserBySupplierId: 根据supplierId查询supplierId对应的人员信息.
	 * 
	 * @param supplierId
	 * @return DynamicObject[]
	 */
	public static DynamicObject[] listUserBySupplierId(Long supplierId) {
		QFilter filter = new QFilter("id", "=", supplierId);
		DynamicObject supplier = BusinessDataServiceHelper.loadSingle("bd_supplier", "id,bizpartner",
				new QFilter[] { filter });
		// Returns null when the supplier is missing but an empty array when it has no partner, so
		// callers must handle both.
		if (supplier == null) {
			return null;
		}

		DynamicObject bizPartner = (DynamicObject) supplier.get("bizpartner");
		if (bizPartner == null || bizPartner.getPkValue() == null) {
			return new DynamicObject[] {};
		}
		filter = new QFilter("bizpartner", "=", bizPartner.getPkValue());
		DynamicObject[] coll = BusinessDataServiceHelper.load("bos_bizpartneruser", "user,org,isadmin",
				new QFilter[] { filter });
		return coll;
	}

	/**
	 * 
	 * listUserIdBySupplier: 获取supplierId对应的人员id
	 * 
	 * @param supplierId
	 * @return List<Long>
	 */
	public static List<Long> listUserIdBySupplier(Long supplierId) {
		DynamicObject[] coll = listUserBySupplierId(supplierId);
		List<Long> userIds = new ArrayList<Long>();
		// Both the null and the empty-array cases lead to an empty list.
		if (coll != null) {
			for (int i = 0; i < coll.length; i++) {
				DynamicObject user = coll[i];
				userIds.add(user.getLong("user.id"));
			}
		}
		return userIds;
	}

	/**
	 * 
	 * @description 获取指定供应商管理员用户的id
	 * @param supplierId 供应商id
	 * @return 供应商管理员id
	 */
	public static Long listAdminUserIdBySupplier(Long supplierId) {
		DynamicObject[] coll = listUserBySupplierId(supplierId);
		if (coll != null) {
			for (int i = 0; i < coll.length; i++) {
				DynamicObject user = coll[i];
				// The first row flagged isadmin wins, so if there are several admins only one id
				// is returned.
				if (user.getBoolean("isadmin"))
					return user.getLong("user.id");
			}
		}
		// 0L means no admin was found. It is never null, so callers can call equals on the result
		// safely.
		return 0L;
	}
	
	/**
	 * 
	 * @description 根据业务单供应商查找已入围寻源供应商
	 * @param supplierId 注册供应商Id
	 * @return 已入围寻源供应商
	 */
	public static DynamicObject getRESMSupBySysSup(Long supplierId)
	{
		// Returns null when no official supplier points to this supplier.
		return BusinessDataServiceHelper.loadSingle("resm_official_supplier", "id", new QFilter[] {new QFilter("syssupplier", "=", supplierId)} );
	}
	
	/**
	 * 
	 * @description 根据寻源系统供应商查询注册供应商
	 * @param supplierId 寻源系统供应商Id
	 * @return 注册供应商
	 */
	public static DynamicObject getSysSupByRESMSup(Long supplierId){
		DynamicObject officialSupplier = BusinessDataServiceHelper.loadSingle("resm_official_supplier", "id,syssupplier",  new QFilter[] {new QFilter("id", "=", supplierId)} );
		if (officialSupplier != null) {
			// Returns null when the official supplier is not found or has no linked supplier.
			return officialSupplier.getDynamicObject("syssupplier");
		}
		return null;
	}
}
