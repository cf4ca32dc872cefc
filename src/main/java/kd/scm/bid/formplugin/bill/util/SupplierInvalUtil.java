/*
 * Reports whether the project has any supplier invalidation bill, in the entity named by the app
 * id plus "_supplierinvalid", whose billstatus is anything other than C.
 */
package kd.scm.bid.formplugin.bill.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 供应商失效
 */
public class SupplierInvalUtil {
    /**
     * @param bidproject 项目
     * @param appId 标识
     * 校验是否存在未审核完成的供应商失效单
     */
    public static boolean checkExsitUnAuditSuppleirInvalBill(DynamicObject bidproject, String appId) {

        return QueryServiceHelper.exists(appId + "_supplierinvalid",
                new QFilter[]{new QFilter("bidproject", "=", bidproject.getPkValue()),
                new QFilter("billstatus", "!=", "C")});
    }


}
