/*
 * Edits the text of one invitation-content row of a parent form. The form opens with the row's
 * current text and its "number", which is the row's index. When the rich text editor raises its
 * custom event, the new text is stored locally and copied into the parent row with that index. The
 * parent's changes are then sent to the client.
 */
package kd.scm.bid.formplugin.bill.bidassinvite;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BidAssInviteSumPreFormPlugin extends AbstractFormPlugin {

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams.get("inviteContent_tag") != null) {
            this.getModel().setValue("content_tag", customParams.get("inviteContent_tag"));
            RichTextEditor rich = (RichTextEditor) this.getView().getControl("richcontent");
            // The editor control gets the same text as the content_tag field so both start in
            // step.
            rich.setText((String) customParams.get("inviteContent_tag"));
        }
        if (customParams.get("number") != null) {
            // The number is stored as a string because customEvent compares it with the text form
            // of each row index.
            this.getModel().setValue("number", customParams.get("number").toString());
        }


    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

    }

    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // The event arguments carry the editor's current text.
        String cont = e.getEventArgs();
        String key = e.getKey();
        if (StringUtils.equals(key, "richcontent")) {
            RichTextEditor rich = (RichTextEditor) this.getControl("richcontent");
            rich.setText(cont);
            this.getModel().setValue("content_tag", cont);
            String number = (String) this.getModel().getValue("number");
            IFormView parentView = this.getView().getParentView();
            IDataModel model = this.getView().getParentView().getModel();
            DynamicObjectCollection inviteContent_entry = model.getEntryEntity("invitecontent_entry");

            // write the edited content back to the parent row whose index matches the number
            for (int i = 0; i < inviteContent_entry.size(); i++) {
                // A number of "2" updates the third row; a number that matches no index leaves
                // every row unchanged.
                if (StringUtils.equals(number, String.valueOf(i))) {
                    DynamicObject item = inviteContent_entry.get(i);
                    item.set("invitecontent_tag", cont);
                }
            }
            // Sending the form action pushes the parent view's changed entry to the client, since
            // it was edited from this child form.
            this.getView().sendFormAction(parentView);
        }
    }
}
