/*
 * Drives the supplier-invitation bill list: it hides invalidated bills, fills computed columns,
 * opens related forms from hyperlinks and menu items, and vetoes list operations that would break
 * the bid-process rules. Most of the logic sits in beforeDoOperation, which branches on the
 * operation key, loads the selected bill through suppInviService and cancels with a tip when a
 * check fails. Operations that need the user's consent (newdelete, submit, audit) cancel
 * themselves and show a confirm box. confirmCallBack then reissues them with an option variable or
 * a page-cache flag that lets the second pass through. afterDoOperation refreshes the list or
 * opens the invitation form, and the inner data provider recomputes the enrolment count and
 * current-step columns for each page.
 */
package kd.scm.bid.formplugin.bill;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.bill.IQuestionClarifyService;
import kd.scm.bid.business.bill.ISupplierInvitationService;
import kd.scm.bid.business.bill.serviceImpl.QuestionClarifyServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.SupplierInvitationServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.formplugin.bill.helper.OrgUnitHelper;
import kd.scm.bid.formplugin.bill.helper.SystemParamHelper;
import kd.scm.bid.formplugin.bill.helper.BidModeHelper;
import kd.scm.bid.formplugin.bill.helper.PermissionHepler;
import kd.scm.bid.formplugin.bill.util.SendMessageUtil;
import kd.scm.bid.formplugin.bill.util.SupplierInvitationUtil;
import kd.scm.bid.formplugin.util.ReBackBidUtil;

/**
 * List plugin whose entity names, permission objects and history forms are built from getAppId, so
 * the same code follows whichever application hosts the list control.
 */
public class SupplierInvitationList extends AbstractListPlugin {

    private static final String KEY_CURRENTSTEP = "bidproject_currentstep";

    private static final String KEY_SUPPLIERENROLL = "bid_supplierenroll";
    private static final String KEY_INVITATION = "bid_invitation";
    /**
     * Loads a supplier-invitation bill by id and supplies its form id for cache loads. Being
     * protected and non-final, a subclass can replace the implementation.
     */
    protected ISupplierInvitationService suppInviService = new SupplierInvitationServiceImpl();
    /**
     * Shared by all instances. It is used only to ask whether a question-clarification process is
     * still running for the project before an add-shortlist copy is opened.
     */
    private static final IQuestionClarifyService questionClarifyService = new QuestionClarifyServiceImpl();


    /**
     * Intercepts two hyperlink columns and opens a custom form in place of the default bill link.
     * Any other column falls through to the default behaviour.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // The current-step column opens the project process form in view mode for the row's bid
        // project. It passes the row id as nowId and a fixed showFormType so that form can focus
        // on this bill.
        if (StringUtils.equals("listcurrentstep", args.getHyperLinkClickEvent().getFieldName())) {
            // Cancelling stops the platform from also opening the invitation bill itself.
            args.setCancel(true);
            ListSelectedRow sr = ((IListView) this.getView()).getCurrentSelectedRowInfo();
            Object id = sr.getPrimaryKeyValue();

            // A cache load with an explicit field list only fetches the fields read here. The cast
            // requires the list's primary key to be a Long.
            DynamicObject supplierInvitation = BusinessDataServiceHelper.loadSingleFromCache((Long) id, suppInviService.getFormId(),
                    "id,bidproject.id,billstatus,sourcebillid");

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(getOpenFormId("projectprocess"));
            showParameter.setCustomParam("bidProjectId", supplierInvitation.get("bidproject.id"));
            showParameter.setCustomParam("showFormType","gfrw");
            showParameter.setCustomParam("nowId",id);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        }else if (StringUtils.equals("supplierenrollqty", args.getHyperLinkClickEvent().getFieldName())) {
            args.setCancel(true);
            // The close callback makes closedCallBack refresh the list once the enrolment form
            // closes, so the recomputed count appears.
            CloseCallBack back = new CloseCallBack(this, getAppId() + "_supplierenroll");
            ListSelectedRow sr = ((IListView) this.getView()).getCurrentSelectedRowInfo();
            Object id = sr.getPrimaryKeyValue();
            DynamicObject supplierInvitation = BusinessDataServiceHelper.loadSingleFromCache((Long) id, suppInviService.getFormId(),
                    "id,bidproject,bidproject.bidmode.name,org");
            if (BidModeHelper.isPublicBidding(supplierInvitation.getDynamicObject("bidproject"))) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId(FormTypeConstants.getFormConstant("supplierenroll", this.getClass()));
                showParameter.setCustomParam("bidProjectId", supplierInvitation.get("bidproject.id"));
                // The org id is passed so the enrolment form works under the bill's own
                // organisation rather than the list's current one.
                showParameter.setCustomParam("orgid", supplierInvitation.getDynamicObject("org").getPkValue());
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.setCloseCallBack(back);
                this.getView().showForm(showParameter);
            }
        }
    }

    /**
     * Adds a condition to the custom filter list so that every page of this list hides bills in
     * the INVALIDXX status. Those invalidated bills are exactly what the viewhistory operation
     * later lists as history.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> filters = e.getCustomQFilters();
        QFilter billStatusFilter = new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal());
        filters.add(billStatusFilter);
        super.setFilter(e);
    }

    /**
     * Reads the application id from the entity type bound to the billlistap control. It assumes
     * that control is a BillList over a BillEntityType. Permission objects, entity ids such as
     * appId + "_bustalk", and the history form choice all depend on this value.
     */
    public String getAppId() {
        BillList view = (BillList) this.getView().getControl("billlistap");
        return ((BillEntityType) view.getEntityType()).getAppId();
    }

