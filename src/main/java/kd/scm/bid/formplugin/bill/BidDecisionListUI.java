/*
 * Runs the list page for bid decision bills: it checks toolbar operations before they run and
 * opens follow-up forms after some of them. beforeDoOperation branches on the operation key.
 * Unaudit is blocked while a released award announcement, win notice or thanks letter exists, and
 * otherwise queues those records for deletion. The three announcement operations need one row and
 * a permission, and afterDoOperation then opens the announcement forms. Submit is checked once and
 * then re-run through confirmCallBack with the afterconfirm option set. Issuing a notice or letter
 * opens the bill for a single section, or a section picker whose closedCallBack result reaches
 * openSonPage.
 */
package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.basedata.IBidThanksLetterService;
import kd.scm.bid.business.basedata.IBidWinNoticeService;
import kd.scm.bid.business.basedata.serviceImpl.BidThanksLetterServiceImpl;
import kd.scm.bid.business.basedata.serviceImpl.BidWinNoticeServiceImpl;
import kd.scm.bid.business.bill.IBidAnnocumentService;
import kd.scm.bid.business.bill.IBidDecisionService;
import kd.scm.bid.business.bill.serviceImpl.BidAnnocumentServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidDecisionServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.formplugin.bill.helper.OrgUnitHelper;
import kd.scm.bid.formplugin.bill.helper.SystemParamHelper;
import kd.scm.bid.formplugin.bill.helper.BidModeHelper;
import kd.scm.bid.formplugin.bill.helper.PermissionHepler;
import kd.scm.bid.formplugin.bill.util.NumberUtil;

/**
 * 定标单列表插件
 */

public class BidDecisionListUI extends AbstractListPlugin {
    /**
     * Decision service, created once per plugin instance. It resolves a decision's project id,
     * loads a single decision for the edit check, and tells whether the bid document preparation
     * behind a decision has finished.
     */
    private IBidDecisionService service = new BidDecisionServiceImpl();
    /**
     * Win-notice service. Unaudit uses it to find a project's win notice and, once every selected
     * row passes, to delete that notice by project id.
     */
    private IBidWinNoticeService winNoticeService = new BidWinNoticeServiceImpl();
    /**
     * Thanks-letter service. It is used in the same way as the win-notice service: a lookup by
     * project id during the unaudit check, and a delete by project id once all rows pass.
     */
    private IBidThanksLetterService thanksLetterService = new BidThanksLetterServiceImpl();
    private static final String KEY_CURRENTSTEP="bidproject.currentstep";// 项目进度
    /**
     * Announcement service, shared by unaudit, publish, view, revoke and the section-picker
     * callback. It maps a decision id to the project key used by announcements and returns section
     * lists and announcement status. It also deletes announcements or sets their status back.
     */
    private IBidAnnocumentService annocumentService = new BidAnnocumentServiceImpl();
    /**
     * 提交二次确认
     */
    private static final String OPPARAM_AFTERCONFIRM = "afterconfirm";

