/*
 * Looks up partner users for suppliers. Registered suppliers are handled by the bill-helper class,
 * while sourcing suppliers are resolved here through their business partner.
 */
package kd.scm.bid.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 供应商用户：注册供应商（bd_supplier）与寻源供应商（resm_official_supplier）的合作伙伴用户。
 * 注册供应商部分沿用 bill.helper.SupplierHelper。
 */
public class SupplierHelper {

	/**
	 * 寻源供应商对应的注册供应商
	 */
	public static DynamicObject getSysSupByRESMSup(Long supplierId) {
		return kd.scm.bid.formplugin.bill.helper.SupplierHelper.getSysSupByRESMSup(supplierId);
	}

	/**
	 * 注册供应商的管理员用户 id，没有时为 0
	 */
	public static Long listAdminUserIdBySupplier(Long supplierId) {
		return kd.scm.bid.formplugin.bill.helper.SupplierHelper.listAdminUserIdBySupplier(supplierId);
	}

	/**
	 * 注册供应商的合作伙伴用户（user、org、isadmin）
	 */
	public static DynamicObject[] listUserBySupplierId(Long supplierId) {
		return kd.scm.bid.formplugin.bill.helper.SupplierHelper.listUserBySupplierId(supplierId);
	}

	/**
	 * 寻源供应商的合作伙伴用户（user、org、isadmin）；供应商不存在时为 null，未关联商务伙伴时为空数组
	 */
	public static DynamicObject[] listUserByResmSupplierId(Long supplierId) {
		// Only id and bizpartner are loaded, which is all that is needed to reach the partner
		// users.
		DynamicObject supplier = BusinessDataServiceHelper.loadSingle("resm_official_supplier", "id,bizpartner",
				new QFilter[] { new QFilter("id", "=", supplierId) });
		if (supplier == null) {
			// null (supplier not found) and an empty array (no partner) let callers tell the two
			// cases apart.
			return null;
		}
		DynamicObject bizPartner = supplier.getDynamicObject("bizpartner");
		if (bizPartner == null || bizPartner.getPkValue() == null) {
			return new DynamicObject[] {};
		}
		// Returns every user record under that business partner, admins and others, with their org
		// and isadmin flag.
		return BusinessDataServiceHelper.load("bos_bizpartneruser", "user,org,isadmin",
				new QFilter[] { new QFilter("bizpartner", "=", bizPartner.getPkValue()) });
	}
}