    /**
     * Refreshes the list whenever a child form opened with a close callback is closed, whatever
     * the callback id. The data provider therefore reruns and the enrolment counts and steps are
     * recomputed.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        BillList x = (BillList) this.getView().getControl("billlistap");
        x.refresh();
    }

    /**
     * Guards the edit button. More than one selected row is refused. A single row must be in
     * DISBEGIN or SAVE status. With no row selected the click passes through untouched.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent beforeitemclickevent) {
        if ("edit".equals(beforeitemclickevent.getItemKey())) {
            ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();
            if (rows.size() > 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("不允许同时编制多条数据。", "SupplierInvitationList_0",
                                "scm-bid-formplugin"));
                beforeitemclickevent.setCancel(true);
                return;
            } else if (rows.size() == 1) {
                ListSelectedRow selectedRow = rows.get(0);
                String billStatus = selectedRow.getBillStatus();
                // Example: a single selected row in SUBMIT status fails both comparisons, so the
                // tip names its bill number and the click is cancelled.
                if (!BillStatusEnum.DISBEGIN.getVal().equals(billStatus)
                        && !BillStatusEnum.SAVE.getVal().equals(billStatus)) {
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("%1$s：只能编制未开始和暂存状态的数据。", "SupplierInvitationList_1",
                                    "scm-bid-formplugin"),
                            selectedRow.getBillNo()));
                    beforeitemclickevent.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * Maps a short form type to a concrete form id. billListHyperLinkClick passes "projectprocess"
     * and gets "bid_projectprocess". An unknown type yields null.
     */
    public String getOpenFormId(String formType){
        switch (formType) {
            case "projectprocess":
                return "bid_projectprocess";
            case "bid_supplierenroll":
                return "bid_supplierenroll";
            case "bid_invitation":
                return "bid_invitation";
            default:
                return null;
        }

    }

