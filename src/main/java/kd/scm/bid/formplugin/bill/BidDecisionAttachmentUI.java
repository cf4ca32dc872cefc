/*
 * Bill plugin for an attachment dialog. It shows only the panel named by the caller's type
 * parameter and, on close, reports that panel's attachment count back to the caller. afterBindData
 * and beforeClosed pick the panel with the same if-else on the same parameter, so the panel
 * counted is always the one that was shown.
 */
package kd.scm.bid.formplugin.bill;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.IAttachmentModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.BeforeClosedEvent;

public class BidDecisionAttachmentUI extends AbstractBillPlugIn {
    /**
     * 技术附件
     */
    private static final String PANEL_TECHFILE = "techfilepanel";
    /**
     * 商务附件
     */
    private static final String PANEL_COMMFILE = "commfilepanel";
    /**
     * 中标通知书附件
     */
    private static final String PANEL_WINNOTICE = "winnoticepanel";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter param = this.getView().getFormShowParameter();
        Object detailId = param.getCustomParam("detailId");
        // type picks the panel: "techfile" and "commfile" select their own panels, and any other
        // value, null included, shows the win-notice panel.
        String type = (String) param.getCustomParam("type");
        // 根据入口参数，显示不同的附件面板
        if ("techfile".equals(type)) {
            this.getView().setVisible(Boolean.TRUE,  new String[] { PANEL_TECHFILE });
            this.getView().setVisible(Boolean.FALSE, new String[] { PANEL_COMMFILE });
            this.getView().setVisible(Boolean.FALSE, new String[] { PANEL_WINNOTICE });
        } else if ("commfile".equals(type)) {
            this.getView().setVisible(Boolean.FALSE, new String[] { PANEL_TECHFILE });
            this.getView().setVisible(Boolean.FALSE, new String[] { PANEL_WINNOTICE });
            this.getView().setVisible(Boolean.TRUE,  new String[] { PANEL_COMMFILE });
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] { PANEL_TECHFILE });
            this.getView().setVisible(Boolean.TRUE,  new String[] { PANEL_WINNOTICE });
            this.getView().setVisible(Boolean.FALSE, new String[] { PANEL_COMMFILE });
        }
		// detailId is written into the model only when the caller passed one.
		if (detailId != null) {
			this.getModel().setValue("detailId", detailId);
		}
    }

    /**
     * @功能说明：关闭页面前，将附件数量返回给父页面
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        FormShowParameter param = this.getView().getFormShowParameter();
        int size = 0;
        String type = (String) param.getCustomParam("type");
        IAttachmentModel attachmentModel = null;
        AttachmentPanel panel = null;
        // The count is the number of rows the panel's attachment model returns for this form's
        // model.
        if ("techfile".equals(type)) {
            panel = (AttachmentPanel) this.getView().getControl(PANEL_TECHFILE);
            attachmentModel = panel.getAttachmentModel();
            size = attachmentModel.getData(this.getModel(), PANEL_TECHFILE).size();
        } else if ("commfile".equals(type)) {
            panel = (AttachmentPanel) this.getView().getControl(PANEL_COMMFILE);
            attachmentModel = panel.getAttachmentModel();
            size = attachmentModel.getData(this.getModel(), PANEL_COMMFILE).size();
        } else {
            panel = (AttachmentPanel) this.getView().getControl(PANEL_WINNOTICE);
            attachmentModel = panel.getAttachmentModel();
            size = attachmentModel.getData(this.getModel(), PANEL_WINNOTICE).size();
        }
        // rowIndex is passed back unchanged from the caller's parameters, together with type, so
        // the returned count can be matched to the row and attachment kind that opened the dialog.
        Map<String, Object> map = new HashMap<>();
        map.put("size", size);
        map.put("rowIndex", param.getCustomParam("rowIndex"));
        map.put("type", type);
        this.getView().returnDataToParent(map);
    }

}
