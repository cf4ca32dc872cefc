/*
 * Collects an avoidance reason in a small dialog and hands the result back to the form that opened
 * it. The OK button returns the entered reason to the parent and closes the dialog. The cancel
 * button returns nothing; if the opener passed a pending operation under the custom parameter
 * "args", it cancels that operation first.
 */
package kd.scm.bid.formplugin.bill.bidassinvite;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 评审专家确认受邀状态插件
 */
public class BidAssInviteAvoidFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok","btncancel"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control soure = (Control) evt.getSource();
        String key = soure.getKey();
        if(StringUtils.equals(key,"btnok")){
            HashMap<String,String> hashMap = new HashMap<>();
            // String.valueOf turns an empty field (null) into the text "null", so the parent
            // always receives a non-null string under this key.
            hashMap.put("avoidreason",String.valueOf(this.getModel().getValue("avoidreason")));
            this.getView().returnDataToParent(hashMap);
            this.getView().close();
        } else if(StringUtils.equals(key,"btncancel")){
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Object args = customParams.get("args");
            if (args != null){
                BeforeDoOperationEventArgs doOp = (BeforeDoOperationEventArgs) args;
                doOp.setCancel(true);
            }
            // Returning null signals cancellation, so a parent that only acts on non-null return
            // data writes nothing.
            this.getView().returnDataToParent(null);
            this.getView().close();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }
}