    /**
     * Runs before every list operation. Each branch below validates the selection, and on failure
     * it shows a tip, cancels and returns early. Branches that fall through let the operation
     * proceed, and the option variable set at the end is then applied.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        // 获取当前操作的标识
        String operateKey = formOperate.getOperateKey();
        String appId = getAppId();

        // Stays -1 when the view reports no selected main organisation. It is only consumed by the
        // permission checks of the addinvitation and addinvitationview branches.
        long orgId = -1;
        List<Long> orgIds = ((ListView) this.getView()).getSelectedMainOrgIds();
        if (orgIds != null && orgIds.size() != 0) {
            orgId = (long) orgIds.get(0);
        }
        // Publishing invitations requires a single bill with the QXX0125 permission, status "A"
        // and a project that is not public bidding. It also needs at least one UNSEND supplier and
        // no pending invitation on the project.
        if (StringUtils.equals(operateKey, "addinvitation")) {// 发布邀请函
            ListSelectedRowCollection coll = ((IListView) this.getView()).getSelectedRows();
            // A null selection returns without cancelling, so the operation itself decides what to
            // do with it.
            if (coll == null) {
                return;
            }
            if (coll != null && coll.size() > 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("邀请函发布不允许多选。", "SupplierInvitationList_2",
                                "scm-bid-formplugin"));
                args.setCancel(true);
                return;
            }
            Long rowId = (Long) coll.get(0).getPrimaryKeyValue();
            // The permission is checked against the application's own supplier-invitation entity,
            // so the same code serves whichever app hosts the list.
            boolean hasPermission = PermissionHepler.checkPermission("QXX0125", orgId, appId,
                    appId + "_supplierinvitation");
            if (!hasPermission) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("没有邀请函发布的功能权限。", "SupplierInvitationList_3",
                                "scm-bid-formplugin"));
                args.setCancel(true);
                return;
            }
            DynamicObject supplierInvitation = suppInviService.getSupplierInvitationById(rowId);
            // Only bills whose billstatus is exactly "A" may publish. The tip states this as the
            // saved-draft state.
            if (!"A".equals(supplierInvitation.getString("billstatus"))) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("只有暂存状态才允许发送邀请函。", "SupplierInvitationList_4",
                                "scm-bid-formplugin"));
                args.setCancel(true);
                return;
            }
            DynamicObject bidProject = supplierInvitation.getDynamicObject("bidproject");
            // Public-bidding projects collect suppliers through enrolment, so publishing
            // invitations is refused for them.
            if (BidModeHelper.isPublicBidding(bidProject)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("您选择的记录是公开招标，不允许发布邀请函。", "SupplierInvitationList_5",
                                "scm-bid-formplugin"));
                args.setCancel(true);
                return;
            }
            // 未邀请的供应商条数
            List<String> unsendSupplierEntryList = hasSendInvitation(coll.get(0).getPrimaryKeyValue());
            if (unsendSupplierEntryList != null && unsendSupplierEntryList.size() <= 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("无待邀请的供应商，不允许发送邀请函。", "SupplierInvitationList_6",
                                "scm-bid-formplugin"));
                args.setCancel(true);
                return;
            }
            // 查询项目下未处理的邀请函
            QFilter qFilter = new QFilter("bidproject.id", "=", bidProject.getLong("id"));
            QFilter statusFilter = new QFilter("status", "not in", new String[]{"XX", "X"});
            DynamicObjectCollection invitationColl = QueryServiceHelper.query("bid_invitation",
                    "id,status,releasestatus", new QFilter[]{qFilter, statusFilter}, "createtime desc");
            if (invitationColl != null && invitationColl.size() > 0) {
                String status = invitationColl.get(0).getString("status");
                // Otherwise every returned invitation must have releasestatus "P" and status "C".
                // Example: a project whose newest invitation has status "B" fails the test on that
                // row and the publish is refused.
                if (!"A".equals(status)) {
                    for (DynamicObject invitation : invitationColl) {
                        boolean flag = "P".equals(invitation.getString("releasestatus")) && "C".equals(invitation.getString("status"));
                        if (!flag) {
                            this.getView().showTipNotification(
                                    ResManager.loadKDString("存在未处理的邀请函，请处理完成后再进行操作。", "SupplierInvitationList_7",
                                            "scm-bid-formplugin"));
                            args.setCancel(true);
                            return;
                        }
                    }
                }
            }
        } else if (StringUtils.equals(operateKey, "newdelete")) {
            ListSelectedRowCollection coll = ((IListView) this.getView()).getSelectedRows();
            if (coll != null && coll.size() > 0) {
                for (int i = 0; i < coll.size(); i++) {
                    Long id = (Long) coll.get(i).getPrimaryKeyValue();
                    DynamicObject supplierInvitation = null;
                    if (id != null) {
                        supplierInvitation = suppInviService.getSupplierInvitationById(id);
                    }
                    if (supplierInvitation != null) {
                        String billno = supplierInvitation.getString("bidproject.billno");

                        // A full load is needed here because the nested section and supplier
                        // entries are read below.
                        DynamicObject supplier = BusinessDataServiceHelper.loadSingle(id, FormTypeConstants.getFormConstant("supplierinvitation", this.getClass()));
                        //增补入围

                        boolean isAgainSupplierInvitation = SupplierInvitationUtil.isAgainSupplierInvitation(supplierInvitation);

                        DynamicObjectCollection bidSectionColl = supplier.getDynamicObjectCollection("bidsection");
                        if (bidSectionColl != null && bidSectionColl.size() > 0) {
                            for (int m = 0; m < bidSectionColl.size(); m++) {
                                DynamicObjectCollection supplierEntry = bidSectionColl.get(m).getDynamicObjectCollection("supplierentry");
                                if (supplierEntry != null && supplierEntry.size() > 0) {
                                    for (int n = 0; n < supplierEntry.size(); n++) {
                                        String invitationStatus = supplierEntry.get(n).getString("invitationstatus");
                                        // Entries with a blank invitation status never block
                                        // deletion.
                                        if (StringUtils.isNotBlank(invitationStatus)) {
                                            boolean invitationStatusFlag = !"UNSEND".equals(invitationStatus);
                                            // For an add-shortlist bill only entries flagged isnew
                                            // block deletion. Entries without that flag may be
                                            // past UNSEND and still allow the delete. For a normal
                                            // bill, any entry past UNSEND blocks.
                                            if (isAgainSupplierInvitation) {
                                                if (invitationStatusFlag && supplierEntry.get(n).getBoolean("isnew")) {
                                                    args.setCancel(true);
                                                    this.getView().showTipNotification(String.format(ResManager.loadKDString("招标名称 [%s]:存在已发送邀请函的供应商数据，不允许删除。", "SupplierInvitationList_8", "scm-bid-formplugin"), billno));
                                                    return;
                                                }
                                            } else {
                                                if (invitationStatusFlag) {
                                                    args.setCancel(true);
                                                    this.getView().showTipNotification(String.format(ResManager.loadKDString("招标名称 [%s]:存在已发送邀请函的供应商数据，不允许删除。", "SupplierInvitationList_8", "scm-bid-formplugin"), billno));
                                                    return;
                                                }
                                            }

                                        }
                                    }
                                }
                            }
                        }
                        // Any enrolment entry in any enrolment section blocks deletion of a normal
                        // bill. Add-shortlist bills skip this check.
                        DynamicObjectCollection bidenrollsection = supplier.getDynamicObjectCollection("bidenrollsection");
                        if (bidenrollsection != null && bidenrollsection.size() > 0) {
                            for (int m = 0; m < bidenrollsection.size(); m++) {
                                DynamicObjectCollection supplierenrollentry = bidenrollsection.get(m).getDynamicObjectCollection("supplierenrollentry");
                                if (supplierenrollentry != null && supplierenrollentry.size() > 0) {
                                    if (!isAgainSupplierInvitation) {
                                        args.setCancel(true);
                                        this.getView().showTipNotification(String.format(ResManager.loadKDString("招标名称[%1$s]:已存在报名供应商信息不允许删除。", "SupplierInvitationList_9",
                                                "scm-bid-formplugin"), billno));
                                        return;

                                    }
                                }
                            }
                        }
                    }
                }

            }
            // Two-pass confirmation. On the first pass the option lacks the "newdelete" variable,
            // so the operation is cancelled and a confirm box opens. confirmCallBack then
            // reinvokes newdelete with the variable set, and this block is skipped on the second
            // pass.
            RefObject<String> afterConfirm = new RefObject<>();
            if (!formOperate.getOption().tryGetVariableValue("newdelete", afterConfirm)) {
                args.setCancel(true);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("newdelete", this);
                this.getView().showConfirm(
                        ResManager.loadKDString("删除选中的1条记录后将无法恢复\r\n确定要删除该记录吗？", "SupplierInvitationList_11", "scm-bid-formplugin"),
                        MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
            }

        } else if (StringUtils.equals(operateKey, "submit")) {
            ListSelectedRowCollection coll = ((IListView) this.getView()).getSelectedRows();

            // With nothing selected the operation runs unchanged.
            if (CollectionUtils.isEmpty(coll) || coll.get(0) == null) {
                return;
            }

            if (coll.size() > 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("不允许批量提交。", "SupplierInvitationList_12",
                                "scm-bid-formplugin"));
                args.setCancel(true);
                return;
            }

            //增补入围提交校验
            DynamicObject supplierInvitation = suppInviService.getSupplierInvitationById((Long) coll.get(0).getPrimaryKeyValue());
            DynamicObject bidProject = supplierInvitation.getDynamicObject("bidproject");

            // An add-shortlist bill that has a source bill id must pass checkIsSubmitAudit on that
            // source. A non-empty message from that call is shown and blocks the submit.
            if (SupplierInvitationUtil.isAgainSupplierInvitation(supplierInvitation)) {
                String sourceBillId = supplierInvitation.getString("sourcebillid");
                if (!StringUtils.isEmpty(sourceBillId)) {
                    //处理源单如果是提交状态无需再提交
                    String checkResult = SupplierInvitationUtil.checkIsSubmitAudit(sourceBillId, appId);
                    if (!StringUtils.isEmpty(checkResult)) {
                        this.getView().showTipNotification(checkResult);
                        args.setCancel(true);
                        return;
                    }
                }
                //增补入围存在新增的邀请函才能发布
                boolean flag = false;
                DynamicObjectCollection sections = supplierInvitation.getDynamicObjectCollection("bidsection");
                if (!CollectionUtils.isEmpty(sections)) {
                    for (DynamicObject section : sections) {
                        DynamicObjectCollection supplierEntryList = section.getDynamicObjectCollection("supplierentry");
                        for (DynamicObject publishSupplierEntry : supplierEntryList) {
                            boolean invalid = publishSupplierEntry.getBoolean("isnew");
                            if (invalid) {
                                flag = true;
                                break;
                            }
                        }
                    }
                }
                if (!flag) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("入围供应商没有发生变化，无需增补入围。", "SupplierInvitationList_13",
                                    "scm-bid-formplugin"));
                    args.setCancel(true);
                    return;
                }
            }
            //集客
            if (SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable")) {
                // 校验邀请函确认截止时间
                Object dateLine = bidProject.get("invitationdeadline");
                if (dateLine != null) {
                    Date newDate = (Date) dateLine;
                    Date now = new Date();
                    if (newDate.getTime() > now.getTime()) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("尚未到“邀请函确认截止时间”，不允许提交。", "SupplierInvitationList_14",
                                        "scm-bid-formplugin"));
                        args.setCancel(true);
                        return;
                    }
                }
            }

            // Becomes true as soon as any supplier entry in any section has an invitation status
            // other than UNSEND.
            boolean unconfirm = false;
            DynamicObject supplier = BusinessDataServiceHelper.loadSingle((Long) coll.get(0).getPrimaryKeyValue(),
                    "bid_supplierinvitation");
            DynamicObjectCollection bidSectionColl = supplier.getDynamicObjectCollection("bidsection");
            if (bidSectionColl != null && bidSectionColl.size() > 0) {
                for (int i = 0; i < bidSectionColl.size(); i++) {
                    DynamicObjectCollection supplierEntry = bidSectionColl.get(i).getDynamicObjectCollection("supplierentry");
                    if (supplierEntry != null && supplierEntry.size() > 0) {
                        for (int m = 0; m < supplierEntry.size(); m++) {
                            if (!supplierEntry.get(m).getString("invitationstatus").equals("UNSEND")) {
                                unconfirm = true;
                            }
                        }
                    }
                }
            }
            // With "enable" on, a non-public project, and every entry still UNSEND, the user must
            // confirm submitting without accepted invitations. Answering Yes stores
            // yqhCheckResult=1 in the page cache and resubmits. The stored flag then lets this
            // check pass without a prompt for later submits on the same page.
            if (!unconfirm && SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable")) {
                if (!BidModeHelper.isPublicBidding(bidProject)){
                    String yqhCheckResult = getPageCache().get("yqhCheckResult");
                    if (!"1".equals(yqhCheckResult)) {
                        args.setCancel(true);
                        getPageCache().put("yqhCheck", "1");
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("submit", this);
                        this.getView().showConfirm(ResManager.loadKDString("无供应商接受邀请，请确认是否提交?", "SupplierInvitationList_15",
                                        "scm-bid-formplugin"), MessageBoxOptions.YesNo,
                                ConfirmTypes.Default, confirmCallBacks);
                    }
                }
            }
        } else if (StringUtils.equals(operateKey, "addinvitationview")) {
            //查看邀请函
            ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
            if (CollectionUtils.isEmpty(rows) || rows.get(0) == null) {
                return;
            }
            DynamicObject supplierInvitation = suppInviService.getSupplierInvitationById(
                    (Long) rows.get(0).getPrimaryKeyValue());
            DynamicObject bidProject = supplierInvitation.getDynamicObject("bidproject");
            if (bidProject != null) {
                // The multi-select and permission checks run only after the project is known. On
                // success the operation itself is not cancelled, so it continues after the list
                // tab opens.
                if (rows.size() > 1) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("查看邀请函不允许多选。", "SupplierInvitationList_38",
                                    "scm-bid-formplugin"));
                    args.setCancel(true);
                    return;
                }

                // BIDINVITE002 is the viewing permission, checked on the same entity as the
                // publish permission.
                boolean hasPermission = PermissionHepler.checkPermission("BIDINVITE002", orgId, appId,
                        appId + "_supplierinvitation");
                if (!hasPermission) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("没有查看邀请函的功能权限。", "SupplierInvitationList_39",
                                    "scm-bid-formplugin"));
                    args.setCancel(true);
                    return;
                }
                ListShowParameter listShowParameter = new ListShowParameter();
                // The invitation list receives the project key as bidProjectPk, which it can use
                // to show only this project's invitations.
                listShowParameter.setCustomParam("bidProjectPk", bidProject.getPkValue());
                listShowParameter.setBillFormId(FormTypeConstants.getFormConstant("invitation", this.getClass()));
                listShowParameter.setHasRight(true);
                listShowParameter.setMultiSelect(false);
                listShowParameter.setCaption(
                        ResManager.loadKDString("邀请函列表", "SupplierInvitationList_16", "scm-bid-formplugin"));
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(listShowParameter);
            }
        } else if (StringUtils.equals(operateKey, "tblagaininvitation")) {
            //增补入围按钮
            ListSelectedRowCollection collList = ((IListView) getView()).getSelectedRows();
            DynamicObject supplierInvitation = suppInviService.getSupplierInvitationById(
                    (Long) collList.get(0).getPrimaryKeyValue());
            if (supplierInvitation != null) {
                // A non-empty message from checkAgainSupplierInvitation is shown as-is and stops
                // the operation.
                String checkResult = SupplierInvitationUtil.checkAgainSupplierInvitation(supplierInvitation);
                if (!StringUtils.isEmpty(checkResult)) {
                    this.getView().showTipNotification(checkResult);
                    args.setCancel(true);
                    return;
                }
                Object bidproject = supplierInvitation.getDynamicObject("bidproject").getPkValue();
                //存在未审核的废标单据时不允许增补入围
                boolean flag = QueryServiceHelper.exists(FormTypeConstants.getFormConstant("supplierinvalid", this.getClass()), new QFilter[]{new QFilter("bidproject", "=", (Long) bidproject),
                        new QFilter("billstatus", "!=", "C")});
                if (flag) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("存在处于审批中的业务单据，请处理完成后再进行增补入围。", "SupplierInvitationList_17", "scm-bid-formplugin"));
                    args.setCancel(true);
                    return;
                }
                //重新回标存在时不允许增补入围
                boolean exsitBackBid = new ReBackBidUtil(appId).checkBackBidFinished(bidproject);
                if (exsitBackBid) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("存在未办理完成的重新回标单，请处理完后再进行增补入围。", "SupplierInvitationEdit_39",
                                    "scm-bid-formplugin"));
                    args.setCancel(true);
                    return;
                }
                //答疑澄清是否处理中
                String checkQueryIsProcess = questionClarifyService.checkQueryIsProcess(Long.parseLong(bidproject.toString()), appId);
                if (StringUtils.isNotBlank(checkQueryIsProcess)){
                    this.getView().showTipNotification(
                            ResManager.loadKDString(checkQueryIsProcess, "SupplierInvitationEdit_26",
                                    "SupplierInvitationList_27"));
                    args.setCancel(true);
                    return;
                }
                //增补入围时是否存在审批中的商务谈判单
                boolean existFlag = QueryServiceHelper.exists(appId + "_bustalk", new QFilter[]{new QFilter("bidproject", "=", (Long) bidproject),
                        new QFilter("billstatus", "in", new String[]{"B", "I"})});
                if (existFlag) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("存在处于审批中的商务谈判单，请处理完成后再进行增补入围。", "SupplierInvitationList_26",
                                    "scm-bid-opplugin"));
                    args.setCancel(true);
                    return;
                }

                //增补入围校验是否有开启在线协同的谈判单
                DynamicObject[] bustalks = BusinessDataServiceHelper.load(appId+"_bustalk", "id,offerstoptime,createtime",
                        new QFilter[]{new QFilter("bidproject", "=", (Long) bidproject),
                        new QFilter("openonlinesynergy", "=", true),
                        new QFilter("billstatus", "in", new String[]{"C"})},
                        "createtime desc");
                if (bustalks.length > 0){
                    //最新的谈判单存在协同相关的业务单据不允许增补入围
                    boolean existsInvite =  QueryServiceHelper.exists(appId + "_negotiate_invite",
                            new QFilter[]{new QFilter("bustalkid", "=", (Long) bustalks[0].getPkValue()),
                                    new QFilter("status", "in", new String[]{"B", "I"})});
                    if (existsInvite){
                        this.getView().showTipNotification(
                                ResManager.loadKDString("存在处于审批中的商务谈判邀约函，请处理完成后再进行增补入围。", "SupplierInvitationList_26",
                                        "scm-bid-opplugin"));
                        args.setCancel(true);
                        return;
                    }
                }


                // An ADDNEW bill whose pkId is the selected bill, with iscopy set, opens
                // pre-filled from it. isCopyRelateEntity asks for child bills to be copied too.
                // sourcebillid links the copy back to its origin, and the submit and audit
                // branches read that field later.
                BillShowParameter parameter = new BillShowParameter();
                parameter.setFormId(FormTypeConstants.getFormConstant("supplierinvitation", this.getClass()));
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.getCustomParams().put("iscopy", true);
                parameter.getCustomParams().put("isCopyRelateEntity", true); //复制是否包含子单据
                parameter.setStatus(OperationStatus.ADDNEW);
                parameter.setCaption(
                        ResManager.loadKDString("增补入围", "SupplierInvitationList_18", "scm-bid-formplugin"));
                parameter.setPkId(supplierInvitation.getPkValue());
                parameter.setCustomParam("sourcebillid", supplierInvitation.getLong("id"));
                this.getView().showForm(parameter);
            }
        } else if (StringUtils.equals(operateKey, "audit")) {
            //增补入围审核校验
            ListSelectedRowCollection collList = ((IListView) getView()).getSelectedRows();
            DynamicObject supplierInvitation = suppInviService.getSupplierInvitationById(
                    (Long) collList.get(0).getPrimaryKeyValue());
            if (SupplierInvitationUtil.isAgainSupplierInvitation(supplierInvitation)) {
                String sourceBillId = supplierInvitation.getString("sourcebillid");
                // As on submit, the source bill must pass checkIsSubmitAudit. A non-empty message
                // is shown and blocks the audit.
                if (!StringUtils.isEmpty(sourceBillId)) {
                    //处理源单如果是提交状态无需再提交
                    String checkResult = SupplierInvitationUtil.checkIsSubmitAudit(sourceBillId, appId);
                    if (!StringUtils.isEmpty(checkResult)) {
                        this.getView().showTipNotification(checkResult);
                        args.setCancel(true);
                        return;
                    }
                }

                DynamicObject bidProject = supplierInvitation.getDynamicObject("bidproject");
                if (bidProject != null) {
                    //处理是否越过废标单
                    String tipMessage = SupplierInvitationUtil.invalidTipMessage(bidProject.getPkValue(), sourceBillId);
                    if (!StringUtils.isEmpty(tipMessage)) {
                        RefObject<String> afterConfirm = new RefObject<>();
                        if (!formOperate.getOption().tryGetVariableValue("audit", afterConfirm)) {
                            args.setCancel(true);
                            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("audit", this);
                            this.getView().showConfirm(tipMessage, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);

                        }
                    }
                }
            }
        } else if (StringUtils.equals(operateKey, "unaudit")) {
            //增补入围校验是否存在新的增补入围
            ListSelectedRowCollection collList = ((IListView) getView()).getSelectedRows();
            DynamicObject supplierInvitation = suppInviService.getSupplierInvitationById(
                    (Long) collList.get(0).getPrimaryKeyValue());
            if (supplierInvitation != null) {
                if (SupplierInvitationUtil.existAgainSupplierInvitation(supplierInvitation.getPkValue())) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("已存在新的增补入围单，不允许反审核原单据。", "SupplierInvitationList_19", "scm-bid-formplugin"));
                    args.setCancel(true);
                    return;
                }
                if (SupplierInvitationUtil.isAgainSupplierInvitation(supplierInvitation)) {
                    //校验后续业务单是否已经生成
                    DynamicObject bidProject = supplierInvitation.getDynamicObject("bidproject");
                    if (bidProject != null && SupplierInvitationUtil.checkAgainSupplierInvitationNextBusiness(bidProject.getPkValue(), supplierInvitation.getPkValue())) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("已生成下游业务单，不允许反审核。", "SupplierInvitationList_20", "scm-bid-formplugin"));
                        args.setCancel(true);
                        return;
                    }
                }
            }
        } else if (StringUtils.equals(operateKey, "viewhistory")) {
            //查看历史增补入围记录
            ListSelectedRowCollection collList = ((IListView) getView()).getSelectedRows();
            DynamicObject supplierInvitation = suppInviService.getSupplierInvitationById(
                    (Long) collList.get(0).getPrimaryKeyValue());
            if (supplierInvitation != null) {
                DynamicObject bidProject = supplierInvitation.getDynamicObject("bidproject");
                boolean existsHistory = QueryServiceHelper.exists(appId + "_supplierinvitation",
                        new QFilter[]{new QFilter("billstatus", "=", BillStatusEnum.INVALIDXX.getVal()),
                                new QFilter("bidproject", "=", bidProject.getPkValue())});
                if (!existsHistory) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("暂无历史增补入围记录", "SupplierInvitationList_21", "scm-bid-formplugin"));
                    args.setCancel(true);
                    return;
                }
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.setCustomParam("bidProjectPk", bidProject.getPkValue().toString());
                listShowParameter.setMultiSelect(false);
                listShowParameter.setHasRight(true);
                listShowParameter.setCaption(
                        ResManager.loadKDString("供方入围记录", "SupplierInvitationList_22", "scm-bid-formplugin"));
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // The "bid" application uses bid_supplierinvitation_ls. Any other application id
                // gets rebm_supplierinvitatio_ls.
                if ("bid".equals(appId)) {
                    listShowParameter.setBillFormId("bid_supplierinvitation_ls");
                } else {
                    listShowParameter.setBillFormId("rebm_supplierinvitatio_ls");
                }
                this.getView().showForm(listShowParameter);
            }

        }

        // Reached by every operation that did not return early. The newdelete branch reads this
        // variable earlier in the same call, so its first pass still prompts for confirmation.
        formOperate.getOption().setVariableValue("newdelete", "true");
    }

    /**
     * Handles the three confirm boxes raised in beforeDoOperation. On Yes, each one reissues its
     * operation so that the second pass skips the prompt.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("newdelete".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // A fresh option carrying the variable is what beforeDoOperation's
                // tryGetVariableValue looks for.
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("newdelete", "true");
                this.getView().invokeOperation("newdelete", operateOption);
            }
        }
        if ("submit".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // Submit uses the page cache instead of an option variable. The cached flag is
                // what the submit branch checks before prompting.
                getPageCache().put("yqhCheckResult", "1");
                this.getView().invokeOperation("submit");
            }
        }
        if ("audit".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("audit", "true");
                this.getView().invokeOperation("audit", operateOption);
            }
        }
    }

    /**
     * Runs after each operation completes: publishing opens the invitation form, and successful
     * deletes refresh the list.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
        String operateKey = formOperate.getOperateKey();
        if (StringUtils.equals(operateKey, "addinvitation")) {

            // By this point beforeDoOperation has ensured exactly one bill with UNSEND suppliers.
            // addInvitation uses the current row to open the invitation form.
            ListSelectedRow sr = ((IListView) this.getView()).getCurrentSelectedRowInfo();

            addInvitation(sr);

            DynamicObjectCollection supplierEntry = this.getModel().getEntryEntity("supplierentry");
            if (supplierEntry != null && supplierEntry.size() > 0) {
                for (int i = 0; i < supplierEntry.size(); i++) {
                    if (!supplierEntry.get(i).getString("invitationstatus").equals("UNSEND")) {
                        EntryGrid entryEntityGrid = (EntryGrid) this.getControl("supplierentry");
                        entryEntityGrid.setColumnProperty("supplier", "l", 55);
                    }
                }
            }
        }
        OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
        // Only a successful newdelete shows the success tip and refreshes the list control. A
        // plain delete instead triggers the refresh operation.
        if (StringUtils.equals(operateKey, "newdelete") && opResult.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "SupplierInvitationList_23",
                    "scm-bid-formplugin"));
            BillList x = (BillList) this.getView().getControl("billlistap");
            x.refresh();
        }

        if (StringUtils.equals(operateKey, "audit") && opResult.isSuccess()) {
            BillList list = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            SendMessageUtil sendMessageUtil = new SendMessageUtil();
            DynamicObject supplierInvitation;
            for (int i = 0; i < selectedRows.size(); i++) {
                ListSelectedRow selectedRow = selectedRows.get(i);
                Long invitationId = (Long) selectedRow.getPrimaryKeyValue();
                supplierInvitation = suppInviService.getSupplierInvitationById(invitationId);
            }
        }
        if (StringUtils.equals(operateKey, "delete") && opResult.isSuccess()) {
            this.getView().invokeOperation("refresh");
        }
    }


    /**
     * Loads the full bill and collects the ids of supplier entries whose invitation status is
     * UNSEND, across all sections. It never returns null. Example: sections [UNSEND, other] and
     * [UNSEND] give two ids, and a bill with no sections gives an empty list.
     */
    public List<String> hasSendInvitation(Object id) {
        List<String> unsendSupplierEntryList = new ArrayList<>();
        DynamicObject supplier = BusinessDataServiceHelper.loadSingle((Long) id, "bid_supplierinvitation");
        DynamicObjectCollection bidSectionColl = supplier.getDynamicObjectCollection("bidsection");
        if (bidSectionColl != null && bidSectionColl.size() > 0) {
            for (int i = 0; i < bidSectionColl.size(); i++) {
                DynamicObjectCollection supplierEntry = bidSectionColl.get(i).getDynamicObjectCollection("supplierentry");
                if (supplierEntry != null && supplierEntry.size() > 0) {
                    for (int m = 0; m < supplierEntry.size(); m++) {
                        if (supplierEntry.get(m).getString("invitationstatus").equals("UNSEND")) {
                            unsendSupplierEntryList.add(supplierEntry.get(m).getString("id"));
                        }
                    }
                }
            }
        }
        return unsendSupplierEntryList;
    }


