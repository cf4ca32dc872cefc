/*
 * Drives the invited-expert detail page: it hides two groups, embeds a preview form built from the
 * current invitation, and handles the expert's avoidance. After the "sureavoid" operation, it
 * opens the avoidance-reason dialog modally. When that dialog closes with data, closedCallBack
 * passes the reason to backWrite. backWrite stores the reply on the invitation and mirrors it onto
 * the matching row of the linked expert-extraction bill, after which the page refreshes. A
 * cancelled dialog returns null, and nothing is written.
 */
package kd.scm.bid.formplugin.bill.bidassinvite;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.bidassinvite.BidAssInviteSureStatusEnum;

/**
 * 受邀专家信息 详情页面表单插件
 */
public class BidAssInviteFormPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"tbmain"});
    }

    /**
     * 界面加载数据前事件
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e){
        super.beforeBindData(e);
        //隐藏基本信息分组
        this.getView().setVisible(Boolean.FALSE, new String[]{"fs_baseinfo"});
        //隐藏附件分组
        this.getView().setVisible(Boolean.FALSE, new String[]{"attachmentpanel"});
    }

    /**
     * 界面加载数据后事件
     * 加载文件预览
     * @param e
     */
    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        //确认截止时间
        Date sureFinishTime = (Date) this.getModel().getValue("surefinishtime");
        Date now = new Date();
        int finishTime = 0;
        // A missing or already-passed deadline leaves finishTime at 0, so the preview receives a
        // non-negative countdown in whole seconds; for example, a deadline 90500 ms ahead gives
        // 90500 / 1000 = 90.
        if(sureFinishTime != null && sureFinishTime.after(now)){
            //差值（秒）
            finishTime = (int) ((sureFinishTime.getTime() - now.getTime()) / 1000);
        }
        Object templatecontent_tag = this.getModel().getValue("templatecontent_tag");
        Date publishTime = (Date) this.getModel().getValue("publishtime");
        Date startBidTime = (Date) this.getModel().getValue("startbidtime");
        String startBidPlace = (String) this.getModel().getValue("startbidplace");
        String bidassinvite_preview = FormTypeConstants.getFormConstant("bidassinvite_preview",this.getClass());
        String title = (String) this.getModel().getValue("titlename");
        //批量邀请受邀专家随机抽取
        DynamicObject bidAssInviteSum = (DynamicObject) this.getModel().getValue("bidassinvitesum");
        FormShowParameter fsp = new FormShowParameter();
        OpenStyle openStyle = fsp.getOpenStyle();
        //打开预览表单页面
        fsp.setFormId(bidassinvite_preview);
        fsp.setCustomParam("title", title);
        fsp.setCustomParam("finishTime", finishTime);
        fsp.setCustomParam("templatecontent_tag", templatecontent_tag);
        fsp.setCustomParam("publishTime", publishTime);
        fsp.setCustomParam("startBidTime", startBidTime);
        fsp.setCustomParam("startBidPlace", startBidPlace);
        // Passes the primary key of the linked batch-invitation bill, or null when the invitation
        // has none.
        fsp.setCustomParam("bidAssInviteSumId",bidAssInviteSum == null ? null : bidAssInviteSum.getPkValue());
        // The preview is shown inside the container control "targetflex" on this page rather than
        // as a separate window.
        openStyle.setShowType(ShowType.InContainer);
        openStyle.setTargetKey("targetflex");
        this.getView().showForm(fsp);
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        operate.getOperateKey();

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        if(StringUtils.equals("sureavoid", key)){
            //打开回避原因界面
            FormShowParameter fsp = new FormShowParameter();
            OpenStyle openStyle = fsp.getOpenStyle();
            fsp.setFormId("bid_bidassivite_avoid");
            fsp.setCaption(ResManager.loadKDString("回避原因", "BidAssInviteFormPlugin_0", "scm-bid-formplugin", new Object[0]));
            fsp.setCloseCallBack(new CloseCallBack(this, "avoid"));
            openStyle.setShowType(ShowType.Modal);
            this.getView().showForm(fsp);
        }
    }
    /**
     * 弹窗返回值处理
     * @param event
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event){
        super.closedCallBack(event);
        if(StringUtils.equals(event.getActionId(), "avoid")) {
            // Only non-null return data is acted on; the dialog's cancel button returns null, so
            // cancelling leaves the record unchanged.
            if(event.getReturnData() != null) {
                HashMap<String,String> returnData = (HashMap<String,String>) event.getReturnData();
                String avoidreason = returnData.get("avoidreason");
                DynamicObject dataEntity = this.getModel().getDataEntity();
                backWrite(dataEntity,"sureavoid",avoidreason);
                this.getView().showSuccessNotification(ResManager.loadKDString("回避成功", "BidAssInviteFormPlugin_1","scm-bid-formplugin"));
                // Refreshing reloads the page so it shows the statuses just saved by backWrite.
                this.getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * 评审专家启用 或 评审专家回避成功后
     * 反写“参加评标邀请”“回复状态”
     * @param target 回避（sureavoid）/启用（surejoin）
     * @param avoidreason　回避原因
     */
    public void backWrite(DynamicObject bidAssInviteInfo, String target,String avoidreason) {
        //受邀专家信息
        String bidAssInviteKey = FormTypeConstants.getFormConstant("bidassinvite",this.getClass());
        //批量邀请受邀专家随机抽取
        String bidAssInviteSumKey = FormTypeConstants.getFormConstant("bidassinvitesum",this.getClass());
        //专家抽取
        String extractKey = FormTypeConstants.getFormConstant("proficient_extract",this.getClass());
        // Any target other than "surejoin" is treated as avoidance: isJoin stays false and the
        // reply becomes SureAvoid.
        boolean isJoin = false;
        //回复状态
        String sureResult = BidAssInviteSureStatusEnum.SureAvoid.getValue();
        if (StringUtils.equals(target, "surejoin")){
            isJoin = true;
            sureResult = BidAssInviteSureStatusEnum.Sure.getValue();
        }
        //查询完整的数据包
        bidAssInviteInfo = BusinessDataServiceHelper.loadSingle(
                bidAssInviteInfo.getPkValue(),
                bidAssInviteKey);
        //回复状态
        bidAssInviteInfo.set("sureresult",sureResult);
        // The same status value is written to both sureresult and surestatus.
        bidAssInviteInfo.set("surestatus", sureResult);
        //回避原因
        bidAssInviteInfo.set("avoidreason",avoidreason);
        SaveServiceHelper.save(new DynamicObject[]{bidAssInviteInfo});
        // The reason is read back from the saved invitation, so the extraction row receives the
        // value as stored.
        avoidreason = bidAssInviteInfo.getString("avoidreason");
        DynamicObject expert = bidAssInviteInfo.getDynamicObject("expertid");//专家
        DynamicObject bidAssInviteSum = bidAssInviteInfo.getDynamicObject("bidassinvitesum");//批量邀请受邀专家随机抽取
        if(bidAssInviteSum != null){
            // Only linkexpertextract is loaded from the batch bill, since that link is the only
            // field used here.
            bidAssInviteSum = BusinessDataServiceHelper.loadSingle(
                                                            bidAssInviteSum.getPkValue(),
                                                            bidAssInviteSumKey,
                                                            "linkexpertextract");
            DynamicObject expertExtract = bidAssInviteSum.getDynamicObject("linkexpertextract");//专家抽取
            if(expertExtract != null){
                expertExtract = BusinessDataServiceHelper.loadSingle(expertExtract.getPkValue(),extractKey);
                DynamicObjectCollection extractResults = expertExtract.getDynamicObjectCollection("extractionresults");
                for(int i = 0; i < extractResults.size(); i++){
                    DynamicObject extractResult = extractResults.get(i);//抽取明细
                    DynamicObject proficient = extractResult.getDynamicObject("proficient");//主数据
                    // Rows are matched by comparing the primary key of the row's expert with that
                    // of the invitation's expert. Rows with no expert are skipped, and the
                    // invitation is expected to have an expert whenever such a row exists.
                    if(proficient != null && expert.getPkValue().equals(proficient.getPkValue())){
                        //是否参加评标抽取
                        extractResult.set("isjoinbidevaluation",isJoin);
                        //参加评标邀请
                        extractResult.set("bidevaluationinvite",sureResult);
                        //回复状态
                        extractResult.set("invitereceipt",sureResult);
                        //回避原因
                        extractResult.set("avoidreason", avoidreason);
                        // The whole extraction bill is saved for each matching row, so a bill with
                        // two rows for the same expert is saved twice.
                        SaveServiceHelper.save(new DynamicObject[]{expertExtract});
                    }
                }
            }
        }
    }
}
