/*
 * Shows the attachments a supplier uploaded when registering for, or being invited to, a bid
 * project. It builds query filters from the opener's parameters, picks the "ten_" or "resp_"
 * register-invite-file entity from the appId parameter, loads the single matching record and binds
 * that record's attachments to the panel.
 */
package kd.scm.bid.formplugin.bill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 功能描述： 供应商登记/邀请附件插件
 */
public class BidSupplierInviteFileEditPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String type = (String)formShowParameter.getCustomParam("type");
        // A missing supplierId falls back to 0, which matches only records stored with supplier id
        // 0; String and numeric values both parse through toString.
        Long supplierId = 0L;
        if (formShowParameter.getCustomParam("supplierId") != null) {
            String supplierIdStr = formShowParameter.getCustomParam("supplierId").toString();
            supplierId = Long.parseLong(supplierIdStr);
        }
        Long bidProjectId = (Long)formShowParameter.getCustomParam("bidProjectId");
        String appId = (String)formShowParameter.getCustomParam("appId");
        List<QFilter> filterList = new ArrayList<>();
        filterList.add(new QFilter("supplierId", "=", supplierId));
        filterList.add(new QFilter("bidprojectid", "=", bidProjectId));
        // Invitation and register types add their own type value and source id; any other type
        // filters only on supplier and project, so a record of either kind can match.
        if ("invitation".equals(type)) {
            Long invitationId = (Long)formShowParameter.getCustomParam("invitationId");
            filterList.add(new QFilter("type", "=", "invitation"));
            filterList.add(new QFilter("invitationid", "=", invitationId));
        } else if ("register".equals(type)) {
            Long announcementId = (Long)formShowParameter.getCustomParam("announcementId");
            filterList.add(new QFilter("type", "=", "register"));
            filterList.add(new QFilter("announcementid", "=", announcementId));
        }
        QFilter[] filterArray = new QFilter[filterList.size()];
        filterList.toArray(filterArray);
        String registerInviteFileFormId;
        // appId "bid" selects the ten_ entity; any other value, including null, selects resp_.
        if ("bid".equals(appId)) {
            registerInviteFileFormId = "ten_register_invite_file";
        } else {
            registerInviteFileFormId = "resp_register_invite_file";
        }
        // loadSingle yields one record or null, and nothing is bound when no record matches.
        DynamicObject registerInviteFile = BusinessDataServiceHelper.loadSingle(registerInviteFileFormId, "id", filterArray);
        if (registerInviteFile != null) {
            List<Map<String, Object>> attachmentList = AttachmentServiceHelper.getAttachments(registerInviteFileFormId, registerInviteFile.getPkValue(), "attachmentpanelap");
            // An empty result leaves the panel as it was instead of binding an empty list.
            if (!CollectionUtils.isEmpty(attachmentList)) {
                AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanelap");
                attachmentPanel.bindData(attachmentList);
            }
        }
    }
}