    /**
     * Opens the invitation bill for publishing. The newest invitation of the project in status "A"
     * is reopened in EDIT mode; if there is none, a new one is created in ADDNEW mode. The UNSEND
     * entry ids are passed along so the form knows which suppliers to invite.
     */
    private void addInvitation(ListSelectedRow selectRow) {
        Object supplierInvitationId = selectRow.getPrimaryKeyValue();
        List<String> unsendSupplierEntryList = hasSendInvitation(supplierInvitationId);
        Lang lang = RequestContext.get().getLang();
        if (unsendSupplierEntryList != null && unsendSupplierEntryList.size() > 0) {
            String operateName = ResManager.loadKDString("发布", "SupplierInvitationList_24", "scm-bid-formplugin");
            DynamicObject supplierInvitation = suppInviService.getSupplierInvitationById((Long) supplierInvitationId);
            DynamicObject bidProject = supplierInvitation.getDynamicObject("bidProject");
            Object bidProjectId = null;
            Object invitationId = null;
            if (bidProject != null) {
                bidProjectId = bidProject.getPkValue();
                // 查询项目下暂存的邀请函
                QFilter qFilter = new QFilter("bidproject.id", "=", bidProjectId);
                QFilter statusFilter = new QFilter("status", "=", "A");
                // The invitations are ordered newest first, so index 0 is the most recent draft.
                // This mirrors the status-"A" exemption in the addinvitation check.
                DynamicObject[] invitationCol = BusinessDataServiceHelper.load("bid_invitation", "id,status",
                        new QFilter[]{qFilter, statusFilter}, "createtime desc");
                if (invitationCol != null && invitationCol.length > 0) {
                    invitationId = invitationCol[0].get("id");
                }
            }

            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId(FormTypeConstants.getFormConstant("invitation", this.getClass()));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("supplierInvitationId", supplierInvitationId); //供应商入围id
            showParameter.setCustomParam("bidProjectId", bidProjectId);//项目id
            showParameter.setCustomParam("unsendSupplierEntryList", unsendSupplierEntryList); //未邀请的供应商
            showParameter.setPkId(invitationId); //邀请函pkid
            // Chinese locales format the operation name into the template. Other locales join the
            // caption and the name with a space.
            if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
                showParameter.setCaption(String.format(
                        ResManager.loadKDString("邀请函%1$s", "SupplierInvitationList_125", "scm-bid-formplugin"),
                        operateName));
            } else {
                showParameter.setCaption(ResManager.loadKDString("邀请函", "SupplierInvitationList_25",
                        "scm-bid-formplugin") + " " + operateName);
            }
            showParameter.setStatus(invitationId == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
            this.getView().showForm(showParameter);

        }

    }

