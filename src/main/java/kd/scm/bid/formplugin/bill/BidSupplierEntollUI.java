/*
 * Fills a supplier enrollment form for one bid project and lets the user open winning-bid details
 * for an enrolled supplier. afterBindData reads the project id from the show parameters and
 * queries one supplier invitation. setBidProject then fills the header fields and calls
 * setSupplierEnrollEntry, which builds one entryentity row per section and one subentryentity row
 * per enrolled supplier under it. The enrollwonqty hyperlink in subentryentity checks a permission
 * and the supplier's win count, then opens a list of winning decisions. A successful
 * savesupplierenroll closes the form.
 */
package kd.scm.bid.formplugin.bill;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.basedata.ISupplierStatisticService;
import kd.scm.bid.business.basedata.serviceImpl.SupplierStatisticServiceImpl;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.bill.ISupplierInvitationService;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.SupplierInvitationServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 * 供应商报名信息展示插件
 */
public class BidSupplierEntollUI extends AbstractFormPlugin implements HyperLinkClickListener{
    // 初始化供应商邀请服务类
    protected ISupplierInvitationService supplierInvitationService = new SupplierInvitationServiceImpl();
    /**
     * Used only to read the project's enablemultisection flag, which decides the split container
     * layout.
     */
    protected IBidProjectService projectService = new BidProjectServiceImpl();
    /**
     * Starts as the localized "enrolling" label; setBidProject replaces it with "closed" once the
     * deadline has passed, so the value lives for the life of this plugin instance.
     */
    private String status = ResManager.loadKDString("报名中", "BidSupplierEntollUI_0", "scm-bid-formplugin",
            new Object[]{});

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Passed by the opener; when it is absent nothing is queried and the form stays empty.
        Object projectId = this.getView().getFormShowParameter().getCustomParam("bidProjectId");
        if (projectId != null) {
            QFilter qFilter = new QFilter("bidproject.id", "=", projectId);
            // The bidProject.* fields are read through the invitation's project reference, so one
            // query yields both the header values and the invitation id.
            String selectedFields = "bidProject.name,bidProject.enrolldeadline,id,billstatus";
            DynamicObject supplierInvitation = QueryServiceHelper.queryOne(
                    FormTypeConstants.getFormConstant("supplierinvitation", getClass()), selectedFields,
                    new QFilter[] {qFilter});
            // The id goes through toString and parseLong, so a Long or a numeric string both work;
            // a non-numeric value throws NumberFormatException.
            setBidProject(supplierInvitation, Long.parseLong(projectId.toString()));
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here routes clicks on subentryentity hyperlink columns, such as
        // enrollwonqty, to hyperLinkClick; the null check lets a layout without this control still
        // load.
        SubEntryGrid supplierenrollentry = this.getView().getControl("subentryentity");
        if (supplierenrollentry != null) {
            supplierenrollentry.addHyperClickListener(this);
        }

    }

