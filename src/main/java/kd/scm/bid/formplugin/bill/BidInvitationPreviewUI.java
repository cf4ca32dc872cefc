/*
 * Renders a read-only preview of an invitation letter: title, publish date, organisation, purchase
 * type and an HTML body. With a pkId parameter, the letter is loaded and the body is the content
 * of the supplier entry whose supplier id equals the supplierId parameter. That supplier's own
 * attachments and the letter's shared attachments are merged into the body. Without pkId, every
 * value is taken directly from custom parameters.
 */
package kd.scm.bid.formplugin.bill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Html;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.bill.ISupplierInvitationService;
import kd.scm.bid.business.bill.serviceImpl.SupplierInvitationServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.formplugin.bill.helper.TemplateManageHelper;

public class BidInvitationPreviewUI extends AbstractFormPlugin {
    /**
     * Used to list attachments by invitation id and attachment panel key.
     */
    protected ISupplierInvitationService supplierInvitationService = new SupplierInvitationServiceImpl();
    /**
     * Prefix of the panel key that holds one supplier's attachments; the supplier id is appended
     * to it.
     */
    private static String ATTACHE_TAG = "atta";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String title = "";
        Object publishdate = null;
        Object org = null;
        Object purtype = null;
        String content = "";
        Object pkId = this.getView().getFormShowParameter().getCustomParam("pkId");
        if (pkId != null) {
            String supplierId = (String) this.getView().getFormShowParameter().getCustomParam("supplierId");
            String id = pkId.toString();
            // pkId may arrive as any object; its string form is parsed as the long id.
            QFilter qFilter = new QFilter("id", "=", Long.parseLong(id));
            DynamicObject[] datas = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("invitation", this.getClass()),
                    "name,publishdate,bidproject.org.name,bidproject.purtype.name,supplierentry.content,supplierentry.supplier,supplierentry.supplier.id", new QFilter[]{qFilter});
            DynamicObject data = datas[0];
            DynamicObjectCollection supplierEntryColl = data.getDynamicObjectCollection("supplierentry");
            // Attachments in attachmentpanelap are shared by all suppliers and are added to
            // whichever supplier's content is shown.
            List<Map<String, Object>> publicAttachs = supplierInvitationService.listAttach(FormTypeConstants.getFormConstant("invitation", this.getClass()), pkId, "attachmentpanelap");
            // 富文本
            for (int i = 0; i < supplierEntryColl.size(); i++) {
                DynamicObject supplierEntry = supplierEntryColl.get(i);
                DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                String tempSupplierId = supplier.getString("id");
                // Supplier ids are compared as strings. The first matching entry supplies the
                // body; if none matches, the body stays empty.
                if (tempSupplierId.equals(supplierId)) {
                    content = supplierEntry.getString("content");
                    content = setRichTextEditorapStr(content, id, supplierId, publicAttachs);
                    break;
                }
            }
            DynamicObject bidProject = data.getDynamicObject("bidproject");
            title = data.getString("name");
            publishdate = data.getDate("publishdate");
            // The organisation name is read as a locale string and turned into plain text.
            org = bidProject.getLocaleString("org.name").toString();
            purtype = bidProject.getDynamicObject("purtype").getString("name");
        } else {
            title = (String) this.getView().getFormShowParameter().getCustomParam("title");
            publishdate = this.getView().getFormShowParameter().getCustomParam("publishdate");
            org = this.getView().getFormShowParameter().getCustomParam("org");
            content = (String) this.getView().getFormShowParameter().getCustomParam("content");
            purtype = this.getView().getFormShowParameter().getCustomParam("purtype");
        }
        this.getModel().setValue("subtitle", title);
        // Each header value is placed into a localized label at %s, so a null value prints as
        // null.
        this.getModel().setValue("publishdate", String.format(ResManager.loadKDString("发布时间 : %s", "BidInvitationPreviewUI_0", "scm-bid-formplugin", new Object[0]), publishdate));
        this.getModel().setValue("org", String.format(ResManager.loadKDString("招标单位 : %s", "BidInvitationPreviewUI_1", "scm-bid-formplugin", new Object[0]), org));
        this.getModel().setValue("purtype", String.format(ResManager.loadKDString("采购类型 : %s", "BidInvitationPreviewUI_2", "scm-bid-formplugin", new Object[0]), purtype));
        Html html = (Html) this.getView().getControl("content");
        // The body goes straight to the Html control; only the header values are written to model
        // fields.
        html.setConent(content);
        this.getView().updateView("subtitle");
        this.getView().updateView("publishdate");
        this.getView().updateView("org");
        this.getView().updateView("content");
    }

    /**
     * Builds the body from the supplier's content. Attachments under key atta plus the supplier id
     * come first, then the shared ones, and a null list is skipped. For supplier 1001 the key is
     * atta1001. The merged list, the content and the localized label for attachments go to
     * TemplateManageHelper.getRichContent, whose result is returned.
     */
    private String setRichTextEditorapStr(String content, String invitationId, Object pkValue, List<Map<String, Object>> publicAttachs) {
        List<Map<String, Object>> attachList = new ArrayList<>();
        String key = ATTACHE_TAG + String.valueOf(pkValue);
        List<Map<String, Object>> attachs = supplierInvitationService.listAttach(FormTypeConstants.getFormConstant("invitation", this.getClass()), invitationId, key);
        if (attachs != null) {
            attachList.addAll(attachs);
        }
        if (publicAttachs != null) {
            attachList.addAll(publicAttachs);
        }
        content = TemplateManageHelper.getRichContent(attachList, content,
                ResManager.loadKDString("附件", "BidInvitationPreviewUI_3", "scm-bid-formplugin", new Object[0]));
        return content;
    }
}