    /**
     * Opens the project's most recently published invitation, meaning status "B" ordered by
     * publishdate, in view mode. If none exists, the pkId stays null.
     */
    private void invitationView(ListSelectedRow selectRow) {

        Object supplierInvitationId = selectRow.getPrimaryKeyValue();

        String operateName = ResManager.loadKDString("查看", "SupplierInvitationList_26", "scm-bid-formplugin");
        OperationStatus operateStattus = OperationStatus.VIEW;
        DynamicObject supplierInvitation = suppInviService.getSupplierInvitationById((Long) supplierInvitationId);
        DynamicObject bidProject = supplierInvitation.getDynamicObject("bidProject");
        Object bidProjectId = null;
        Object invitationId = null;
        QFilter qFilter;
        if (bidProject != null) {
            bidProjectId = bidProject.getPkValue();
            // 查询项目下最新发布的邀请函
            qFilter = new QFilter("bidproject.id", "=", bidProjectId);
            QFilter statusFilter = new QFilter("status", "=", "B");
            DynamicObjectCollection invitationColl = QueryServiceHelper.query(
                    "bid_invitation", "id,status",
                    new QFilter[]{qFilter, statusFilter}, "publishdate desc");
            if (invitationColl != null && invitationColl.size() > 0) {
                invitationId = invitationColl.get(0).get("id");
            }
        }
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(FormTypeConstants.getFormConstant("invitation", this.getClass()));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("supplierInvitationId", supplierInvitationId); // 供应商入围id
        showParameter.setCustomParam("bidProjectId", bidProjectId);// 项目pkid
        showParameter.setPkId(invitationId);
        showParameter.setCaption(String.format(
                ResManager.loadKDString("邀请函%1$s", "SupplierInvitationList_125", "scm-bid-formplugin"), operateName));
        showParameter.setStatus(operateStattus);
        this.getView().showForm(showParameter);
    }