    private void setBidProject(DynamicObject supplierInvitation, Long projectId) {
        if (supplierInvitation == null) {
            return;
        }
        String name = supplierInvitation.getString("bidProject.name");
        Date enrolldeadline = supplierInvitation.getDate("bidProject.enrolldeadline");
        this.getModel().setValue("bidproject", name);
        this.getModel().setValue("enrolldeadline", enrolldeadline);
        Date newDate = new Date();
        // Enrollment counts as closed only when now is strictly after the deadline: a deadline of
        // 10:00 read at 10:01 gives "closed", and a missing deadline keeps the "enrolling" label.
        if (enrolldeadline != null && newDate.after(enrolldeadline)) {
            status = ResManager.loadKDString("已截止", "BidSupplierEntollUI_1", "scm-bid-formplugin",
                    new Object[]{});
        }
        this.getModel().setValue("status", status);
        // Each field set through the model is refreshed on the client one by one.
        this.getView().updateView("bidproject");
        this.getView().updateView("enrolldeadline");
        this.getView().updateView("status");
        // 填充供应商报名明细
        Long supplierInvitationId = supplierInvitation.getLong("id");
        // The entry grids are filled before the invitation id is written to the header.
        setSupplierEnrollEntry(supplierInvitationId, projectId);
        this.getModel().setValue("supplierinvitationid", supplierInvitationId);
        this.getView().updateView("supplierinvitationid");
        // Only the DISBEGIN and SAVE statuses keep the form editable; any other status, including
        // a null one, hides btnok and switches the form to view mode.
        if (!BillStatusEnum.DISBEGIN.getVal().equals(supplierInvitation.getString("billstatus"))
                && !BillStatusEnum.SAVE.getVal().equals(supplierInvitation.getString("billstatus"))) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"btnok"});
            this.getView().setStatus(OperationStatus.VIEW);
        }

    }

    private void setSupplierEnrollEntry(Long supplierInvitationId, Long projectId) {
        // Loads the full invitation; its bidenrollsection collection holds one row per section,
        // and each row nests its suppliers in supplierenrollentry.
        DynamicObject supplierEnroll = supplierInvitationService.getSupplierInvitationById(supplierInvitationId);
        DynamicObjectCollection supplierEnrollEntry = supplierEnroll.getDynamicObjectCollection("bidenrollsection");
        DynamicObject bidProject = projectService.getBidProjectById(projectId, "id,enablemultisection");
        // 初始化供应商统计服务类
        ISupplierStatisticService suppStatService = new SupplierStatisticServiceImpl();
        // The app id prefixes the statistic entity name, giving appId + "_supplierstatistic".
        String appId = this.getModel().getDataEntityType().getAppId();
        // With no sections, no rows are added and the grids, first-row selection and split layout
        // are left untouched.
        if (!supplierEnrollEntry.isEmpty()) {
            for (int i = 0; i < supplierEnrollEntry.size(); i++) {
                DynamicObject enrollEntry = supplierEnrollEntry.get(i);
                DynamicObjectCollection supplierEnrollDetailColl =
                        enrollEntry.getDynamicObjectCollection("supplierenrollentry");
                // Each section gets its own parent row, which holds its id and name.
                int entryRow = this.getModel().createNewEntryRow("entryentity");
                this.getModel().setValue("entrysectionid", enrollEntry.get("id"), entryRow);
                this.getModel().setValue("entrysectionname", enrollEntry.get("entrysectionname"), entryRow);
                for (int j = 0; j < supplierEnrollDetailColl.size(); j++) {
                    DynamicObject detail = supplierEnrollDetailColl.get(j);
                    DynamicObject enrollsupplier = detail.getDynamicObject("enrollsupplier");
                    // Making the new section row current before each createNewEntryRow puts the
                    // sub row under that section. Because the parent row is new, its sub rows
                    // start at 0, so index j addresses the row just created; a section with three
                    // suppliers fills sub rows 0, 1 and 2.
                    this.getModel().setEntryCurrentRowIndex("entryentity", entryRow);
                    this.getModel().createNewEntryRow("subentryentity");
                    this.getModel().setValue("enrollid", detail.get("id"), j);
                    this.getModel().setValue("enrollsupplier", enrollsupplier, j);
                    this.getModel().setValue("enrollsuppliercontact", detail.get("enrollsuppliercontact"), j);
                    this.getModel().setValue("enrollcontactphone", detail.get("enrollcontactphone"), j);
                    this.getModel().setValue("enrollemail", detail.get("enrollemail"), j);
                    this.getModel().setValue("enrolladdress", detail.get("enrolladdress"), j);
                    this.getModel().setValue("enrollfax", detail.get("enrollfax"), j);
                    this.getModel().setValue("isinvitation", detail.get("isinvitation"), j);
                    this.getModel().setValue("enrollsuppliercomment", detail.get("enrollsuppliercomment"), j);
                    this.getModel().setValue("announcement", detail.get("announcement"), j);
                    // 将供应商报名信息中的附件赋值给供应商报名明细
                    DynamicObjectCollection newAttachFiles =
                            (DynamicObjectCollection) this.getModel().getValue("registerattachfile", j);
                    DynamicObjectCollection oldAttachFiles = detail.getDynamicObjectCollection("registerattachfile");
                    oldAttachFiles.stream().forEach(item -> {
                        DynamicObject inviteAttach = newAttachFiles.addNew();
                        inviteAttach.set("fbasedataid", item.getDynamicObject("fbasedataid"));
                    });
                    // Every loaded supplier is marked as registered and recommended, whatever the
                    // stored detail holds.
                    this.getModel().setValue("isregister", Boolean.TRUE, j);
                    this.getModel().setValue("isrecommend", Boolean.TRUE, j);
                    // The supplier's statistic record is looked up by supplier id in the
                    // app-specific entity. Its id is stored on the row so hyperLinkClick can later
                    // read wonqty from it.
                    DynamicObject supplierStatistic =
                            suppStatService.getSupplierStatistic(enrollsupplier.getLong("id"), appId + "_supplierstatistic");
                    this.getModel().setValue("enrollsupplierstatistic", supplierStatistic.get("id"), j);
                }
            }
            // Both grids are refreshed once, after all rows are built, rather than per row.
            this.getView().updateView("subentryentity");
            this.getView().updateView("entryentity");
            clickFristRows();
            SplitContainer splitContainer = (SplitContainer) this.getControl("splitcontainerap");
            // The left pane of the split container is set by the project's enablemultisection
            // flag: true is passed when the project has no multiple sections, false otherwise.
            if (!bidProject.getBoolean("enablemultisection")) {
                splitContainer.changeFlexStatus(SplitDirection.left, true);
            } else {
                splitContainer.changeFlexStatus(SplitDirection.left, false);
            }
        }

    }

    /**
     * 默认选中第一行
     */
    private void clickFristRows() {
        IDataModel dataModel = this.getModel();
        int sectionRowCount = dataModel.getEntryRowCount("entryentity");
        if (sectionRowCount > 0) {
            EntryGrid entryEntityGrid = (EntryGrid) this.getControl("entryentity");
            // Selects the first section row when the form opens.
            entryEntityGrid.selectRows(0, true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only a successful savesupplierenroll closes the view; a failed save leaves the form
        // open.
        if (StringUtils.equals(operateKey, "savesupplierenroll")
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            this.getView().close();
        }
    }

    /**
     * Handles only enrollwonqty clicks. The order is: permission check, then the statistic must
     * exist with wonqty above zero, and only then is the list opened.
     */
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldName = event.getFieldName();
        if("enrollwonqty".equals(fieldName)){
            // 校验查看中标明细权限
            IFormView view = this.getView();
            String formId = view.getFormShowParameter().getFormId();
            long curOrgId = RequestContext.get().getOrgId();
            String appId = BidBillEdit.getAppId(view, formId);
            String pernNumber = "QXX1100";
            // Checks permission item QXX1100 for the current org, the app resolved by BidBillEdit
            // and this form id; without it a tip is shown and nothing opens.
            boolean hasPerm = BidBillEdit.checkPermission(pernNumber, curOrgId, appId, formId);
            if (!hasPerm) {
                view.showTipNotification(ResManager.loadKDString("无查看中标详情权限", "BidSupplierEntollUI_2",
                        "scm-bid-formplugin", new Object[]{}));
                return;
            }
            // The current subentryentity row is the row whose link was clicked, so the statistic
            // and supplier below are read from it.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("subentryentity");
            //供应商统计
            DynamicObject supplierstatisticInfo = (DynamicObject)this.getModel().getValue("enrollsupplierstatistic", rowIndex);
            if(null == supplierstatisticInfo) {
                view.showTipNotification(ResManager.loadKDString("暂无中标信息", "BidSupplierEntollUI_3", "scm-bid-formplugin", new Object[]{}));
                return;
            }
            int wonqty = supplierstatisticInfo.getInt("wonqty");
            // A missing statistic and a win count of zero or less both show the same "no winning
            // info" tip.
            if(wonqty <=0 ) {
                view.showTipNotification(ResManager.loadKDString("暂无中标信息", "BidSupplierEntollUI_3", "scm-bid-formplugin", new Object[]{}));
                return;
            }
            DynamicObject supplierInfo = (DynamicObject)this.getModel().getValue("enrollsupplier", rowIndex);
            Map<String, Object> otherParam = new HashMap<>();
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // orgid is forwarded from this form's own custom params. The supplier key is spelled
            // supperid and is added only when the row has a supplier.
            Object orgid = formShowParameter.getCustomParam("orgid");
            otherParam.put("orgid", orgid);
            if(supplierInfo != null) {
                otherParam.put("supperid", supplierInfo.getPkValue());
            }
            viewBiddingDetails(view, otherParam);
        }
    }

    /**
     * Opens a bos_list of the winning-decision bill in a new main tab, with the list filter set to
     * the supplierentry entity and otherParam passed as custom params.
     */
    public void viewBiddingDetails(IFormView view, Map<String,Object> otherParam) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_list");
        String billFormId = this.getOpenBillFormId();
        showParameter.setBillFormId(billFormId);
        showParameter.setCustomParams(otherParam);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getListFilterParameter().setSelectEntity("supplierentry");
        view.showForm(showParameter);
    }

    protected String getOpenBillFormId() {
        String billFormId = "bid_decisionwinning";
        String formId = this.getView().getFormShowParameter().getFormId();
        if (formId != null) {
            // The prefix is the text before the first underscore: a form id such as rebm_x gives
            // rebm_decisionwinning, and any other prefix, or an id without an underscore, keeps
            // bid_decisionwinning.
            String split = formId.split("_")[0];
            if ("rebm".equals(split)) {
                billFormId = "rebm_decisionwinning";
            }
        }
        return billFormId;
    }
}
