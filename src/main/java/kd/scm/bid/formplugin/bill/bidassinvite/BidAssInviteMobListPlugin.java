/*
 * Filters the mobile invitation list. Bills whose billstatus is "X" or "XX" are always excluded.
 * Users who lack the admin role for the current app see only invitations whose expertid is their
 * own proficient record.
 */
package kd.scm.bid.formplugin.bill.bidassinvite;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class BidAssInviteMobListPlugin extends AbstractMobListPlugin {
    
    public void setFilter(SetFilterEvent e) {
        Long userId = RequestContext.get().getCurrUserId();
        Set<String> roles = PermissionServiceHelper.getRolesByUser(userId);
        String appId = getFromAppId();
        boolean adminFlag = false;
        // The role code that grants full visibility depends on the app id taken from the package
        // name.
        if ("bid".equals(appId)) {
            if (roles.contains("/FFXFSRKI73+")) {
                adminFlag = true;
            }
        } else {
            if (roles.contains("/V6OAY0JH+8R")) {
                adminFlag = true;
            }
        }
        Set<String> statusSet = new HashSet<>(2);
        statusSet.add("X");
        statusSet.add("XX");
        e.getQFilters().add(new QFilter("billstatus", "not in", statusSet));
        if (!adminFlag) {
            // The proficient entity name is built from the app id, so "bid" gives
            // "bid_proficient", and it is looked up by the current user id.
            DynamicObject bidProficient = BusinessDataServiceHelper.loadSingle(appId + "_proficient", "id", new QFilter[] {
                    new QFilter("proficientname", "=", userId), new QFilter("entitytypeid", "=", appId + "_proficient")});
            if (bidProficient != null) {
                e.getQFilters().add(new QFilter("expertid", "=", bidProficient.getPkValue()));
            } else {
                // With no proficient record, the filter asks for expertid -1, so only rows with
                // that expert id can match.
                e.getQFilters().add(new QFilter("expertid", "=", -1L));
            }
        }
    }
    public String getFromAppId() {
        // Takes the third dot-separated part of the runtime class's package name; for
        // kd.scm.bid.formplugin... this is "bid".
        String appId =  this.getClass().getPackage().getName().split("\\.")[2];
        return appId;
    }
}