    /**
     * The "enable" system parameter at the root organisation shows or hides the publish button.
     * When it is off, the add-shortlist button is hidden as well. When it is on, that button keeps
     * its configured visibility.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String appId = getAppId();
        boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");
        getView().setVisible(enable, "addinvitation");
        if (!enable) {
            getView().setVisible(false, "tblagaininvitation");
        }
    }

    /**
     * The supplierenrollqty column's visibility value follows the same "enable" parameter.
     * sourcebillid is always given 0.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<IListColumn> columnList = args.getListColumns();
        String appId = getAppId();
        boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");
        for (IListColumn item : columnList) {
            String fieldName = item.getListFieldKey();
            if ("supplierenrollqty".equals(fieldName)) {
                item.setVisible(enable ? 63 : 0);
            } else if ("sourcebillid".equals(fieldName)) {
                item.setVisible(0);
            }
        }
    }

    /**
     * Replaces the default provider so that every page fetched for the list passes through
     * MyListDataProvider.getData.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new MyListDataProvider());
    }

    /**
     * An inner, non-static class, so it can reach the enclosing plugin's suppInviService while
     * computing columns.
     */
    class MyListDataProvider extends ListDataProvider {
        /**
         * Property path read from each row to decide whether the project uses public bidding.
         */
        private static final String BID_MODEL = "bidproject.bidmode";


