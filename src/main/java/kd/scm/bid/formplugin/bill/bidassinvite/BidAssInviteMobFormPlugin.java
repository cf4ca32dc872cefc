/*
 * Shows an expert's invitation on mobile, with its template content, the attachments of the linked
 * summary record and a countdown to the confirmation deadline. When the "sureavoid" operation
 * finishes, afterDoOperation opens a modal form that asks for a reason. closedCallBack picks that
 * reason up and passes it to backWrite. backWrite saves the decision on a freshly loaded copy of
 * the invitation and on the matching expert row of the linked extraction record, and the view is
 * then refreshed so it shows what was saved.
 */
package kd.scm.bid.formplugin.bill.bidassinvite;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CountDown;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Html;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.bidassinvite.BidAssInviteSureStatusEnum;
import kd.scm.bid.formplugin.bill.helper.TemplateManageHelper;

public class BidAssInviteMobFormPlugin extends AbstractMobFormPlugin {
    
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }
    
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String content = (String) getModel().getValue("templatecontent_tag");
        String formId = FormTypeConstants.getFormConstant("bidassinvitesum", getClass());
        DynamicObject bidAssInviteSum = (DynamicObject) getModel().getValue("bidassinvitesum");
        // With no summary linked the id stays null, so no attachment lookup is made and null is
        // passed to getRichContent together with the raw template text.
        Object bidAssInviteSum_Id = bidAssInviteSum == null ? null : bidAssInviteSum.getPkValue();
        // attachments of the invitation summary are appended to the rich content
        List<Map<String, Object>> att = bidAssInviteSum_Id == null ? null : AttachmentServiceHelper.getAttachments(formId, bidAssInviteSum_Id, "attachmentpanel");
        content = TemplateManageHelper.getRichContent(att, content, ResManager.loadKDString("\u9644\u4ef6", "BidAssInvitePreFormPlugin_0", "scm-bid-formplugin", new Object[0]));
        IFormView hi = this.getView();
        Html cp = (Html) hi.getControl("content");
        cp.setConent(content);
        getView().updateView("content");
        
        
        // The duration is whole seconds, cut down by integer division. For example, a deadline 90
        // 500 ms ahead gives 90, while a deadline that is missing or already past leaves 0.
        int finishTime = 0;
        Date sureFinishTime = (Date)getModel().getValue("surefinishtime");
        Date nowDate = new Date();
        if (sureFinishTime != null && sureFinishTime.after(nowDate)) {
            finishTime = (int) ((sureFinishTime.getTime() - nowDate.getTime()) / 1000);
        }
        CountDown countdown = (CountDown) this.getView().getControl("countdownap");
        countdown.setDuration(finishTime);
        countdown.start();
        
        
    }
    
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // Only "sureavoid" is handled here; other operations just run the base behaviour.
        if (StringUtils.equals("sureavoid", operateKey)) {
            FormShowParameter fsp = new FormShowParameter();
            OpenStyle openStyle = fsp.getOpenStyle();
            fsp.setFormId("bid_bidassivite_avoid");
            fsp.setCaption(ResManager.loadKDString("\u56de\u907f\u539f\u56e0", "BidAssInviteMobFormPlugin_0", "scm-bid-formplugin", new Object[0]));
            // The "avoid" id is what closedCallBack matches on to know that the reason form
            // closed.
            fsp.setCloseCallBack(new CloseCallBack(this, "avoid"));
            openStyle.setShowType(ShowType.Modal);
            StyleCss style = new StyleCss();
            style.setWidth("100%");
            style.setHeight("30%");
            openStyle.setInlineStyleCss(style);
            this.getView().showForm(fsp);
        }
    }
    
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // If the reason form closes without return data, nothing is written and no notice is
        // shown.
        if (StringUtils.equals(event.getActionId(), "avoid") && event.getReturnData() != null) {
            // The return data is expected to be a string map that holds the reason under
            // "avoidreason".
            HashMap<String,String> returnData = (HashMap<String, String>) event.getReturnData();
            String avoidreason = returnData.get("avoidreason");
            DynamicObject dataEntity = this.getModel().getDataEntity();
            // Passing "sureavoid" makes backWrite record the avoid status with isJoin false.
            backWrite(dataEntity, "sureavoid", avoidreason);
            this.getView().showSuccessNotification(ResManager.loadKDString("\u56de\u907f\u6210\u529f", "BidAssInviteFormPlugin_1", "scm-bid-formplugin", new Object[0]));
            // Refresh is needed because backWrite saved separately loaded objects, not the form's
            // own model, so the page would otherwise show stale values.
            this.getView().invokeOperation("refresh");
        }
        
    }
    
    /**
     * A target of "surejoin" records Sure with isJoin true, and any other target records SureAvoid
     * with isJoin false. The same status value goes into both sureresult and surestatus.
     */
    public void backWrite(DynamicObject bidAssInviteInfo,String target,String avoidreason) {
        String bidAssInviteKey = FormTypeConstants.getFormConstant("bidassinvite", getClass());
        String bidAssInviteSumKey = FormTypeConstants.getFormConstant("bidassinvitesum", getClass());
        String extractKey = FormTypeConstants.getFormConstant("proficient_extract", getClass());
        
        boolean isJoin = false;
        String sureResult = BidAssInviteSureStatusEnum.SureAvoid.getValue();
        if (StringUtils.equals(target, "surejoin")) {
            isJoin = true;
            sureResult = BidAssInviteSureStatusEnum.Sure.getValue();
        }
        // The invitation is reloaded by primary key so that the save works on a full stored object
        // rather than the page's data entity.
        bidAssInviteInfo = BusinessDataServiceHelper.loadSingle(bidAssInviteInfo.getPkValue(), bidAssInviteKey);
        bidAssInviteInfo.set("sureresult", sureResult);
        bidAssInviteInfo.set("surestatus", sureResult);
        bidAssInviteInfo.set("avoidreason", avoidreason);
        SaveServiceHelper.save(new DynamicObject[] {bidAssInviteInfo});
        
        // The reason is read back from the saved object so that the extraction row gets the value
        // as it was stored.
        avoidreason = bidAssInviteInfo.getString("avoidreason");
        
        DynamicObject expert = bidAssInviteInfo.getDynamicObject("expertid");
        DynamicObject bidAssInviteSum = bidAssInviteInfo.getDynamicObject("bidassinvitesum");
        if (bidAssInviteSum != null) {
            // Only the linkexpertextract field is loaded, which is all that is needed to reach the
            // extraction record.
            bidAssInviteSum = BusinessDataServiceHelper.loadSingle(bidAssInviteSum.getPkValue(), bidAssInviteSumKey, "linkexpertextract");
            DynamicObject expertExtract = bidAssInviteSum.getDynamicObject("linkexpertextract");
            if (expertExtract != null) {
                expertExtract = BusinessDataServiceHelper.loadSingle(expertExtract.getPkValue(), extractKey);
                DynamicObjectCollection extractResults = expertExtract.getDynamicObjectCollection("extractionresults");
                // Rows are matched on the primary key of the invitation's expert. Each matching
                // row gets the join flag, the status and the reason, and the whole extraction
                // record is saved.
                for (int i = 0; i < extractResults.size(); i++) {
                    DynamicObject extractResult = extractResults.get(i);
                    DynamicObject proficient = extractResult.getDynamicObject("proficient");
                    if (expert.getPkValue().equals(proficient.getPkValue())) {
                        extractResult.set("isjoinbidevaluation", isJoin);
                        extractResult.set("bidevaluationinvite", sureResult);
                        extractResult.set("invitereceipt", sureResult);
                        extractResult.set("avoidreason", avoidreason);
                        SaveServiceHelper.save(new DynamicObject[] {expertExtract});
                    }
                }
            }
        }
    }
    
}
