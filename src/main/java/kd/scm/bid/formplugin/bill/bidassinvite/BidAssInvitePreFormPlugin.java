/*
 * Builds a read-only preview of an invitation entirely from the custom parameters passed to the
 * form. It renders the title, the publish time and the template content with attachments, then
 * starts a countdown. It shows either the countdown or the overdue marker depending on the seconds
 * left, and finally disables the content panel.
 */
package kd.scm.bid.formplugin.bill.bidassinvite;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CountDown;
import kd.bos.form.IFormView;
import kd.bos.form.control.Html;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.formplugin.bill.helper.TemplateManageHelper;

public class BidAssInvitePreFormPlugin extends AbstractFormPlugin {

    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // title
        if (customParams.get("title") != null) {
            String title = (String) customParams.get("title");
            // The passed title is used as the default text of a resource lookup, so it shows as
            // given unless a localized entry exists under that key.
            this.getModel().setValue("title",
                    ResManager.loadKDString(title, "BidAssInvitePreFormPlugin_0", "scm-bid-formplugin", new Object[0]));
        }

        if (customParams.get("publishTime") != null) {
            this.getModel().setValue("publishtime", customParams.get("publishTime"));
        }

        String content = "";
        if (customParams.get("templatecontent_tag") != null) {
            content = (String) customParams.get("templatecontent_tag");
        }
        // Attachments of the summary record given by id are appended first; a list passed in "att"
        // is appended after them, so both can appear.
        if (customParams.get("bidAssInviteSumId") != null) {
            String formId = FormTypeConstants.getFormConstant("bidassinvitesum", getClass());
            List<Map<String, Object>> att =
                    AttachmentServiceHelper.getAttachments(formId, customParams.get("bidAssInviteSumId"),
                            "attachmentpanel");

            content = TemplateManageHelper.getRichContent(att, content, ResManager
                    .loadKDString("\u9644\u4ef6", "BidAssInvitePreFormPlugin_1", "scm-bid-formplugin", new Object[0]));
        }
        if (customParams.get("att") != null) {
            List<Map<String, Object>> att = (List<Map<String, Object>>) customParams.get("att");
            content = TemplateManageHelper.getRichContent(att, content, ResManager
                    .loadKDString("\u9644\u4ef6", "BidAssInvitePreFormPlugin_1", "scm-bid-formplugin", new Object[0]));
        }

        IFormView hi = this.getView();
        Html cp = (Html) hi.getControl("content");
        cp.setConent(content);
        getView().updateView("content");

        int finishTime = 0;
        if (customParams.get("finishTime") != null) {
            // finishTime must arrive as an Integer number of seconds, because the cast fails on
            // any other type.
            finishTime =  (Integer)customParams.get("finishTime");
        }
        CountDown countdown = (CountDown) this.getView().getControl("countdownap");
        countdown.setDuration(finishTime);
        countdown.start();

        // The visibility choice goes only by the seconds passed in, so 0 or a negative value shows
        // "overdue" and hides the countdown.
        if (finishTime > 0) {
            getView().setVisible(Boolean.TRUE, new String[] {"countdownap"});
            getView().setVisible(Boolean.FALSE, new String[] {"overdue"});
        } else {
            getView().setVisible(Boolean.FALSE, new String[] {"countdownap"});
            getView().setVisible(Boolean.TRUE, new String[] {"overdue"});
        }
        getView().setEnable(Boolean.FALSE, new String[] {"contentpanel"});
    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);

    }
}