        /**
         * Post-processes each page after the base query: it fills the enrolment count, fills
         * missing project names, and chooses the displayed step. An empty page is returned
         * unchanged.
         */
        @Override
        public DynamicObjectCollection getData(int startRow, int pageSize) {
            DynamicObjectCollection rows = super.getData(startRow, pageSize);
            if (rows.isEmpty()) {
                return rows;
            }
            // 如果报名，则列表显示报名供应商数量
            if (rows.get(0).getDataEntityType().getProperties().containsKey("supplierenrollqty")) {
                Set<Long> idSet = new HashSet<>();
                for (DynamicObject row : rows) {
                    // One set is reused for every row and is cleared so counts never leak between
                    // rows.
                    idSet.clear();
                    DynamicObject model = (DynamicObject) row.get(BID_MODEL);
                    Long id = row.getLong("id");
                    // For public bidding, the count is the number of distinct enrolled supplier
                    // ids across all enrolment sections, stored as text. Example: section 1 holds
                    // 101 and 102 and section 2 holds 101, giving "2". Other modes get null.
                    if (BidModeHelper.isPublicBiddingByModel(model)) {
                        // Each public-bidding row triggers its own bill load, because the
                        // enrolment entries are not part of the list query.
                        DynamicObject supplierEnrollObj = suppInviService.getSupplierInvitationById(id);
                        //从报名分录统计供应商
                        DynamicObjectCollection supplierEnrollEntry = supplierEnrollObj.getDynamicObjectCollection("bidenrollsection");
                        if (!supplierEnrollEntry.isEmpty()) {
                            for (int i = 0; i < supplierEnrollEntry.size(); i++) {
                                DynamicObject enrollEntry = supplierEnrollEntry.get(i);
                                DynamicObjectCollection supplierEnrollDetailColl = enrollEntry.getDynamicObjectCollection("supplierenrollentry");
                                for (DynamicObject supplierEnrollDetail : supplierEnrollDetailColl) {
                                    idSet.add(supplierEnrollDetail.getLong("enrollsupplier.id"));
                                }
                            }
                        }
                        row.set("supplierenrollqty", idSet.size() + "");
                    } else {
                        row.set("supplierenrollqty", null);
                    }

                    //兼容历史数据
                    String listProjectName = row.getString("listprojectname");
                    if (StringUtils.isEmpty(listProjectName)) {
                        row.set("listprojectname", row.get("bidproject.name"));
                    }

                    // Add-shortlist bills in SAVE, SUBMIT or AUDITING status show the step
                    // SupplierInvitation. All other rows mirror the project's current step. This
                    // column is the one whose hyperlink opens the project process form.
                    if (SupplierInvitationUtil.isAgainSupplierInvitation(row)) {
                        String billStatus = row.getString("billstatus");
                        if (BillStatusEnum.SAVE.getVal().equals(billStatus) || BillStatusEnum.SUBMIT.getVal().equals(billStatus) || BillStatusEnum.AUDITING.getVal().equals(billStatus)) {
                            //增补入围显示为供应商入围
                            row.set("listcurrentstep", "SupplierInvitation");
                        } else {
                            row.set("listcurrentstep", row.get("bidproject.currentstep"));
                        }
                    } else {
                        row.set("listcurrentstep", row.get("bidproject.currentstep"));
                    }
                }
            }
            return rows;
        }
    }

}
