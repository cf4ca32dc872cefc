/*
 * Fills a preview form for a win notice from the opener's custom parameters. The title goes into
 * the subtitle, and the publish date and org are placed into localized labels. The HTML content is
 * pushed into the content control before the four controls are refreshed.
 */
package kd.scm.bid.formplugin.bill;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Html;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 中标通知书预览界面插件
 *
 */
public class BidWinNoticePreviewUI extends AbstractFormPlugin {
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        String title, content;
        Object publishdate, org;
        // All four values come only from the caller; a missing parameter is null, and a null date
        // or org shows as "null" in its label.
        title = (String) this.getView().getFormShowParameter().getCustomParam("title");
        publishdate = this.getView().getFormShowParameter().getCustomParam("publishdate");
        org = this.getView().getFormShowParameter().getCustomParam("org");
        content = (String) this.getView().getFormShowParameter().getCustomParam("content");

        this.getModel().setValue("subtitle", title);
        // The labels use the positional placeholder %1$s, which takes the single argument just as
        // %s would.
        this.getModel().setValue("publishdate", String.format(
	               ResManager.loadKDString("发布时间：%1$s","BidWinNoticePreviewUI_0",
                "scm-bid-formplugin", new Object[0]), publishdate));
        this.getModel().setValue("org", String.format(
	               ResManager.loadKDString("招标单位：%1$s","BidWinNoticePreviewUI_1",
                "scm-bid-formplugin", new Object[0]), org));
        Html html =  this.getView().getControl("content");
        // The Html control is fed directly rather than through the model, which is why it is
        // refreshed separately by key.
        html.setConent(content);
        this.getView().updateView("subtitle");
        this.getView().updateView("publishdate");
        this.getView().updateView("org");
        this.getView().updateView("content");
    }
}
