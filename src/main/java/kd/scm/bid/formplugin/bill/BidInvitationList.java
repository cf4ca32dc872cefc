/*
 * Controls the list of invitation letters. The list is narrowed to the entity type named after the
 * package's app segment and, when the opener passes bidProjectPk, to that project. Sending or
 * unsending refreshes the list. Opening a letter through its name link is checked for view
 * permission against the letter's own app and org.
 */
package kd.scm.bid.formplugin.bill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.formplugin.bill.helper.PermissionHepler;

public class BidInvitationList extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilterList = e.getQFilters();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String appId = getAppId();
        Object bidProjectPk = formShowParameter.getCustomParam("bidProjectPk");
        // The project filter is optional; without bidProjectPk, letters of all projects of this
        // type are listed.
        if (bidProjectPk != null) {
            QFilter qFilter = new QFilter("bidproject", "=", bidProjectPk);
            qFilterList.add(qFilter);
        }
        // The type filter is always added; for this package it reads entitytypeid =
        // bid_invitation.
        QFilter qFilter = new QFilter("entitytypeid", "=", appId + "_invitation");
        qFilterList.add(qFilter);
        super.setFilter(e);
    }

    public String getAppId() {
        // The third dot-separated segment of the package name is returned, so
        // kd.scm.bid.formplugin.bill gives bid.
        String appName = this.getClass().getPackage().getName().split("\\.")[2];
        return appName;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if (StringUtils.equals("send", operateKey)
                || StringUtils.equals("unsend", operateKey)) {
            // After send or unsend, a refresh reloads the rows so their changed state shows.
            this.getView().invokeOperation("refresh");
        }
        super.afterDoOperation(args);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        IListView listView = (IListView) this.getView();
        ListSelectedRowCollection collList = listView.getSelectedRows();
        // More than one selected row stops the click with a tip; the link logic below works on the
        // single selected row.
        if(!collList.isEmpty() && collList.size() > 1){
            this.getView().showTipNotification(ResManager.loadKDString("不允许多选。","Invitation_1","scm-bid-formplugin", new Object[0]));
            return;
        }
        String operateKey = args.getFieldName();
        if (StringUtils.equals("name",operateKey) && !collList.isEmpty()) {
            DynamicObject bidInvitation = BusinessDataServiceHelper.loadSingle(collList.get(0).getPrimaryKeyValue(),"bid_invitation");
            if(bidInvitation != null){
                // The app id is the part of entitytypeid before the first underscore, so
                // bid_invitation gives bid. A letter with no org is checked with org id -1.
                String appId = bidInvitation.getString("entitytypeid").split("_")[0];
                DynamicObject org = bidInvitation.getDynamicObject("org");
                Long orgId = -1L;
                if(org != null){
                    orgId = org.getLong("id");
                }
                boolean hasPermission = PermissionHepler.checkPermission("QXX0778", orgId, appId, appId + "_invitation");
                if (!hasPermission) {
                    this.getView().showTipNotification(ResManager.loadKDString("没有邀请函查看的功能权限","Invitation_2","scm-bid-formplugin", new Object[0]));
                    // Cancelling the click keeps the letter from opening when the permission check
                    // fails.
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

}
