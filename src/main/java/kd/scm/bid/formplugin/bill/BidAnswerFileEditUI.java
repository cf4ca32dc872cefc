/*
 * Attachment dialog for answer files with two modes, chosen by whether the "isFromTen" custom
 * parameter is present. Without it, the dialog records the answer id and type, may lock the panel,
 * and on close returns the attachment count and click context to the parent. With it, the dialog
 * is forced into view mode, hides close, updates panel metadata, and reports nothing on close.
 */
package kd.scm.bid.formplugin.bill;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IAttachmentModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.BeforeClosedEvent;

public class BidAnswerFileEditUI extends AbstractBasePlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter param = getView().getFormShowParameter();
        // An absent isFromTen selects the editable mode opened from the parent form.
        if (param.getCustomParam("isFromTen") == null) {
            if (param.getCustomParam("answerId") != null) {
                getModel().setValue("answerid", Long.parseLong(param.getCustomParam("answerId").toString()));
            }
            String type = (String)param.getCustomParam("type");
            getModel().setValue("type", type);
            // The dirty flag is reset so that setting answerid and type does not count as a user
            // change.
            getModel().setDataChanged(false);
            // In this mode the parent must pass isEnableFile, because it is unboxed directly. A
            // false value or a view status makes the panel read-only and hides save.
            if (!(Boolean)param.getCustomParam("isEnableFile")
                || getView().getFormShowParameter().getStatus() == OperationStatus.VIEW) {
                getView().setEnable(Boolean.FALSE, new String[] {"attachmentpanelap"});
                getView().setVisible(Boolean.FALSE, new String[] {"bar_save"});
            }
        } else {
            getView().setStatus(OperationStatus.VIEW);
            getView().setVisible(Boolean.FALSE, new String[] {"bar_close"});
            Map<String, Object> activeItem = new HashMap<>();
            activeItem.put("l", "4");
            getView().updateControlMetadata("attachmentpanelap", activeItem);
            if ((Boolean)param.getCustomParam("isFromTen")) {
                getAttachments(param);
            }
        }
        // The baritemap bar shows only when the show parameter's status is VIEW.
        if (getView().getFormShowParameter().getStatus() == OperationStatus.VIEW) {
            getView().setVisible(Boolean.TRUE, new String[] {"baritemap"});
        } else {
            getView().setVisible(Boolean.FALSE, new String[] {"baritemap"});
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        FormShowParameter param = getView().getFormShowParameter();
        // Only the editable mode reports back; the isFromTen mode closes without returning data.
        if (param.getCustomParam("isFromTen") == null) {
            AttachmentPanel panel = getView().getControl("attachmentpanelap");
            IAttachmentModel field = panel.getAttachmentModel();
            // The attachment count at close time lets the parent update the clicked cell, which is
            // identified by clickFieldName and clickRow.
            int size = field.getData(getModel(), "attachmentpanelap").size();
            Map<String, Object> map = new HashMap<>();
            map.put("size", size);
            map.put("clickFieldName", param.getCustomParam("clickFieldName"));
            map.put("clickRow", param.getCustomParam("clickRow"));
            map.put("answerId", this.getModel().getValue("answerId"));
            map.put("billId", param.getCustomParam("billId"));
            getView().returnDataToParent(map);
        }
    }

    private void getAttachments(FormShowParameter param) {
    }

}
