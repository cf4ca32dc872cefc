/*
 * History view of a supplier invitation, built on SupplierInvitationEdit. Before binding, it shows
 * the supplier-extraction controls only for non-public bid modes. It shows the invalid-flag and
 * tender-status fields only when the record has a source bill. After binding, it applies the
 * inherited enrollment visibility and supplier count, expands the enrollment panel and loads
 * attachments. Last, it resets the changed flag.
 */
package kd.scm.bid.formplugin.bill;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.scm.bid.formplugin.bill.helper.BidModeHelper;

public class SupplierInvitationHistoryEdit extends SupplierInvitationEdit {

    /**
     * 界面绑定数据前
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObject bidProject = this.getModel().getDataEntity().getDynamicObject("bidproject");// 关联的项目
        // If the project or its bid mode is missing, the extraction controls keep the visibility
        // defined on the form.
        if (bidProject != null) {
            DynamicObject bidMode = bidProject.getDynamicObject("bidmode");
            if (bidMode != null) {
                if (!BidModeHelper.isPublicBiddingByModel(bidMode)) {// 非公开招标则显示抽取供应商、抽取历史
                    this.getView().setVisible(Boolean.TRUE, new String[] { "extractsupplier" });
                    this.getView().setVisible(Boolean.TRUE, new String[] { "extracthistory" });
                } else {
                    this.getView().setVisible(Boolean.FALSE, new String[] { "extractsupplier" });
                    this.getView().setVisible(Boolean.FALSE, new String[] { "extracthistory" });
                }
            }
        }
        String sourceBillId = this.getModel().getDataEntity().getString("sourcebillid");
        // A source bill key marks a record created from another bill, and only such records show
        // the invalid flag and tender status.
        if (!StringUtils.isEmpty(sourceBillId)) {// 有来源单据时显示无效标志、投标状态
            this.getView().setVisible(Boolean.TRUE, new String[] { "invalidflag" });
            this.getView().setVisible(Boolean.TRUE, new String[] { "tenderstatus" });
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] { "invalidflag" });
            this.getView().setVisible(Boolean.FALSE, new String[] { "tenderstatus" });
        }

    }

    /**
     * 界面绑定数据后
     */
    @Override
    public void afterBindData(EventObject eventobject) {
        super.afterBindData(eventobject);
        setVisibleOfSupplierEnroll();

        // 获取panel
        AdvContainer panel = this.getControl("supplierenroll");
        // The enrollment panel is forced open whatever its saved collapse state.
        panel.setCollapse(false);

        updateValidSupplierCount();// 更新有效供应商数量

        // 加载附件信息
        String appId = this.getModel().getDataEntityType().getAppId();
        Long id = (Long) this.getModel().getDataEntity().getLong("id");

        // The attachment entity key is the app id plus "_supplierinvitation"; for example, app
        // "bid" gives "bid_supplierinvitation". Attachments are read for this record's id and the
        // attachmentpanelap panel.
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(appId + "_supplierinvitation", id, "attachmentpanelap");
        // The panel is bound only when there is at least one attachment.
        if (!CollectionUtils.isEmpty(attachments)) {
            AttachmentPanel attachmentPanel = (AttachmentPanel) this.getView().getControl("attachmentpanelap");
            attachmentPanel.bindData(attachments);
        }
        // Resets the flag last, so the updates above do not leave the form marked as modified.
        this.getModel().setDataChanged(false);
    }

}
