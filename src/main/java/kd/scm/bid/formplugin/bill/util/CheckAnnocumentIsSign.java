/*
 * Reports whether any supplier has enrolled for a bid project: it finds the project's announcement
 * and then looks for enrollment entries that reference that announcement.
 */
package kd.scm.bid.formplugin.bill.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CheckAnnocumentIsSign {

    public static Boolean isSign(String id) {
        DynamicObject announcement = BusinessDataServiceHelper.loadSingle("bid_announcement", "id",
                new QFilter[]{new QFilter("bidproject", "=", id)});
        if (announcement == null) {
            return false;
        }
        QFilter filter1 = new QFilter("announcement", "=", announcement.getPkValue());
        DynamicObject[] supplierenrollentry = BusinessDataServiceHelper.load("ten_supplierenrollentry",
                "announcement", new QFilter[]{filter1});
        // A null or empty result means no enrollment, so the method returns false; a project
        // without an announcement also returns false.
        if(supplierenrollentry != null && supplierenrollentry.length != 0){
            return true;
        }
        return false;
    }

}