    /**
     * Handles clicks on two hyperlink columns. The project-progress column replaces the default
     * action with a modal view of the project process form. The project-name column keeps the
     * default action unless the decision no longer exists.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
       // The default hyperlink action is cancelled first, because this branch shows its own form
       // whether or not the record still exists.
       if (StringUtils.equals("bidproject_currentstep",(args.getHyperLinkClickEvent()).getFieldName())) {
            args.setCancel(true);
            ListSelectedRow sr = ((IListView) getView()).getCurrentSelectedRowInfo();
            Object id = sr.getPrimaryKeyValue();
            QFilter myFilter = new QFilter("id", QCP.equals, id);
            // The list row may be stale. Querying the id again finds decisions deleted since the
            // list loaded, because queryOne then returns null and the user is told to refresh.
            DynamicObject exitDecision = QueryServiceHelper.queryOne("bid_decision", "id", new QFilter[]{myFilter});
            if (null == exitDecision) {
                getView().showTipNotification(ResManager.loadKDString("数据已经过期，请刷新页面重新操作。","BidDecisionListUI_1", "scm-bid-formplugin", new Object[0]));
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(getOpenFormId("projectprocess"));
            // The process form receives the project id, not the decision id. The decision service
            // resolves it from the selected decision key.
            showParameter.setCustomParam("bidProjectId", service.getBidProjectId(id));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.VIEW);
            getView().showForm(showParameter);
        }else if (StringUtils.equals("bidproject_name",(args.getHyperLinkClickEvent()).getFieldName()) ) {
            // This branch cancels only when the decision is gone, so for an existing row the
            // framework's normal hyperlink handling still opens the bill.
            ListSelectedRow sr = ((IListView) getView()).getCurrentSelectedRowInfo();
            Object id = sr.getPrimaryKeyValue();
            QFilter myFilter = new QFilter("id", QCP.equals, id);
            DynamicObject exitDecision = QueryServiceHelper.queryOne("bid_decision", "id", new QFilter[]{myFilter});
            if (null == exitDecision) {
                args.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("数据已经过期，请刷新页面重新操作。","BidDecisionListUI_1", "scm-bid-formplugin", new Object[0]));
                return;
            }
        }
    }

    /**
     * 操作前校验，提交时弹二次确认
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Validates every list operation before it runs. Cancelling args stops the operation, and
        // each failing branch shows a tip and returns at once, so at most one message comes from
        // this method per click.
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // Records in the operation option that the call comes from the list view, under the
        // variable "form".
        formOperate.getOption().setVariableValue("form","List");
        formOperate.getEntityId();

        String ANNOUNCEMENT_ID = "bid_announcement";
        String AppId = getView().getFormShowParameter().getServiceAppId();
        if("rebm".equals(AppId)){
            ANNOUNCEMENT_ID = "rebm_announcement";
        }

        // Existence check on the current row. A missing decision cancels every operation except
        // close and refresh, which must still work so the user can reload a stale list.
        ListSelectedRow myRow = ((IListView) getView()).getCurrentSelectedRowInfo();
        if(null!=myRow){
            QFilter myFilter = new QFilter("id", QCP.equals, myRow.getPrimaryKeyValue());
            DynamicObject exitDecision = QueryServiceHelper.queryOne("bid_decision", "id", new QFilter[]{myFilter});
            if (null == exitDecision && !StringUtils.equals(formOperate.getOperateKey(), "close")&& !StringUtils.equals(formOperate.getOperateKey(), "refresh")) {

                args.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("数据已经过期，请刷新页面重新操作。","BidDecisionListUI_1", "scm-bid-formplugin", new Object[0]));
                return;
            }
        }
        // The first selected main organisation is used for the permission checks below, and -1
        // stands in when the view returns no organisation ids. For example, selected orgs [1001,
        // 1002] give 1001.
        long orgId=-1L;
        List<Long> orgIds = ((ListView)getView()).getSelectedMainOrgIds();
        if(orgIds==null||orgIds.size()==0){
            orgId=-1L;
        }else{
            orgId=orgIds.get(0);
        }
        String appId=getView().getFormShowParameter().getServiceAppId();
        //反审核前判断是否已发布中标公告、已发送中标通知书或感谢信
        if (StringUtils.equals(formOperate.getOperateKey(), "unaudit")) {
            // Unaudit works in two phases. It first checks every selected row and collects ids,
            // then deletes. Any blocking row returns before the delete loops, so a mixed selection
            // deletes nothing.
            ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();
            if (rows != null && rows.size() > 0) {
                // annoPkids holds announcement project keys whose sections are all unreleased.
                // cleanProjectIds holds project ids with neither a win notice nor a thanks letter.
                // Both are filled only while rows pass.
                List<Object> annoPkids = new ArrayList<>();
                List<Long> cleanProjectIds = new ArrayList<>();
                for (ListSelectedRow row : rows) {
                    // 获取dbId
                    Object pkvalue = row.getPrimaryKeyValue();
                    // 获取pkId
                    Object pkid = annocumentService.getProjectPKId(pkvalue);
                    //判断是否已发布中标公告，如果有，不允许反审核
                    Map<String, Object> pidAndSecColMap = annocumentService.getPidAndSecCol(pkvalue);
                    // With no project and section data from the announcement service, the
                    // announcement check is skipped for this row, and the win notice and thanks
                    // letter checks below still run.
                    if (pidAndSecColMap != null) {
                        List<Map<String, Object>> sectionList = (List<Map<String, Object>>) pidAndSecColMap.get("sectionList");
                        // Each section's announcement status is read, and any RELEASED status
                        // blocks the whole unaudit. The key is queued only when the last index is
                        // reached without a block. With three sections it is added at i = 2, and
                        // an empty section list queues nothing.
                        for (int i = 0; i < sectionList.size(); i++) {
                            String billStatus = annocumentService.getBillStatus(pkid,"decision",sectionList.get(i).get("sectionPkid"));
                            if(billStatus!=null&&billStatus.equals(BillStatusEnum.RELEASED.getVal())){
                                args.setCancel(true);
                                getView().showTipNotification(ResManager.loadKDString("该立项已发布中标公告，不允许反审核。", "BidDecisionListUI_2", "scm-bid-formplugin", new Object[0]));
                                return;
                            }else if(i == sectionList.size()-1){
                                //如果中标公告没有发布，校验全部通过后执行删除
                                annoPkids.add(pkid);
                            }
                        }
                    }
                    // The decision key is parsed as a long to find its project. The notice and
                    // letter lookups are keyed by project id, not by decision.
                    Object bidProjectId = service.getBidProjectId(Long.parseLong(pkvalue.toString()));
                    Long projectId = Long.parseLong(bidProjectId.toString());
                    DynamicObject winNotice = winNoticeService.getWinNoticeByProjectId(projectId, "id");
                    DynamicObject thanksLetter = thanksLetterService.getThanksLetterByProjectId(projectId, "id");
                    // Both documents present gives the combined message. Otherwise each one alone
                    // gives its own message. Only a project with neither is queued for cleanup.
                    if (winNotice!=null && thanksLetter!=null){
                        args.setCancel(true);
                        getView().showTipNotification(ResManager.loadKDString("已发送中标通知书和感谢信，不允许反审核。","BidDecisionListUI_3", "scm-bid-formplugin", new Object[0]));
                        return;
                    }else if(winNotice!=null){
                        args.setCancel(true);
                        getView().showTipNotification(ResManager.loadKDString("已发送中标通知书，不允许反审核。","BidDecisionListUI_4", "scm-bid-formplugin", new Object[0]));
                        return;
                    }else if(thanksLetter!=null){
                        args.setCancel(true);
                        getView().showTipNotification(ResManager.loadKDString("已发送感谢信，不允许反审核。","BidDecisionListUI_5", "scm-bid-formplugin", new Object[0]));
                        return;
                    }else{
                        //如果未发送，校验全部通过后执行删除
                        cleanProjectIds.add(projectId);
                    }
                }
                // These deletions run during beforeDoOperation, before the unaudit operation
                // itself executes. afterDoOperation deletes the announcements again, but only when
                // the unaudit succeeds.
                for (Object annoPkid : annoPkids) {
                    annocumentService.deleteAnnouncementByProId(annoPkid,"decision");
                }
                for (Long cleanProjectId : cleanProjectIds) {
                    winNoticeService.deleteWinNoticeByProjectId(cleanProjectId);
                    thanksLetterService.deleteThanksLetterByProjectId(cleanProjectId);
                }
            }

        }else if (StringUtils.equals(formOperate.getOperateKey(), "releasedescacco")){//发布中标公告
            // Publishing an award announcement needs exactly one row and the permission for this
            // action. The announcement form itself is opened later by afterDoOperation through
            // itemClickAnnouncementProMsg.
            ListSelectedRowCollection src = ((IListView) getView()).getSelectedRows();
            if(src != null && src.size()>1){
                getView().showTipNotification(ResManager.loadKDString("发布中标公告不允许多选。","BidDecisionListUI_6", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // 选择不能为空
            ListSelectedRow sr = ((IListView) getView()).getCurrentSelectedRowInfo();
            if (sr == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择对应的行。","BidDecisionListUI_7", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // 发布中标公告--QXX0117
            boolean hasPermission = PermissionHepler.checkPermission("QXX0117", orgId, appId, FormTypeConstants.getFormConstant("decision", this.getClass()));
            // A failed permission check shows an error notification rather than a tip and cancels
            // the operation.
            if(!hasPermission){
                getView().showErrorNotification(ResManager.loadKDString("没有发布中标公告的权限。","BidDecisionListUI_8", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }else if (StringUtils.equals(formOperate.getOperateKey(), "checkdescacco")){//查看中标公告
            // Viewing announcements follows the same single-row and permission rules as
            // publishing, with its own permission code. afterDoOperation then calls
            // itemClickCheckAnnouncement.
            ListSelectedRowCollection src = ((IListView) getView()).getSelectedRows();
            if(src != null && src.size()>1){
                getView().showTipNotification(ResManager.loadKDString("查看中标公告不允许多选。","BidDecisionListUI_9", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // 选择不能为空
            ListSelectedRow sr = ((IListView) getView()).getCurrentSelectedRowInfo();
            if (sr == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择对应的行。","BidDecisionListUI_7", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // 查看中标公告--QXX0118
            boolean hasPermission = PermissionHepler.checkPermission("QXX0118", orgId, appId,FormTypeConstants.getFormConstant("decision", this.getClass()));
            // Without the view permission the operation is cancelled, so afterDoOperation never
            // opens the announcement list.
            if(!hasPermission){
                getView().showErrorNotification(ResManager.loadKDString("没有查看中标公告的权限。","BidDecisionListUI_10", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }else if (StringUtils.equals(formOperate.getOperateKey(), "revokedescacco")){//撤销中标公告
            // Revoking follows the same single-row and permission pattern, with its own permission
            // code. The status change happens later in itemClickRevokeAnnouncement or in
            // closedCallBack.
            ListSelectedRowCollection src = ((IListView) getView()).getSelectedRows();
            if(src != null && src.size()>1){
                getView().showTipNotification(ResManager.loadKDString("撤销中标公告不允许多选。","BidDecisionListUI_11", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // 选择不能为空
            ListSelectedRow sr = ((IListView) getView()).getCurrentSelectedRowInfo();
            if (sr == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择对应的行。","BidDecisionListUI_7", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // 撤销中标公告--QXX0119
            boolean hasPermission = PermissionHepler.checkPermission("QXX0119", orgId, appId,FormTypeConstants.getFormConstant("decision", this.getClass()));
            // Without the revoke permission the operation stops here, and no announcement status
            // is changed.
            if(!hasPermission){
                getView().showErrorNotification(ResManager.loadKDString("没有撤销中标公告的权限。","BidDecisionListUI_12", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }else if (StringUtils.equals(formOperate.getOperateKey(), "submit")) {
            // Submit runs in two passes. On the first pass the afterconfirm variable is absent, so
            // the checks run and may cancel the operation and ask for confirmation.
            // confirmCallBack then re-invokes submit with the variable set, and this block is
            // skipped.
            RefObject<String> afterConfirm = new RefObject<>();
            if (!formOperate.getOption().tryGetVariableValue(OPPARAM_AFTERCONFIRM, afterConfirm)) {
                ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();
                // The primary keys of all selected rows are copied into an array so the decisions
                // can be loaded in one batch by the decision entity type.
                Object[] pkArray = new Object[rows.size()];
                for (int i = 0; i < rows.size(); i++) {
                    pkArray[i] = rows.get(i).getPrimaryKeyValue();
                }
                boolean flag=false;
                DynamicObject[] coll = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType(FormTypeConstants.getFormConstant("decision", this.getClass())));

                // The !flag guard ends both the decision loop and the section loop once a problem
                // supplier is found. The break below ends the supplier loop. Decisions after the
                // first flagged one are not examined.
                for (int i = 0; i < coll.length && !flag; i++) {
                    DynamicObject dataEntity = coll[i];
                    Object bidDecisionId = dataEntity.get("id");
                    // Each decision is loaded again on its own to read the project's isratebidding
                    // flag and doctype, which decide which fields count as the supplier's quote.
                    DynamicObject bidDecision = BusinessDataServiceHelper.loadSingle(bidDecisionId, FormTypeConstants.getFormConstant("decision", this.getClass()));
                    DynamicObject bidProject = bidDecision.getDynamicObject("bidproject");
                    boolean isratebidding = (boolean) bidProject.get("isratebidding");
                    String docType = bidProject.getString("doctype");
                    DynamicObjectCollection sections = dataEntity.getDynamicObjectCollection("bidsection");
                    // Decisions without sections skip the supplier scan, so flag stays false and
                    // only the purchase amount tips below apply.
                    if (sections!=null&&!sections.isEmpty()){
                        for (int j = 0; j < sections.size()&&!flag; j++) {
                            DynamicObject section = sections.get(j);
                            DynamicObjectCollection supEntries = section.getDynamicObjectCollection("supplierentry");
                            for (DynamicObject supplier : supEntries) {
                                //技术标/商务标附件未上传时弹窗提示，不阻断提交
                                DynamicObjectCollection techFile = supplier.getDynamicObjectCollection("techfile_new");
                                DynamicObjectCollection commFile = supplier.getDynamicObjectCollection("commfile_new");

                                //费率（报价）为空或等于0时弹窗提示，不阻断提交
                                if (isratebidding){
                                    BigDecimal finalRate = supplier.getBigDecimal("finalrate");
                                    BigDecimal rate = supplier.getBigDecimal("rate");
                                    // In rate bidding a supplier is flagged when the final rate or
                                    // the rate is null or zero, or when it has no commercial file.
                                    // A missing technical file also flags it, but only when
                                    // doctype equals the MULTI open type. For example, rate 0.5,
                                    // final rate 0 and one commercial file gives flag = true.
                                    if(finalRate == null || rate == null || commFile.size()==0 || finalRate.compareTo(BigDecimal.ZERO) == 0||rate.compareTo(BigDecimal.ZERO) == 0 ||(techFile.size()==0 && BidOpenTypeEnum.MULTI.getValue().equals(docType))){
                                        flag=true;
                                        break;
                                    }
                                }else {
                                    // Outside rate bidding the tender and final amounts excluding
                                    // VAT take the place of the rates, with the same null, zero
                                    // and attachment rules.
                                    BigDecimal tenderexceptvat = supplier.getBigDecimal("tenderexceptvat");
                                    BigDecimal finalexceptvat = supplier.getBigDecimal("finalexceptvat");
                                    if(tenderexceptvat == null || finalexceptvat == null || commFile.size()==0 || tenderexceptvat.compareTo(BigDecimal.ZERO) == 0 || finalexceptvat.compareTo(BigDecimal.ZERO) == 0 || (techFile.size()==0 && BidOpenTypeEnum.MULTI.getValue().equals(docType))){
                                        flag=true;
                                        break;
                                    }
                                }

                            }
                        }
                    }

                    // A flagged decision cancels the submit and numbers the purchase amount tips.
                    // The rate or quote warning is appended as the next number. Two tips give
                    // "1、…", "2、…" and then "3、" plus the warning. With no tips the warning
                    // appears unnumbered.
                    if (flag){
                        args.setCancel(true);
                        Set<String> confirmTips = checkPurEntryData(formOperate.getOperateKey(), dataEntity);
                        StringBuilder s = new StringBuilder();
                        int j = 0;
                        if (confirmTips != null && confirmTips.size() > 0) {
                            for (String confirmTip : confirmTips) {
                                String value = ++j + "、" + confirmTip + "\r\n";
                                s.append(value);
                            }
                        }
                        // The callback id "submit" is what confirmCallBack matches before it
                        // re-invokes the operation.
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("submit", this);
                        if (isratebidding){
                            if (!s.toString().isEmpty()){
                                String value = ++j  + "、";
                                s.append(value);
                            }
                            s.append(ResManager.loadKDString("存在未上传标书或“费率”为0的分录，请确认是否提交？", "BidDecisionEditUI_25", "scm-bid-formplugin", new Object[0]));
                            getView().showConfirm(s.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                        }else {
                            if (!s.toString().isEmpty()){
                                String value = ++j  + "、";
                                s.append(value);
                            }
                            s.append(ResManager.loadKDString("存在未上传标书或“报价”为0的分录，请确认是否提交？", "BidDecisionEditUI_26", "scm-bid-formplugin", new Object[0]));
                            getView().showConfirm(s.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                        }
                    }else {
                        // When no supplier is flagged, the submit is cancelled only if
                        // checkPurEntryData returns tips. A single tip is followed directly by the
                        // question, and several tips are numbered first. With null or no tips the
                        // submit proceeds without a dialog.
                        Set<String> confirmTips = checkPurEntryData(formOperate.getOperateKey(), dataEntity);
                        StringBuilder s = new StringBuilder();
                        if (confirmTips != null && confirmTips.size() > 0) {
                            args.setCancel(true);
                            if (confirmTips.size() == 1) {
                                String[] tips = confirmTips.toArray(new String[0]);
                                s.append(tips[0]);
                                s.append(ResManager.loadKDString("是否提交?", "BidDecisionEditUI_37", "scm-bid-formplugin", new Object[0]));
                                s.append("\r\n");
                            } else {
                                int j = 0;
                                for (String confirmTip : confirmTips) {
                                    String value = ++j + "、" + confirmTip + "\r\n";
                                    s.append(value);
                                }
                                s.append(ResManager.loadKDString("是否提交?", "BidDecisionEditUI_37", "scm-bid-formplugin", new Object[0]));
                            }
                            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("submit", this);
                            getView().showConfirm(s.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                        }
                    }
                }

                // The current operation's option is marked as confirmed before the method returns.
                // Whether the submit goes ahead depends on whether args was cancelled above.
                formOperate.getOption().setVariableValue(OPPARAM_AFTERCONFIRM, "true");
                return;
            }
        }else if(StringUtils.equals(formOperate.getOperateKey(),"issuewinnotice")){
            // The entity id is the list's app prefix joined to the bill suffix. A list form
            // "bid_decision" gives "bid_winnotice" here and "bid_thanksletter" for the
            // thanks-letter branch.
            issueWinNoticeAndThanksLetter(args, getAppId() + "_" + "winnotice");
        }else if(StringUtils.equals(formOperate.getOperateKey(),"viewwinnotice")){
            viewWinNoticeAndThanksLetter(args, getAppId() + "_" + "winnotice");
        }else if(StringUtils.equals(formOperate.getOperateKey(),"issuethanksletter")){
            issueWinNoticeAndThanksLetter(args, getAppId() + "_" + "thanksletter");
        }else if(StringUtils.equals(formOperate.getOperateKey(),"viewthanksletter")){
            viewWinNoticeAndThanksLetter(args, getAppId() + "_" + "thanksletter");
        } else if ("push".equals(formOperate.getOperateKey())) {
            // Push only gets a selection-count check. The push itself is left to the framework
            // operation.
            pushScmcContract(args);
        }

    }

    /**
     * 推送前校验：不允许同时操作多条数据
     */
    protected void pushScmcContract(BeforeDoOperationEventArgs args) {
        // This count comes from the event arguments, not from the view. More than one row cancels,
        // and zero or one row lets the push continue.
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        if (listSelectedData.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("不允许同时操作多条数据。", "BidDecisionListUI_38", "scm-bid-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

    }


    /**
     * Returns the text before the first underscore of the list's bill form id, e.g.
     * "rebm_decision" gives "rebm". An id without an underscore is returned whole.
     */
    protected String getAppId() {
        return ((IListView)getView()).getBillFormId().split("_")[0];
    }


    /**
     * 校验中标金额是否大于采购控制金额、标底最终金额，
     * 返回提示信息集合；无底价控制数据时返回null
     *
     * @param dataEntity
     * @return
     */
    protected Set<String> checkPurEntryData(String operateKey, DynamicObject dataEntity) {
        // For each section, the tax-included amounts of recommended suppliers' purchase rows are
        // summed by the key section name + content + project id + material id. Each sum is
        // compared with that key's control and final audited amounts from getAllBotAmountMap. Each
        // exceeded threshold adds one message. The HashSet merges identical messages and keeps no
        // order.
        Set<String> list = new HashSet<>(16);
        DynamicObjectCollection bidsection = dataEntity.getDynamicObjectCollection("bidsection");

        // Maps recommended supplier id to finalprice. It is filled per section and cleared at the
        // end of each section pass, so prices never leak from one section into another.
        Map<Object,BigDecimal> amountMap = new HashMap<>();
        for (DynamicObject section : bidsection) {
            // 获取定标分录中标的供应商集合
            Set<Long> recommendSup = new HashSet<>(16);
            // 获取标段名称
            String sectionName = section.getString("sectionname");
            // The bottom-price maps are rebuilt from the same entity on every section pass. The
            // lookup prefixes the section name with "control" or "final", the same keys
            // getAllBotAmountMap writes.
            Map<String, Map<String, BigDecimal>> allBotAmountMap = getAllBotAmountMap(dataEntity);
            Map<String, BigDecimal> controlAmountList = allBotAmountMap.get("control" + sectionName);
            Map<String, BigDecimal> finalAmountList = allBotAmountMap.get("final" + sectionName);
            // When the section has neither a control map nor a final map, the method returns null
            // at once, and tips already gathered for earlier sections are not returned. Callers
            // treat null the same as an empty result.
            if (controlAmountList == null && finalAmountList == null) {
                return null;
            }

            // 金额
            BigDecimal finalAmount = BigDecimal.ZERO;
            // 行号
            String rowIndex = "";
            DynamicObjectCollection supplierentry = section.getDynamicObjectCollection("supplierentry");
            // Only entries with isrecommended set count. Their supplier ids select which purchase
            // detail rows are summed below.
            for (int i = 0; i < supplierentry.size(); i++) {
                DynamicObject entry = supplierentry.get(i);
                boolean isrecommended = entry.getBoolean("isrecommended");
                if (isrecommended) {
                    Long supplierId = entry.getDynamicObject("supplier").getLong("id");
                    recommendSup.add(supplierId);
                    amountMap.put(supplierId, entry.getBigDecimal("finalprice"));
                }
            }
            // 取得当前标段的中标人采购信息分录
            Map<String, BigDecimal> lincluTaxAmountMap = new HashMap<String, BigDecimal>(16);
            Map<String, String> lincluNameMap = new HashMap<String, String>(16);
            DynamicObjectCollection supfinaldetail = section.getDynamicObjectCollection("supfinaldetail");
            for (DynamicObject supdetialRow : supfinaldetail) {
                String name = null;
                // 汇总相同采购内容、相同项目、相同物料的含税价
                long lpursupplier = (long) supdetialRow.getDynamicObject("lpursupplier").getPkValue();
                StringBuilder sb = new StringBuilder();
                if (recommendSup.contains(lpursupplier)) {
                    // 本行含税价
                    BigDecimal finalprice = amountMap.getOrDefault(lpursupplier, BigDecimal.ZERO);
                    // 存在各标段的总金额
                    finalAmount = NumberUtil.add(finalAmount, finalprice);
                    // 采购内容
                    String lpurentrycontent = supdetialRow.getString("lpurentrycontent");
                    // 项目
                    DynamicObject purProject = supdetialRow.getDynamicObject("lpurentryproject");
                    long purProjectId = 0L;
                    if (purProject != null) {
                        purProjectId = (long) purProject.getPkValue();
                    }
                    // 物料
                    Object matrrialId = "";
                    DynamicObject lmaterialid = supdetialRow.getDynamicObject("lmaterialid");
                    if (lmaterialid != null) {
                        matrrialId = lmaterialid.getPkValue();
                        // The label shown in a message is the section name plus the material's
                        // name when a material is set, otherwise the section name plus the
                        // purchase content.
                        DynamicObject queryOne = QueryServiceHelper.queryOne("bd_material", "name", new QFilter[] {new QFilter("id", QCP.equals, matrrialId)});
                        name = sectionName + queryOne.getString("name");
                    } else {
                        name = sectionName + lpurentrycontent;
                    }
                    // The aggregation key uses 0 when no project is set and an empty string when
                    // no material is set, the same defaults getAllBotAmountMap uses. Section "S1",
                    // content "Pipes", no project and no material give "S1Pipes0".
                    sb.append(sectionName);
                    sb.append(lpurentrycontent);
                    sb.append(purProjectId);
                    sb.append(matrrialId);
                    // 根据分录特征存放名称，将其名称存放
                    lincluNameMap.put(sb.toString(), name);
                    // 根据分录特征存放汇总
                    BigDecimal linclutaxamount = lincluTaxAmountMap.get(sb.toString());
                    // Rows with the same key are summed, so two rows of 40 and 70 under "S1Pipes0"
                    // compare 110 against the thresholds.
                    if (linclutaxamount == null) {
                        lincluTaxAmountMap.put(sb.toString(), supdetialRow.getBigDecimal("linclutaxamount"));
                    } else {
                        linclutaxamount = NumberUtil.add(linclutaxamount, supdetialRow.getBigDecimal("linclutaxamount"));
                        lincluTaxAmountMap.put(sb.toString(), linclutaxamount);
                    }
                }
            }
            // 收集分录信息，和底价分录信息进行比较，如果超过，添加进list
            for (Map.Entry<String, BigDecimal> m : lincluTaxAmountMap.entrySet()) {
                // 特征：标段名称+采购内容+项目+物料
                String key = m.getKey();
                // 金额
                BigDecimal amount = m.getValue();
                // A missing threshold counts as zero, and a zero threshold never triggers a
                // message, because each test first needs the threshold to be greater than zero.
                BigDecimal controlAmount = BigDecimal.ZERO;
                BigDecimal finalAuAmount = BigDecimal.ZERO;
                if (controlAmountList != null) {
                    controlAmount = (controlAmountList.get(key) == null ? BigDecimal.ZERO : controlAmountList.get(key));
                }
                if (finalAmountList != null) {
                    finalAuAmount = (finalAmountList.get(key) == null ? BigDecimal.ZERO : finalAmountList.get(key));
                }
                String name = lincluNameMap.get(key);
                // Control 100 and final 120 against amount 130 give the combined message. Amount
                // 110 exceeds only the control amount and gives the control message. Amount 90
                // gives no message.
                if (controlAmount.compareTo(BigDecimal.ZERO) > 0 && controlAmount.compareTo(amount) < 0
                    && finalAuAmount.compareTo(BigDecimal.ZERO) > 0 && finalAuAmount.compareTo(amount) < 0) {
                    list.add(String.format(ResManager.loadKDString("“%1$s”:定标金额大于采购控制金额、标底最终金额;", "BidDecisionEditUI_33", "scm-bid-formplugin", new Object[0]), name));
                } else if (controlAmount.compareTo(BigDecimal.ZERO) > 0 && controlAmount.compareTo(amount) < 0) {
                    list.add(String.format(ResManager.loadKDString("“%1$s”:定标金额大于采购控制金额;", "BidDecisionEditUI_34", "scm-bid-formplugin", new Object[0]), name));
                } else if (finalAuAmount.compareTo(BigDecimal.ZERO) > 0 && finalAuAmount.compareTo(amount) < 0) {
                    list.add(String.format(ResManager.loadKDString("“%1$s”:定标金额大于标底最终金额;", "BidDecisionEditUI_35", "scm-bid-formplugin", new Object[0]), name));
                }
            }
            // Clearing here keeps the next section's recommended prices separate from this one's.
            amountMap.clear();
        }
        return list;
    }

    /**
     * 取得所有标段分录或采购分录的控制数据
     * 
     * @param dataEntity 数据
     * 
     * @return map
     */
    protected Map<String, Map<String, BigDecimal>> getAllBotAmountMap(DynamicObject dataEntity) {
        // <标段名称，<特征值,控制金额>>
        Map<String, Map<String, BigDecimal>> map = new HashMap<>(16);
        // 标段分录
        DynamicObjectCollection bottomsection = dataEntity.getDynamicObjectCollection("bottomsection");
        // Builds a map with two kinds of keys: "control" + section name and "final" + section
        // name. Each holds a map from the aggregation key to an amount. Only amounts above zero
        // are stored, and a repeated key overwrites the earlier amount instead of adding to it.
        if (bottomsection.size() > 0) {
            for (DynamicObject section : bottomsection) {
                // 获取标段名称
                String sectionName = section.getString("botsectionname");
                DynamicObjectCollection bottomentry = section.getDynamicObjectCollection("bottomentry");
                for (DynamicObject entry : bottomentry) {
                    BigDecimal botcontrolamount = entry.getBigDecimal("botcontrolamount");
                    BigDecimal finalauditamount = entry.getBigDecimal("finalauditamount");
                    // 采购内容
                    String botpurentrycontent = entry.getString("botpurentrycontent");
                    // 项目
                    long purProject = 0L;
                    DynamicObject botpurentryproject = entry.getDynamicObject("botpurentryproject");
                    if (botpurentryproject != null) {
                        purProject = (long) botpurentryproject.getPkValue();
                    }
                    // 物料
                    DynamicObject material = entry.getDynamicObject("botmaterialid");
                    Object botmaterialid = "";
                    if (material != null) {
                        botmaterialid = material.getPkValue();
                    }
                    // This key must be built exactly like the one in checkPurEntryData, or the
                    // amounts never match and no message is produced. Project defaults to 0 and
                    // material to "".
                    String key = sectionName + botpurentrycontent + purProject + botmaterialid;
                    if (botcontrolamount.compareTo(BigDecimal.ZERO) > 0) {
                        // 存入采购控制金额 「底价分录」
                        if (map.get("control" + sectionName) == null) {
                            Map<String, BigDecimal> inMap = new HashMap<>(16);
                            inMap.put(key, botcontrolamount);
                            map.put("control" + sectionName, inMap);
                        } else {
                            Map<String, BigDecimal> inMap = map.get("control" + sectionName);
                            inMap.put(key, botcontrolamount);
                            map.put("control" + sectionName, inMap);
                        }
                    }
                    if (finalauditamount.compareTo(BigDecimal.ZERO) > 0) {
                        // 存入最终审定金额
                        if (map.get("final" + sectionName) == null) {
                            Map<String, BigDecimal> inMap = new HashMap<>(16);
                            inMap.put(key, finalauditamount);
                            map.put("final" + sectionName, inMap);

                        } else {
                            Map<String, BigDecimal> inMap = map.get("final" + sectionName);
                            inMap.put(key, finalauditamount);
                            map.put("final" + sectionName, inMap);
                        }
                    }
                }
            }
        }
        return map;
    }

    /**
     * Checks whether a win notice or thanks letter can be issued and opens the right form. A
     * decision with one section opens the bill directly. A decision with several sections opens a
     * section picker, and openSonPage continues after it closes.
     */
    protected void issueWinNoticeAndThanksLetter(BeforeDoOperationEventArgs args, String entityTypeId) {

        // The part after the first underscore of the entity id decides the document kind.
        // "winnotice" means win notice, and any other suffix is handled as a thanks letter.
        boolean noticeOrThanksLetter = "winnotice".equals(entityTypeId.split("_")[1]);
        String tips = noticeOrThanksLetter ?
                ResManager.loadKDString("中标通知书", "BidDecisionListUI_18", "scm-bid-formplugin", new Object[0]) :
                ResManager.loadKDString("感谢信", "BidDecisionListUI_19", "scm-bid-formplugin", new Object[0]);
        // More than one row cancels the operation. No row returns without cancelling, so the
        // operation continues without opening any form.
        ListSelectedRowCollection selectedRows = getSelectedRows();
        if (selectedRows.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("不允许操作多条数据。", "BidDecisionListUI_15", "scm-bid-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        if (selectedRows.size() == 0) {
            return;
        }
        // The list key is cast to a primitive long before the full decision is loaded. Only a
        // missing decision produces the refresh message below.
        long primaryKeyValue = (long) selectedRows.get(0).getPrimaryKeyValue();
        // 查询定标数据
        DynamicObject decision = BusinessDataServiceHelper.loadSingle(primaryKeyValue, EntityMetadataCache.getDataEntityType(FormTypeConstants.getFormConstant("decision", this.getClass())));
        if (decision == null) {
            getView().showTipNotification(ResManager.loadKDString("您操作的数据可能已被删除，请刷新后重试。", "BidDecisionListUI_16", "scm-bid-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        String billStatus = decision.getString("billstatus");
        // Only decisions whose billstatus is "C", "S" or "R" may issue. Any other status shows the
        // audited-only tip, naming the document kind.
        if (!"C".equals(billStatus) && !"S".equals(billStatus) && !"R".equals(billStatus)) {
            getView().showTipNotification(String.format(ResManager.loadKDString("仅支持对已审核的数据发布%s。", "BidDecisionListUI_17", "scm-bid-formplugin", new Object[0]), tips));
            args.setCancel(true);
            return;
        }
        // 查询定标中项目信息
        DynamicObject bidProject = decision.getDynamicObject("bidproject");
        // 标段
        DynamicObjectCollection section = decision.getDynamicObjectCollection("bidsection");
        // With one section, a section already marked as sent refuses at once. For thanks letters
        // the supplier list is then checked, because letters go to suppliers that were not
        // recommended.
        if (section.size() == 1) {
            // 单标段不显示“选择标段”页面
            boolean flag = noticeOrThanksLetter ? section.get(0).getBoolean("issendwinnotice") : section.get(0).getBoolean("issendthanksletter");
            if (flag) {
                String bidDecisionListUI_20 = String.format(ResManager.loadKDString("该招标项不存在未发布%1$s的供应商，不允许发布。", "BidDecisionListUI_48", "scm-bid-formplugin", new Object[0]), tips);
                getView().showTipNotification(bidDecisionListUI_20);
                args.setCancel(true);
                return;
            } else {
                if (!noticeOrThanksLetter) {
                    DynamicObjectCollection supplierentry = section.get(0).getDynamicObjectCollection("supplierentry");
                    // A section with exactly one supplier entry is refused for thanks letters,
                    // whatever its recommended flag.
                    if (supplierentry.size() == 1) {
                        String bidDecisionListUI_20 = String
                                .format(ResManager.loadKDString("该招标项不存在未发布%1$s的供应商，不允许发布。",
                                		"BidDecisionListUI_48",
                                		"scm-bid-formplugin", new Object[0]),
                                		tips);
                        getView().showTipNotification(bidDecisionListUI_20);
                        args.setCancel(true);
                        return;
                    }
                    // hasUnSendThanksLetter stays true only if every supplier is recommended,
                    // which leaves nobody to thank. Three suppliers all recommended refuse, while
                    // one unrecommended supplier lets the letter open.
                    boolean hasUnSendThanksLetter = true;
                    for (DynamicObject row : supplierentry) {
                        boolean isrecommended = row.getBoolean("isrecommended");
                        if (!isrecommended) {
                            hasUnSendThanksLetter = false;
                            break;
                        }
                    }
                    if (hasUnSendThanksLetter) {
                        String bidDecisionListUI_20 = String
                                .format(ResManager.loadKDString("该招标项不存在未发布%1$s的供应商，不允许发布。",
                                		"BidDecisionListUI_48",
                                		"scm-bid-formplugin", new Object[0]),
                                		tips);
                        getView().showTipNotification(bidDecisionListUI_20);
                        args.setCancel(true);
                        return;
                    }
                }
                // The section check and, for thanks letters, the supplier check have passed, so
                // the notice or letter bill opens for the only section.
                openWinNoticeEditSingleSection(section, decision, bidProject, entityTypeId);
            }
        } else if (section.size() > 1) {
            // 多标段显示“选择标段”页面
            boolean flag = true;
            boolean isSend = true;
            for (DynamicObject row : section) {
                isSend = noticeOrThanksLetter ? row.getBoolean("issendwinnotice") : row.getBoolean("issendthanksletter");
                if (!isSend) {
                    flag = false;
                    break;
                }
            }
            if (flag) {
                String bidDecisionListUI_20 = String.format(ResManager.loadKDString("该招标项不存在未发布%1$s的供应商，不允许发布。",
                		"BidDecisionListUI_48",
                		"scm-bid-formplugin", new Object[0]),
                		tips);
                getView().showTipNotification(bidDecisionListUI_20);
                args.setCancel(true);
                return;
            }
            // The picker's close callback carries the "selectsection" form constant as its action
            // id, which closedCallBack matches to call openSonPage.
            openSelectSectionEdit(decision, section, noticeOrThanksLetter);
            return;
        }
    }

    /**
     * Opens the section picker as a modal in edit status. It passes the decision's section
     * collection, the decision id, and "notice" or "letter" as the document kind. openSonPage
     * reads the kind and the chosen section id from the returned map.
     */
    protected void openSelectSectionEdit(DynamicObject decision, DynamicObjectCollection section,
                                       boolean noticeOrThanksLetter) {
        FormShowParameter showParameter = new FormShowParameter();
		showParameter
				.setFormId(FormTypeConstants.getFormConstant("selectsectionlist", this.getClass()));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setCustomParam("sectionCollection", section);
        showParameter.setCustomParam("bidDecisionId", decision.getLong("id"));
        showParameter.setCustomParam("noticeOrLetter", noticeOrThanksLetter ? "notice" : "letter");
		CloseCallBack closeCallBack = new CloseCallBack(this,
				FormTypeConstants.getFormConstant("selectsection", this.getClass()));
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);
    }

    /**
     * Opens the notice or letter bill in a new main tab in edit status for the decision's first
     * and only section. It passes the section id, the decision id and the section name as custom
     * parameters.
     */
    protected void openWinNoticeEditSingleSection(DynamicObjectCollection sectionColl,
                                                DynamicObject decision,
                                                DynamicObject bidProject,
                                                String entityTypeId) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(entityTypeId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // single section
        DynamicObject sectionDynamicObject = sectionColl.get(0);
        showParameter.setCustomParam("sectionId", sectionDynamicObject.get("id"));
        showParameter.setCustomParam("bidDecisionId", decision.getLong("id"));
        showParameter.setCustomParam("sectionName", sectionDynamicObject.getString("sectionname"));

        Object id = null;
        if (bidProject != null) {
            // An existing notice or letter is looked up by project id only. If one exists it is
            // opened for editing instead of a new bill being created.
            QFilter qFilter = new QFilter("bidproject.id", "=", bidProject.getLong("id"));
            DynamicObject winnoticeOrThanksLetter = QueryServiceHelper.queryOne(entityTypeId, "id", new QFilter[]{qFilter});
            if (winnoticeOrThanksLetter != null) {
                id = winnoticeOrThanksLetter.get("id");
            }
        }
        // A null pk is passed when the project has no bill yet or the decision has no project.
        showParameter.setPkId(id);
        showParameter.setHasRight(true);
        showParameter.setStatus(OperationStatus.EDIT);
        getView().showForm(showParameter);
    }

    /**
     * Opens the notice or letter list for one selected decision. As in issuing, several rows
     * cancel and no row lets the operation continue without opening anything.
     */
    protected void viewWinNoticeAndThanksLetter(BeforeDoOperationEventArgs args, String entityTypeId) {
        ListSelectedRowCollection selectedRows = getSelectedRows();
        if (selectedRows.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("不允许操作多条数据。", "BidDecisionListUI_15", "scm-bid-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        if (selectedRows.size() == 0) {
            return;
        }
        long primaryKeyValue = (long) selectedRows.get(0).getPrimaryKeyValue();
        // 查询定标数据
        DynamicObject decision = QueryServiceHelper.queryOne(FormTypeConstants.getFormConstant("decision", this.getClass()), "billstatus,bidproject",
                new QFilter[]{new QFilter("id", QCP.equals, primaryKeyValue),new QFilter("billstatus", QCP.not_equals, "XX")});
        if (decision == null) {
            getView().showTipNotification(ResManager.loadKDString("您操作的数据可能已被删除，请刷新后重试。", "BidDecisionListUI_16", "scm-bid-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId(entityTypeId);
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // In a queryOne result the bidproject field comes back as the project's id, so it is read
        // with getLong. It is passed with the decision id as custom parameters of the list.
        listShowParameter.setCustomParam("bidproject", decision.getLong("bidproject"));
        listShowParameter.setCustomParam("decisionId", primaryKeyValue);

        getView().showForm(listShowParameter);
    }

    /**
     * 提交二次确认
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // When the submit dialog is confirmed, submit is invoked again with afterconfirm already
        // set. beforeDoOperation then skips its checks and the submit runs. Any other answer
        // leaves the first, cancelled submit as final.
        super.confirmCallBack(messageBoxClosedEvent);
        if ("submit".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
                getView().invokeOperation("submit", operateOption);
            }

        }
    }

    /**
     * 执行操作后
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Follow-up actions after an operation has run. Unaudit depends on its success. The three
        // announcement operations get here only if beforeDoOperation let them through.
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (StringUtils.equals(operateKey, "unaudit")) { // 反审核
            // After a successful unaudit, each selected decision's announcements are deleted
            // through its announcement project key, whether or not beforeDoOperation had already
            // queued them.
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();
                if (rows != null && rows.size() > 0) {
                    for (ListSelectedRow row : rows) {
                        // 获取dbId
                        Object pkvalue = row.getPrimaryKeyValue();
                        // 获取pkId
                        Object pkid = annocumentService.getProjectPKId(pkvalue);
                        annocumentService.deleteAnnouncementByProId(pkid, "decision");
                    }
                }
            }
        } else if (StringUtils.equals(operateKey, "releasedescacco")) { // 发布中标公告 传递需要发送过去的内容
            // Publishing, viewing and revoking each act on the current row, which
            // beforeDoOperation has already checked for existence, single selection and
            // permission.
            ListSelectedRow sr = ((IListView) getView()).getCurrentSelectedRowInfo();
            itemClickAnnouncementProMsg(sr);
        } else if (StringUtils.equals(operateKey, "checkdescacco")) { // 查看中标公告 传递需要发送过去的内容
            ListSelectedRow sr = ((IListView) getView()).getCurrentSelectedRowInfo();
            itemClickCheckAnnouncement(sr);
        }else if (StringUtils.equals(operateKey, "revokedescacco")) { // 撤销中标公告
            ListSelectedRow sr = ((IListView) getView()).getCurrentSelectedRowInfo();
            itemClickRevokeAnnouncement(sr);
        }
    }

    /**
     * 发布中标公告 传递所需要的内容到中标公告单据
     */
    private void itemClickAnnouncementProMsg(ListSelectedRow sr) {
        // 获取dbId
        Object id = sr.getPrimaryKeyValue();
        // 获取pkId
        Object pkid = annocumentService.getProjectPKId(id);
        // 查看当前pkid的项目
        DynamicObject project = BusinessDataServiceHelper.loadSingle(pkid, FormTypeConstants.getFormConstant("project", this.getClass()));
        // 主业务组织id
        long mainOrgId = sr.getMainOrgId();
        // 仅公开招标允许发布中标公告
        if (BidModeHelper.isPublicBidding(project)) {
            // Publishing needs public bidding and a row status of audited, signed or partly
            // signed. Any other status shows a tip and opens nothing.
            if (!BillStatusEnum.AUDITED.getVal().equals(sr.getBillStatus())
                    && !BillStatusEnum.SIGNED.getVal().equals(sr.getBillStatus())
                    && !BillStatusEnum.PARTSIGNED.getVal().equals(sr.getBillStatus())) {
                getView().showTipNotification(ResManager.loadKDString("您选择的记录非已审批状态，不允许发布中标公告。", "BidDecisionListUI_23", "scm-bid-formplugin", new Object[0]));
            } else {
                // 查看标段集合
                Map<String, Object> pidAndSecColMap = annocumentService.getPidAndSecCol(id);
                if (pidAndSecColMap != null) {
                    List<Map<String, Object>> sectionList = (List<Map<String, Object>>) pidAndSecColMap.get("sectionList");
                    // 查看标段集合是否为空
                    if (sectionList != null && sectionList.size() > 0) {
                        // 排除已存在中标公告的标段
                        DynamicObject[] announcements = BusinessDataServiceHelper.load(getOpenFormId("announcement"), "section", new QFilter[] { new QFilter("bidproject", "=", project.getPkValue().toString())});
                        Set<String> isExitSectionSet = Arrays.stream(announcements).map(item -> item.getString("section")).collect(Collectors.toSet());
                        // The section count is taken before sections with an existing announcement
                        // are removed. The choice below between a direct form and the picker uses
                        // this original count.
                        int sectionSum = sectionList.size();
                        Iterator<Map<String, Object>> iterator = sectionList.iterator();
                        while (iterator.hasNext()) {
                            Map<String, Object> section = iterator.next();
                            if (isExitSectionSet.contains(section.get("sectionPkid").toString())) {
                                iterator.remove();
                            }
                        }
                        // When every section already has an announcement, publishing is refused.
                        if (sectionList.size() == 0) {
                            getView().showTipNotification(ResManager.loadKDString("该招标项不存在未发布中标公告的标段，不允许发布。", "BidDecisionListUI_38", "scm-bid-formplugin", new Object[0]));
                            return;
                        }
                        // A decision with a single section opens a new announcement directly. With
                        // several sections the picker opens with only the remaining sections, even
                        // when just one remains. For example, 3 sections with 2 announced still
                        // open the picker.
                        if (sectionSum == 1) {
                            // 显示中标公告单据
                            BillShowParameter showParameter = new BillShowParameter();
                            showParameter.setFormId(getOpenFormId("announcement"));// 单据标识
                            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                            showParameter.setStatus(OperationStatus.ADDNEW);// 页面状态新增
                            showParameter.setCustomParam("dbid",id);// 主键DBID
                            showParameter.setCustomParam("pkid",pkid);// 主键id
                            // 主业务组织id
                            showParameter.setCustomParam("mainOrgId",mainOrgId);
                            // The parentType "decision" and the database and project keys tell the
                            // announcement form which decision it was opened from.
                            showParameter.setCustomParam("parentType","decision");
                            showParameter.setCustomParam("sectionList",sectionList);
                            showParameter.setCaption(ResManager.loadKDString("中标公告", "BidDecisionListUI_22", "scm-bid-formplugin", new Object[0]));
                            showParameter.setHasRight(true);
                            getView().showForm(showParameter);
                        } else {
                            // 显示选择标段单据
                            FormShowParameter showParameter = new FormShowParameter();
                            String formId = getOpenFormId("annosection");
                            showParameter.setFormId(formId);// 单据标识
                            showParameter.getOpenStyle().setShowType(ShowType.Modal);
                            showParameter.setStatus(OperationStatus.VIEW);// 页面状态查看
                            showParameter.setCustomParam("sectionList", sectionList); //标段集合
                            showParameter.setCustomParam("pkid", pkid);// 主键id
                            showParameter.setCustomParam("id", id);
                            showParameter.setCustomParam("dbid", id);// 主键DBID
                            showParameter.setCustomParam("mainOrgId", mainOrgId); // 主业务组织id
                            showParameter.setCustomParam("parentType", "decision"); // 父类型
                            // The operType "opendecianno" is what closedCallBack checks to open a
                            // new announcement for the chosen section.
                            showParameter.setCustomParam("operType", "opendecianno"); // 操作类型为发布
                            showParameter.setCloseCallBack(new CloseCallBack(this, formId));
                            showParameter.setHasRight(true);
                            getView().showForm(showParameter);
                        }
                    }
                }
            }
        } else {
            //非公开招标
            getView().showTipNotification(ResManager.loadKDString("您选择的记录非公开招标，不允许发布中标公告。", "BidDecisionListUI_24", "scm-bid-formplugin", new Object[0]));
        }
    }

    /**
     * 查看中标公告
     */
    private void itemClickCheckAnnouncement(ListSelectedRow sr) {
        // 获取dbId
        Object id = sr.getPrimaryKeyValue();
        // 获取pkId
        Object pkid = annocumentService.getProjectPKId(id);
        // 主业务组织id
        long mainOrgId = sr.getMainOrgId();
        // 查看当前pkid的项目
        DynamicObject project = BusinessDataServiceHelper.loadSingle(pkid, FormTypeConstants.getFormConstant("project", this.getClass()));
        // 仅公开招标允许查看中标公告
        if (project != null && BidModeHelper.isPublicBidding(project)) {
            // Viewing needs an existing project with public bidding, plus the same three allowed
            // statuses as publishing.
            if(!BillStatusEnum.AUDITED.getVal().equals(sr.getBillStatus())
                    && !BillStatusEnum.SIGNED.getVal().equals(sr.getBillStatus())
                    && !BillStatusEnum.PARTSIGNED.getVal().equals(sr.getBillStatus())) {
                getView().showTipNotification(ResManager.loadKDString("您选择的记录非已审批状态，不允许查看中标公告。", "BidDecisionListUI_26", "scm-bid-formplugin", new Object[0]));
            } else{
                // 获取pkid和标段集合
                Map<String, Object> pidAndSecColMap = annocumentService.getPidAndSecCol(id);
                // The announcement list opens with the project key from the service map as a
                // custom parameter. Without that map nothing opens and no tip is shown.
                if (pidAndSecColMap != null) {
                    // 中标公告项目id
                    Object projectPkid = pidAndSecColMap.get("projectPkid");
                    // 显示中标公告列表单据
                    ListShowParameter showParameter = new ListShowParameter();
                    showParameter.setBillFormId(getOpenFormId("announcement"));// 单据标识
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setCustomParam("parentType","decision");
                    showParameter.setCustomParam("projectPkid",projectPkid);// projectPkid
                    getView().showForm(showParameter);
                }
            }
        } else {
            //非公开招标
            getView().showTipNotification(ResManager.loadKDString("您选择的记录非公开招标，不允许查看中标公告。", "BidDecisionListUI_27", "scm-bid-formplugin", new Object[0]));
        }
    }

    /**
     * 撤销中标公告
     */
    private void itemClickRevokeAnnouncement(ListSelectedRow sr) {
        // 获取dbId
        Object id = sr.getPrimaryKeyValue();
        // 获取pkId
        Object pkid = annocumentService.getProjectPKId(id);
        // 主业务组织id
        long mainOrgId = sr.getMainOrgId();
        // 查看当前定标单的项目
        DynamicObject decision = BusinessDataServiceHelper.loadSingle(id, "bid_decision","bidproject");
        // The project is loaded through the decision's bidproject field from the entity named by
        // the list's app prefix plus "_project".
        DynamicObject project = BusinessDataServiceHelper.loadSingle(decision.getDynamicObject("bidproject").getPkValue(), getAppId()+"_project");
        // 仅公开招标允许撤销中标公告
        if (BidModeHelper.isPublicBidding(project)) {
            if(!BillStatusEnum.AUDITED.getVal().equals(sr.getBillStatus())
                    && !BillStatusEnum.SIGNED.getVal().equals(sr.getBillStatus())
                    && !BillStatusEnum.PARTSIGNED.getVal().equals(sr.getBillStatus())) {
                getView().showTipNotification(ResManager.loadKDString("您选择的记录非已审批状态，不允许撤销中标公告。", "BidDecisionListUI_30", "scm-bid-formplugin", new Object[0]));
            } else{
                // 查看标段集合
                Map<String, Object> pidAndSecColMap = annocumentService.getPidAndSecCol(id);
                if (pidAndSecColMap != null) {
                    List<Map<String, Object>> sectionList = (List<Map<String, Object>>) pidAndSecColMap.get("sectionList");
                    // 查看标段集合是否为空
                    if (sectionList != null && sectionList.size() > 0) {
                        // With one section, the announcement status is read without a section id.
                        // A RELEASED status is reset through changeAnnoStatusToA and a success
                        // message is shown. Any other status, or none, shows that there is nothing
                        // to revoke.
                        if(sectionList.size()==1){
                            // 判断中标公告当前状态
                            String billStatus = annocumentService.getBillStatus(pkid,"decision");
                            if(billStatus!=null){
                                if(billStatus.equals(BillStatusEnum.RELEASED.getVal())){
                                    // 执行撤销中标公告操作，将单据状态更改为暂存
                                    annocumentService.changeAnnoStatusToA(pkid,"decision");
                                    getView().showSuccessNotification(ResManager.loadKDString("撤销中标公告成功。", "BidDecisionListUI_29", "scm-bid-formplugin", new Object[0]));
                                } else {
                                    getView().showTipNotification(ResManager.loadKDString("未发布中标公告，无需撤销。", "BidDecisionListUI_28", "scm-bid-formplugin", new Object[0]));
                                }
                            } else {
                                getView().showTipNotification(ResManager.loadKDString("未发布中标公告，无需撤销。", "BidDecisionListUI_28", "scm-bid-formplugin", new Object[0]));
                            }
                        } else {
                            // 显示选择标段单据
                            FormShowParameter showParameter = new FormShowParameter();
                            String formId = getOpenFormId("annosection");
                            showParameter.setFormId(formId);// 单据标识
                            showParameter.getOpenStyle().setShowType(ShowType.Modal);
                            showParameter.setStatus(OperationStatus.VIEW);// 页面状态查看
                            showParameter.setCustomParam("sectionList",sectionList); //标段集合
                            showParameter.setCustomParam("pkid",pkid);// 主键id
                            showParameter.setCustomParam("id",id);
                            showParameter.setCustomParam("mainOrgId",mainOrgId); // 主业务组织id
                            showParameter.setCustomParam("operType","revokedescanno");
                            showParameter.setCloseCallBack(new CloseCallBack(this,formId));
                            getView().showForm(showParameter);
                        }
                    }
                }
            }
        } else {
            //非公开招标
            getView().showTipNotification(ResManager.loadKDString("您选择的记录非公开招标，不允许撤销中标公告。", "BidDecisionListUI_31", "scm-bid-formplugin", new Object[0]));
        }
    }

    /**
     * Handles the "tbledit" toolbar item. It needs exactly one existing decision in an editable
     * status whose bid documents are finished, and then invokes the "modify" operation itself.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        //编制 由编制判断定标单据是否可以编制
        if (StringUtils.equals("tbledit", evt.getItemKey())) {
            // 获取选择项
            ListSelectedRowCollection listSelectedRowCollection = ((IListView) getView()).getSelectedRows();

            // An empty selection cancels the click with a prompt to select data.
            if (listSelectedRowCollection.isEmpty() || listSelectedRowCollection.size() == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BidDecisionListUI_32", "scm-bid-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // Preparing a decision works on one row only, so a multi-row selection is refused.
            if(listSelectedRowCollection.size() > 1){
                getView().showTipNotification(ResManager.loadKDString("不能同时对多条数据进行编制操作。", "BidDecisionListUI_33", "scm-bid-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            Object id = listSelectedRowCollection.get(0).getPrimaryKeyValue();
            QFilter myFilter = new QFilter("id", QCP.equals, id);
            // A decision deleted since the list loaded shows the refresh tip, and the method
            // returns before any later check.
            DynamicObject exitDecision = QueryServiceHelper.queryOne("bid_decision", "id", new QFilter[]{myFilter});
            if (null == exitDecision) {
                getView().showTipNotification(ResManager.loadKDString("数据已经过期，请刷新页面重新操作。","BidDecisionListUI_1", "scm-bid-formplugin", new Object[0]));
                return;
            }

            // Only the DISBEGIN and SAVE statuses may be prepared. The refusal names the project's
            // bill number, read through the decision service.
            String billstatus = listSelectedRowCollection.get(0).getBillStatus();
            if(!StringUtils.equals(billstatus, BillStatusEnum.DISBEGIN.getVal())
                    && !StringUtils.equals(billstatus, BillStatusEnum.SAVE.getVal())){
                DynamicObject bidDecision = service.getBidDecisionSingle((Long) listSelectedRowCollection.get(0).getPrimaryKeyValue());
                getView().showTipNotification(String.format(ResManager.loadKDString("%s：只能编制未开始和暂存状态的数据。", "BidDecisionListUI_49", "scm-bid-formplugin", new Object[0]),bidDecision.getString("bidproject.billno")));
                evt.setCancel(true);
                return;
            }
            // 判断定标单编号对应的评标单的标书编制是否结束
            if(!service.checkBidDocFinished(id)){
                // The decision service reports whether the bid documents behind this decision are
                // finished. If not, the click is cancelled.
                getView().showTipNotification(ResManager.loadKDString("您选择的记录存在未审批的标书编制，不允许编制。", "BidDecisionListUI_35", "scm-bid-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // When all checks pass, the click is turned into the "modify" operation on the
            // selected row.
            getView().invokeOperation("modify");
        }
    }

    /**
     * 关于关闭页面的回调函数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Two pickers return here. The announcement section picker is matched by
        // getOpenFormId("annosection"), and the notice or letter picker by the "selectsection"
        // constant.
        super.closedCallBack(closedCallBackEvent);
        Map<String,Object> returnmap = (Map<String,Object>)closedCallBackEvent.getReturnData();
        // The returned map carries the picker's original FormShowParameter. Its custom parameters
        // supply the operType, the project key and the main org id set when the picker was opened.
        if(StringUtils.equals(closedCallBackEvent.getActionId(),getOpenFormId("annosection"))){
            if(returnmap != null){
                FormShowParameter parameter = (FormShowParameter) returnmap.get("parameter");// 原始页面请求参数
                // nowChose is an index into the sectionList that was handed to the picker,
                // realChonse is the number of sections chosen, and sectionid identifies the chosen
                // section.
                int nowChose = (int) returnmap.get("nowChose");// 选择的索引
                int realChonse = (int) returnmap.get("realChonse");// 选择的个数
                Object sectionid = returnmap.get("sectionid");// 标段id
                Object operType = parameter.getCustomParam("operType");
                Object pkid = parameter.getCustomParam("pkid");
                // The main org id is turned into a Long through its string form.
                Long mainOrgId = Long.valueOf(parameter.getCustomParam("mainOrgId").toString());
                // For publishing, only the section at index nowChose is passed on. With
                // sectionList [A, B, C] and nowChose 1, the announcement opens for [B], with
                // sectionCount set to realChonse.
                if(operType!=null&&operType.equals("opendecianno")){
                    Object id = parameter.getCustomParam("id");
                    List<Map<String, Object>> sectionList = (List<Map<String, Object>>)parameter.getCustomParam("sectionList");
                    List<Map<String, Object>> choseSection = new ArrayList<>();
                    choseSection.add(sectionList.get(nowChose));
                    // 显示中标公告单据
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setFormId(getOpenFormId("announcement"));// 单据标识
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setCustomParam("sectionCount", realChonse);
                    showParameter.setStatus(OperationStatus.ADDNEW);// 页面状态新增
                    showParameter.setCustomParam("dbid", id);// 主键DBID
                    showParameter.setCustomParam("pkid", pkid);// 主键id
                    // 主业务组织id
                    showParameter.setCustomParam("mainOrgId", mainOrgId);
                    showParameter.setCustomParam("parentType", "decision");
                    showParameter.setCustomParam("sectionList", choseSection);
                    showParameter.setCaption(ResManager.loadKDString("中标公告", "BidDecisionListUI_22", "scm-bid-formplugin", new Object[0]));
                    getView().showForm(showParameter);
                } else if(operType!=null&&operType.equals("checkdecianno")){
                    // 查看中标公告
                    // 查找选择的标段对应的中标公告数据
                    Map<String, Object> map = annocumentService.getAnnouncementPKIdMap(pkid, "decision",sectionid);
                    // A null map means the chosen section has no announcement, so a tip is shown
                    // instead of the preview.
                    if (map!=null) {
                        FormShowParameter showParameter = new FormShowParameter();
                        showParameter.setFormId(getOpenFormId("announcement_preview"));
                        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        showParameter.setStatus(OperationStatus.VIEW);// 页面状态查看
                        showParameter.setCustomParam("annomap", map); // 中标公告集合
                        showParameter.setCustomParam("attachformid", getOpenFormId("announcement"));
                        // purtype is copied to the preview only when the picker was opened with
                        // it.
                        if(parameter.getCustomParam("purtype")!=null){
                            showParameter.setCustomParam("purtype",parameter.getCustomParam("purtype"));
                        }
                        getView().showForm(showParameter);
                    } else { //中标公告删除后
                        getView().showTipNotification(ResManager.loadKDString("未编制中标公告，不允许查看。", "BidDecisionListUI_25", "scm-bid-formplugin", new Object[0]));
                    }
                } else if(operType!=null&&operType.equals("revokedescanno")){
                    // 判断中标公告当前状态
                    String billStatus = annocumentService.getBillStatus(pkid,"decision",sectionid);
                    // Revoking one section resets that section's announcement only when its status
                    // is RELEASED. Any other status, or none, tells the user there is nothing to
                    // revoke.
                    if(billStatus!=null){
                        if(billStatus.equals(BillStatusEnum.RELEASED.getVal())){
                            // 执行撤销中标公告操作，将单据状态更改为暂存
                            annocumentService.changeAnnoStatusToA(pkid,"decision",sectionid);
                            getView().showSuccessNotification(ResManager.loadKDString("撤销中标公告成功。", "BidDecisionListUI_29", "scm-bid-formplugin", new Object[0]));
                        } else {
                            getView().showTipNotification(ResManager.loadKDString("未发布中标公告，无需撤销。", "BidDecisionListUI_28", "scm-bid-formplugin", new Object[0]));
                        }
                    } else {
                        getView().showTipNotification(ResManager.loadKDString("未发布中标公告，无需撤销。", "BidDecisionListUI_28", "scm-bid-formplugin", new Object[0]));
                    }
                }
            }
        }else if (returnmap != null && FormTypeConstants.getFormConstant("selectsection", this.getClass()).equals(closedCallBackEvent.getActionId())) {
            openSonPage(returnmap);
        }
    }
    /**
     * Continues issuing after a section is chosen in the picker. It reloads the first selected
     * decision, finds the section whose id text equals the returned sectionId, repeats the sent
     * and supplier checks for that section, and opens the notice or letter bill.
     */
    protected void openSonPage(Map<String,Object> returnmap) {
        // 点击确定后继续发布中标通知书和感谢信操作
        long decisionId = (long) getSelectedRows().get(0).getPrimaryKeyValue();
        DynamicObject decision = BusinessDataServiceHelper.loadSingle(decisionId, FormTypeConstants.getFormConstant("decision", this.getClass()));
        String noticeOrLetter = returnmap.get("noticeOrLetter").toString();
        String sectionId = returnmap.get("sectionId").toString();
        // 跳转中标通知书页面/感谢信页面
        BillShowParameter billShowParameter = new BillShowParameter();
        // 查询该项目的中标通知书
        DynamicObject bidProject = decision.getDynamicObject("bidproject");
        // "notice" chooses the win notice and any other value chooses the thanks letter. The
        // choice sets both the message wording and the entity constant.
        String tips = "notice".equals(noticeOrLetter) ?
                ResManager.loadKDString("中标通知书", "BidDecisionListUI_18", "scm-bid-formplugin", new Object[0]) :
                ResManager.loadKDString("感谢信", "BidDecisionListUI_19", "scm-bid-formplugin", new Object[0]);
        String entityTypeId = "notice".equals(noticeOrLetter) ?
                FormTypeConstants.getFormConstant("winnotice", this.getClass()) :
                FormTypeConstants.getFormConstant("thanksletter", this.getClass());

        DynamicObjectCollection section = decision.getDynamicObjectCollection("bidsection");

        String sectionName = null;
        for (DynamicObject row : section) {
            // Sections are compared with getString("id") because the returned sectionId is a
            // string. Only the matching row sets the form id, status, caption and pk.
            if (!sectionId.equals(row.getString("id"))) {
                continue;
            }
            sectionName = row.getString("sectionname");
            boolean isSend = "notice".equals(noticeOrLetter) ? row.getBoolean("issendwinnotice") : row.getBoolean("issendthanksletter");
            // A section already marked as sent for this kind of document is refused, and no form
            // opens.
            if (isSend) {
                String bidDecisionListUI_20 = String.format(ResManager.loadKDString("该招标项不存在未发布%1$s的供应商，不允许发布。",
                		"BidDecisionListUI_48",
                		"scm-bid-formplugin", new Object[0]),
                		tips);
                getView().showTipNotification(bidDecisionListUI_20);
                return;
            } else {
                if (!"notice".equals(noticeOrLetter)) {
                    // For thanks letters, flag stays true only when every supplier of the section
                    // is recommended, and in that case there is nobody to send a letter to.
                    boolean flag = true;
                    DynamicObjectCollection supplierentry = row.getDynamicObjectCollection("supplierentry");
                    for (DynamicObject supplierRow : supplierentry) {
                        boolean isrecommended = supplierRow.getBoolean("isrecommended");
                        if (isrecommended) {
                            continue;
                        }
                        flag = false;
                    }
                    if (flag) {
                        String bidDecisionListUI_20 = String
                                .format(ResManager.loadKDString("该招标项不存在未发布%1$s的供应商，不允许发布。",
                                		"BidDecisionListUI_48",
                                		"scm-bid-formplugin", new Object[0]),
                                		tips);
                        getView().showTipNotification(bidDecisionListUI_20);
                        return;
                    }
                }
            }
            billShowParameter.setFormId(entityTypeId);
            billShowParameter.setStatus(OperationStatus.EDIT);
            billShowParameter.setCaption(String.format(ResManager.loadKDString("发送%1$s", "BidDecisionListUI_37", "scm-bid-formplugin", new Object[0]), tips));

            Object id = null;
            if (bidProject != null) {
                QFilter projectFilter = new QFilter("bidproject.id", QCP.equals, bidProject.getLong("id"));
                // An existing notice or letter is matched by both the project and the decision
                // section id, so each section gets its own bill.
                QFilter decisitionSectionFilter = new QFilter("decisionsectionid", QCP.equals, Long.parseLong(sectionId));
                DynamicObject winnotice = QueryServiceHelper.queryOne(entityTypeId, "id", new QFilter[]{projectFilter, decisitionSectionFilter});
                if (winnotice != null) {
                    id = winnotice.get("id");
                }
            }
            // The id stays null when no bill exists for this project and section.
            billShowParameter.setPkId(id);
        }
        // The section id, the decision id and the section name found above are passed to the
        // opened bill.
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 标段id
        billShowParameter.setCustomParam("sectionId", sectionId);
        // 定标单id
        billShowParameter.setCustomParam("bidDecisionId", decisionId);
        // 标段名称
        billShowParameter.setCustomParam("sectionName", sectionName);

        getView().showForm(billShowParameter);

    }

    /**
     * 根据formtype获取对应openformId
     */
    public String getOpenFormId(String formType) {
        // Maps a short form type to the form ids of the bid app. "announcement" gives
        // "bid_decisionannouncement", and an unknown type gives null.
        String openFormId = null;
        switch (formType){
            case "projectprocess":// 项目进度表单
                openFormId = "bid_projectprocess";
                break;
            case "announcement":// 中标公告表单
                openFormId = "bid_decisionannouncement";
                break;
            case "announcement_preview":// 中标公告详情查看
                openFormId = "bid_announcement_preview";
                break;
            case "annosection":// 选择标段表单
                openFormId = "bid_annosection";
                break;
            default:
                openFormId = null;
        }
        return openFormId;
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Shows or hides the publish-announcement button from the "enable" system parameter. The
        // parameter is read at root-org level for the app that owns the list's entity type.
        super.beforeBindData(e);
        // 查询列表对象
        BillList view = (BillList) getView().getControl("billlistap");
        // 对应app的id
        String appId = ((BillEntityType) view.getEntityType()).getAppId();
        // 查看系统参数//app级别
        boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID,"enable");
        // A false parameter hides "releasedescacco". Otherwise the button is shown.
        if (!enable) {
            // 不显示发布中标公告按钮
            getView().setVisible(Boolean.FALSE, "releasedescacco");
        } else {
            getView().setVisible(Boolean.TRUE, "releasedescacco");
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
    	// Rows with the INVALIDXX status are filtered out of the list. The filter is added before
    	// super.setFilter runs.
    	List<QFilter> filters = e.getQFilters();
    	filters.add(new QFilter("billstatus", QCP.not_equals, BillStatusEnum.INVALIDXX.getVal()));
    	super.setFilter(e);
    }
}
