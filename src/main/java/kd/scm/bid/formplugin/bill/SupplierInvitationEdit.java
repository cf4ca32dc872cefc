/*
 * Drives the edit form of a supplier shortlist bill: it shows or hides toolbar items, columns and
 * panels by bid mode, bill status and the app's "enable" system parameter, checks each toolbar
 * operation before it runs, and refreshes the view after it succeeds. When the form is opened with
 * a sourcebillid custom parameter, beforeBindData turns it into a supplementary shortlist by
 * copying the source bill's supplier rows and enrolment applicants, merged with announcement
 * suppliers, open-bid exclusions and tender statuses. beforeDoOperation may cancel an operation
 * and ask for confirmation; confirmCallBack then re-invokes it with an option flag or cache marker
 * that lets the second pass through. The page cache links steps that run at different times: the
 * isAgainInvitation marker, the submit confirmation result, the supplier selection skip flag, and
 * supplier and invitation ids that deleteentry queues and afterDoOperation later uses.
 */
package kd.scm.bid.formplugin.bill;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.basedata.ISupplierStatisticService;
import kd.scm.bid.business.basedata.serviceImpl.SupplierStatisticServiceImpl;
import kd.scm.bid.business.bill.IQuestionClarifyService;
import kd.scm.bid.business.bill.ISupplierInvitationService;
import kd.scm.bid.business.bill.serviceImpl.QuestionClarifyServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.SupplierInvitationServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.formplugin.bill.helper.OrgUnitHelper;
import kd.scm.bid.formplugin.bill.helper.SystemParamHelper;
import kd.scm.bid.formplugin.bill.helper.BidModeHelper;
import kd.scm.bid.formplugin.bill.util.PartnerUserDealHelper;
import kd.scm.bid.formplugin.bill.util.SupplierInvitationUtil;
import kd.scm.bid.formplugin.util.ReBackBidUtil;

/**
 * Listens for F7 selection on the supplier and partner fields and for clicks on the section,
 * enrolment and supplier grids; registerListener wires all of these, and the two cell click
 * handlers are empty.
 */
public class SupplierInvitationEdit extends BidBillEdit implements BeforeF7SelectListener, AfterF7SelectListener, CellClickListener {

    /**
     * Reloads the stored bill by primary key, so the checks in beforeDoOperation and addInvitation
     * see saved data rather than unsaved edits on the page.
     */
    protected ISupplierInvitationService service = new SupplierInvitationServiceImpl();
    /**
     * Page cache key. Its value is supplier primary keys, each followed by '#', such as
     * "1001#1002#"; deleteentry appends to it and a later successful save reads it and then
     * removes it.
     */
    private static final String needDeleteInvitationSupplierIds = "needDeleteInvitationSupplierIds";
    private static final IQuestionClarifyService questionClarifyService = new QuestionClarifyServiceImpl();
    /**
     * Partner field on the supplier rows; only this key is passed to the partner helper in
     * beforeF7Select and afterF7Select.
     */
    private static final String SUPPLIER_ENTRY_F7 = "projectpartner";
    /**
     * Partner field on the enrolment rows; it gets the same listeners but is not routed to the
     * helper, and insertSupplierEntry copies its value into projectpartner.
     */
    private static final String SUPPLIER_ENROLL_F7 = "baoprojectpartner";
    /**
     * Supplies the statistic record for each supplier that againSupplierInvitationData rebuilds;
     * the entity name is the app id plus "_supplierstatistic".
     */
    private ISupplierStatisticService suppStatService = new SupplierStatisticServiceImpl();
    private PartnerUserDealHelper helper = new PartnerUserDealHelper();

    /**
     * Runs before the view is bound. It first sets controls by bid mode, then picks the source
     * bill id and, only on the first pass for a supplementary page, copies the source bill's
     * supplier and enrolment data into the model before the bind.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
        if(bidProject != null) {
            DynamicObject bidMode = bidProject.getDynamicObject("bidmode");
            if(bidMode != null) {
                // For public bidding the isrecommend cell is locked row by row and both extraction
                // buttons are hidden; any other bid mode shows the buttons. With no project or bid
                // mode, nothing here changes.
                boolean flag = BidModeHelper.isPublicBiddingByModel(bidMode);
                if(flag) {
                    // 公告竞价本面“是否推荐入围”不可编辑
                    DynamicObjectCollection sectionColl = dataEntity.getDynamicObjectCollection("bidsection");
                    // The row index j restarts at zero in each section, so setEnable is called for
                    // row positions 0..n-1 of the largest section.
                    for (int i = 0; i < sectionColl.size(); i++) {
                        DynamicObjectCollection entry = sectionColl.get(i).getDynamicObjectCollection("supplierentry");
                        for(int j=0; j< entry.size(); j++) {
                            this.getView().setEnable(Boolean.FALSE, j, new String[] {"isrecommend"});
                        }
                    }
                    this.getView().setVisible(Boolean.FALSE, new String[]{"extractsupplier"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"extracthistory"});
                } else {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"extractsupplier"});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"extracthistory"});
                }
            }
        }

        /** 源单据ID：优先取打开参数，其次取单据字段 */
        Long customSourceBillId = (Long) this.getView().getFormShowParameter().getCustomParam("sourcebillid");
        Long viewSourceBillId = dataEntity.getLong("sourcebillid");

        // The open parameter takes priority over the saved field. For a supplementary page opened
        // from the toolbar the parameter carries the source id; for a saved bill reopened later,
        // only the field holds it.
        Long sourceBillId = null;
        if (customSourceBillId == null) {
            sourceBillId = viewSourceBillId;
        } else {
            sourceBillId = customSourceBillId;
        }

        // A missing or zero source id marks an ordinary shortlist, so the invalid flag and tender
        // status columns are hidden; they mean something only for a bill built from a source.
        if (sourceBillId == null || sourceBillId.intValue() == 0) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"invalidflag"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"tenderstatus"});
        } else {
            // The copy below runs only when the id came from the open parameter and the cache does
            // not hold "1". The marker is set before copying, so a later bind on the same page
            // keeps the user's edits instead of rebuilding the rows.
            boolean flag = true;
            String isAgainInvitation = this.getPageCache().get("isAgainInvitation");
            if (!StringUtils.isEmpty(isAgainInvitation)) {
                if ("1".equals(isAgainInvitation)) {
                    flag = false;
                }
            }
            // 判断是增补供应商详情
            if (customSourceBillId != null && flag) {
                this.getPageCache().put("isAgainInvitation", "1");
                // 隐藏提交、发送邀请函等菜单
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_submit", "addinvitation", "baritemap1", "baritemap"});
                //设置供应商入围的数据为源头单据里面供应商入围的数据
                againSupplierInvitationData(customSourceBillId);
                // 增补供应商报名信息
                againSupplierApplyuser(customSourceBillId);
            }
            // Any bill with a source, supplementary or not, shows the invalid flag and tender
            // status columns.
            this.getView().setVisible(Boolean.TRUE, new String[]{"invalidflag"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"tenderstatus"});
        }
    }


    /**
     * 增补供应商报名信息
     *
     * @param sourceBillId
     **/
    public void againSupplierApplyuser(Long sourceBillId) {
        // Copies each enrolment row's applyuser from the source bill into the current bill. Rows
        // are paired purely by position: section index i and row index k in the source must exist
        // at the same indexes here.
        DynamicObject supplierInvitation = BusinessDataServiceHelper.loadSingle(sourceBillId, FormTypeConstants.getFormConstant("supplierinvitation", this.getClass()));
        //新的报名包集合
        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
        DynamicObjectCollection newDidenrollsection = dataEntity.getDynamicObjectCollection("bidenrollsection");
        //旧的报名包集合
        DynamicObjectCollection oldDidenrollsection = supplierInvitation.getDynamicObjectCollection("bidenrollsection");
        // A source with no enrolment sections leaves the current bill as it is and skips the view
        // refresh.
        if (oldDidenrollsection == null || oldDidenrollsection.size() <= 0) {
            return;
        }
        for (int index = 0; index < oldDidenrollsection.size(); index++) {
            DynamicObject newBidSection = newDidenrollsection.get(index);
            DynamicObject oldBidSection = oldDidenrollsection.get(index);

            //新的报名明细和旧的报名明细
            DynamicObjectCollection newEntry = newBidSection.getDynamicObjectCollection("supplierenrollentry");
            DynamicObjectCollection oldEntry = oldBidSection.getDynamicObjectCollection("supplierenrollentry");

            for (int entryIndex = 0; entryIndex < oldEntry.size(); entryIndex++) {
                DynamicObject oldRow = oldEntry.get(entryIndex);
                DynamicObject applyuser = oldRow.getDynamicObject("applyuser");
                if (applyuser != null) {
                    // Only non-null applicants are copied, so a target row keeps its own value
                    // where the source row has none.
                    newEntry.get(entryIndex).set("applyuser", applyuser);
                }
            }
        }
        // Both the section grid and the row grid are refreshed, because the copied values sit in
        // rows under several sections.
        this.getView().updateView("bidenrollsection");
        this.getView().updateView("supplierenrollentry");
    }

    /**
     * 增补供应商入围名单
     *
     * @param sourceBillId
     **/
    public void againSupplierInvitationData(Long sourceBillId) {
        // Rebuilds every section's supplier rows for a supplementary bill. The supplier list is
        // the union of the source shortlist and the latest announcement, and each row is enriched
        // with invitation status, recommendation, exclusion, tender status and contact data. All
        // lookup maps use the key section name followed directly by supplier primary key, such as
        // "Lot A" and 1001 giving "Lot A1001".
        DynamicObject supplierInvitation = BusinessDataServiceHelper.loadSingle(sourceBillId, FormTypeConstants.getFormConstant("supplierinvitation", this.getClass()));
        // With no stored source bill the rows are left untouched; only the view and row colours
        // are refreshed.
        if (supplierInvitation == null) {
            this.getView().updateView("supplierentry");
            this.updateBackCroundColour();
            return;
        }
        // Resets the header for a new round of the source: rounds 0, billstatus set to SAVE, and
        // the source's status kept in sourcebillstatus.
        this.getModel().setValue("sourcebillid", sourceBillId);

        //获取项目
        DynamicObject bidProject = supplierInvitation.getDynamicObject(BID_PROJECT);
        //获取招标环节
        String currentStep = SupplierInvitationUtil.getSupplierInvitationBidStep(supplierInvitation);
        this.getModel().setValue("bidstep", currentStep);
        this.getModel().setValue("rounds", 0);
        this.getModel().setValue("sourcebillstatus", supplierInvitation.getString("billstatus"));
        this.getModel().setValue("billstatus", BillStatusEnum.SAVE.getVal());
        // sortfield joins the project id text and the current time in milliseconds; for project 42
        // at time 1234 the value would be "421234".
        this.getModel().setValue("sortfield", bidProject.getString("id") + (new Date().getTime()));
        //业务表单
        String appId = this.getModel().getDataEntityType().getAppId();
        //操作公告的信息
        String selectSectionString = "bidmode,bidsection,bidsection.seq,bidsection.sectionname,supplierentry,supplierentry.supplier,supplierentry.suppliercontact,supplierentry.contactphone,supplierentry.suppliercomment,supplierentry.supplierstatistic,supplierentry.invitationstatus,supplierentry.isnew";
        // Open records need only section names, suppliers and the exclusion flag, so their select
        // list is shorter than the announcement's.
        String selectOpenSectionString = "bidmode,bidsection,bidsection.seq,bidsection.sectionname,supplierentry,supplierentry.supplier," +
                "supplierentry.supplier_isinvalid";
        DynamicObject[] bidOpenDatas = null;
        DynamicObject bidPublishData = null;
        DynamicObject bidInvData = null;
        // The app id picks the entity family: "bid" reads bid_ entities and every other id reads
        // rebm_ entities. Open records are limited to round 0, and the announcement to the row
        // with isnewbill true.
        if ("bid".equals(appId)) {
            bidOpenDatas = BusinessDataServiceHelper.load("bid_bidopen", selectOpenSectionString, new QFilter[]{new QFilter(BID_PROJECT, "=", bidProject.getPkValue()), new QFilter("rounds", "=", 0)});
            bidPublishData = BusinessDataServiceHelper.loadSingle("bid_bidpublish", selectSectionString, new QFilter[]{new QFilter(BID_PROJECT, "=", bidProject.getPkValue()), new QFilter("isnewbill", "=", true)});
            // The source is loaded again by its explicit entity name so that its supplier rows,
            // statuses and attachments are complete for the copy below.
            bidInvData = BusinessDataServiceHelper.loadSingle(sourceBillId, "bid_supplierinvitation");
        } else {
            bidOpenDatas = BusinessDataServiceHelper.load("rebm_bidopen", selectOpenSectionString, new QFilter[]{new QFilter(BID_PROJECT, "=", bidProject.getPkValue()), new QFilter("rounds", "=", 0)});
            bidPublishData = BusinessDataServiceHelper.loadSingle("rebm_bidpublish", selectSectionString, new QFilter[]{new QFilter(BID_PROJECT, "=", bidProject.getPkValue()), new QFilter("isnewbill", "=", true)});
            bidInvData = BusinessDataServiceHelper.loadSingle(sourceBillId, "rebm_supplierinvitation");
        }


        // 查询供应商的投标状态
        String selectFields = "bidproject, supplier, entry,entry.sectionname, entry.projectsection, entry.sectionstatus, ispublicbid, tenderstatus";
        // 定义对象
        DynamicObject[] myTenderArr = null;
        // 查询对象
        if ("bid".equals(appId)) {
            // Tender records are read only for the "bid" and "rebm" apps; for any other app
            // myTenderArr stays null and every row later shows "-" as its tender status.
            myTenderArr = BusinessDataServiceHelper.load("ten_mytender", selectFields, new QFilter[]{new QFilter("bidproject", "=", bidProject.getPkValue())});
        } else if ("rebm".equals(appId)) {
            myTenderArr = BusinessDataServiceHelper.load("resp_mytender", selectFields, new QFilter[]{new QFilter("bidproject", "=", supplierInvitation.getDynamicObject(BID_PROJECT).getPkValue())});
        }
        // Converts the array into a list so an app with no tender query yields an empty loop
        // rather than a null array.
        ArrayList<DynamicObject> targetMyTenderArr = new ArrayList<>();
        if (myTenderArr != null) {
            for (DynamicObject aMyTender : myTenderArr) {
                targetMyTenderArr.add(aMyTender);
            }
        }
        // 组织数据
        HashMap<String, String> myTenderEntryMap = new HashMap<>();
        // Maps section name plus supplier key to the section status of that tender; entries with
        // an empty status are skipped, and a later tender for the same key overwrites an earlier
        // one.
        for (DynamicObject aMyTender : targetMyTenderArr) {
            DynamicObjectCollection myTenderEntryArr = aMyTender.getDynamicObjectCollection("entry");
            for (DynamicObject aMyTenderEntry : myTenderEntryArr) {
                String sectionstatus = aMyTenderEntry.getString("sectionstatus");

                if (!StringUtils.isEmpty(sectionstatus)) {
                    myTenderEntryMap.put(aMyTenderEntry.getString("sectionname") + ( aMyTender.getDynamicObject("supplier")).getPkValue(), sectionstatus);
                }

            }
        }
        //公告中各包的供应商
        HashMap<String, LinkedHashSet<String>> publishSectionSupplierMap = new HashMap<>();
        //公告中包名加供应商对应的分录
        HashMap<String, DynamicObject> publishSupplierMap = new HashMap<>();
        //公告信息
        if (bidPublishData != null) {
            // Collects, per announcement section, the supplier ids in announcement order, and
            // keeps each announcement row so its contact and isnew flag can be used later.
            // Sections with no supplier get no entry in the per-section map.
            DynamicObjectCollection publishSections = bidPublishData.getDynamicObjectCollection("bidsection");
            if (!CollectionUtils.isEmpty(publishSections)) {
                for (DynamicObject section : publishSections) {
                    String sectionName = section.getString("sectionname");
                    DynamicObjectCollection publishSupplierEntryList = section.getDynamicObjectCollection("supplierentry");
                    LinkedHashSet<String> bdSupplierIds = new LinkedHashSet<>();
                    for (DynamicObject publishSupplierEntry : publishSupplierEntryList) {
                        DynamicObject publishSupplier = publishSupplierEntry.getDynamicObject("supplier");
                        if (publishSupplier != null) {
                            bdSupplierIds.add(publishSupplier.getPkValue().toString());
                            publishSupplierMap.put(sectionName + publishSupplier.getPkValue(), publishSupplierEntry);
                        }
                    }
                    if (!CollectionUtils.isEmpty(bdSupplierIds)) {
                        publishSectionSupplierMap.put(sectionName, bdSupplierIds);
                    }
                }
            }
        }
        //开标记录中包名和供应商中有被排除的供应商
        Map<String, Boolean> invalidFlagMap = new HashMap<>();
        // Only excluded suppliers are recorded, always with true, so a missing key later means
        // "not excluded by any open record" of round 0.
        if (bidOpenDatas != null && bidOpenDatas.length > 0) {
            for (DynamicObject bidOpenData : bidOpenDatas) {
                DynamicObjectCollection openSections = bidOpenData.getDynamicObjectCollection("bidsection");
                if (!CollectionUtils.isEmpty(openSections)) {
                    for (DynamicObject section : openSections) {
                        String sectionName = section.getString("sectionname");
                        DynamicObjectCollection publishSupplierEntryList = section.getDynamicObjectCollection("supplierentry");
                        for (DynamicObject publishSupplierEntry : publishSupplierEntryList) {
                            DynamicObject publishSupplier = publishSupplierEntry.getDynamicObject("supplier");
                            boolean invalid = publishSupplierEntry.getBoolean("supplier_isinvalid");
                            if (publishSupplier != null && invalid) {
                                String key = sectionName + publishSupplier.getPkValue();
                                invalidFlagMap.put(key, true);
                            }
                        }
                    }
                }
            }
        }
        //入围信息
        DynamicObjectCollection invitationSections = bidInvData.getDynamicObjectCollection("bidsection");
        //入围信息中供应商名录
        HashMap<String, DynamicObject> supplierInvSupplierMap = new HashMap<>();
        //入围信息中的所有供应商
        Map<String, LinkedHashSet<String>> sectionSupplierIdMap = new HashMap<>();
        //入围中供应商的发送状态
        Map<String, String> invitationStatusMap = new HashMap<>();
        //入围中供应商是否推荐入围
        Map<String, Boolean> recommendMap = new HashMap<>();
        // Unlike the per-section sets, this set covers every section of the source; a supplier
        // shortlisted in any section is never marked as coming from the announcement.
        TreeSet<String> invSupplierIds = new TreeSet<>();
        LinkedHashSet<String> publishSupplierIds = new LinkedHashSet<>();

        // Walks the source sections in order and records, per supplier key, the row itself, its
        // invitation status and a recommendation flag.
        if (!CollectionUtils.isEmpty(invitationSections)) {
            for (DynamicObject section : invitationSections) {
                String sectionName = section.getString("sectionname");
                DynamicObjectCollection invSupplierEntryList = section.getDynamicObjectCollection("supplierentry");
                LinkedHashSet<String> sectionAllSupplierIds = new LinkedHashSet<>();
                for (DynamicObject invSupplierEntry : invSupplierEntryList) {
                    DynamicObject invSupplier = invSupplierEntry.getDynamicObject("supplier");
                    if (invSupplier != null) {
                        sectionAllSupplierIds.add(invSupplier.getPkValue().toString());
                        invSupplierIds.add(invSupplier.getPkValue().toString());
                        String key = sectionName + invSupplier.getPkValue();
                        supplierInvSupplierMap.put(key, invSupplierEntry);
                        invitationStatusMap.put(key, invSupplierEntry.getString("invitationstatus"));
                        //推荐入围标识
                        Boolean recommendFlag = false;
                        //判断是否已经存在公告列表中
                        Set<String> secNameAndSupIdSet = publishSupplierMap.keySet();
                        // A supplier is recommended if the announcement lists it under the same
                        // section name, or if its source row already has isrecommend set; either
                        // condition is enough.
                        if(!CollectionUtils.isEmpty(secNameAndSupIdSet) && secNameAndSupIdSet.contains(key)) {
                            recommendFlag = true;
                        }
                        //判断入围分录的推荐标识
                        if(!recommendFlag) {
                            boolean isRecommendEntry = invSupplierEntry.getBoolean("isrecommend");
                            if (isRecommendEntry) {
                                recommendFlag = true;
                            }
                        }
                        recommendMap.put(key, recommendFlag);
                    }
                }
                // Appends announcement suppliers after the source suppliers of the same section;
                // the LinkedHashSet keeps first-seen order and drops repeats. Source [S1,S2] and
                // announcement [S2,S3] give [S1,S2,S3].
                if (!CollectionUtils.isEmpty(publishSectionSupplierMap)) {
                    publishSupplierIds = publishSectionSupplierMap.get(sectionName);
                    if (!CollectionUtils.isEmpty(publishSupplierIds)) {
                        sectionAllSupplierIds.addAll(publishSupplierIds);
                    }
                }
                if (!CollectionUtils.isEmpty(sectionAllSupplierIds)) {
                    sectionSupplierIdMap.put(sectionName, sectionAllSupplierIds);
                }
            }
        }
        // The current bill's sections are matched to the source by section name. Each section's
        // rows are cleared and rebuilt in union order, so a section name missing from the union
        // map ends up with no rows.
        DynamicObjectCollection currentInvitationSection = this.getModel().getEntryEntity("bidsection");
        if (!CollectionUtils.isEmpty(currentInvitationSection)) {
            for (DynamicObject section : currentInvitationSection) {
                String sectionName = section.getString("sectionname");
                DynamicObjectCollection invSupplierEntryList = section.getDynamicObjectCollection("supplierentry");
                invSupplierEntryList.clear();
                int index = 1;
                LinkedHashSet<String> allSupplierIds = sectionSupplierIdMap.get(sectionName);
                if (!CollectionUtils.isEmpty(allSupplierIds)) {
                    for (String supplierId : allSupplierIds) {
                        // Every rebuilt row gets isnew false; only suppliers added later on this
                        // page count as new for deletion and the "nothing changed" checks.
                        DynamicObject supplierEntry = invSupplierEntryList.addNew();
                        supplierEntry.set("seq", index);
                        supplierEntry.set("isnew", false);
                        // Status rules: an announcement row flagged isnew gets " "; otherwise the
                        // source status is used, falling back to "UNSEND" when none is stored. S3
                        // that appears only in the announcement with isnew false therefore becomes
                        // "UNSEND".
                        String invitationStatus = " ";
                        // 公告中新增的供应商，则默认状态为 " "
                        DynamicObject publishSupplierEntry = publishSupplierMap.get(sectionName + supplierId);
                        if (publishSupplierEntry != null && publishSupplierEntry.getBoolean("isnew")) {
                            invitationStatus = " ";
                        } else {
                            if (!CollectionUtils.isEmpty(invitationStatusMap)) {
                                invitationStatus = invitationStatusMap.get(sectionName + supplierId);
                                if (StringUtils.isEmpty(invitationStatus)) {
                                    invitationStatus = "UNSEND";
                                }
                            } else {
                                invitationStatus = "UNSEND";
                            }
                        }
                        supplierEntry.set("invitationstatus", invitationStatus);
                        // Suppliers that come only from the announcement have no key in
                        // recommendMap and receive a null recommendation, as does every row when
                        // the source had no suppliers.
                        if (!recommendMap.isEmpty()) {
                            Boolean isRecommend = recommendMap.get(sectionName + supplierId);
                            supplierEntry.set("isrecommend", isRecommend);
                        }
                        // An exclusion from the open record wins. Without one, a "REJECTED" row
                        // gets an empty value and every other row gets false.
                        Boolean invalidFlag = invalidFlagMap.get(sectionName + supplierId);
                        if (invalidFlag != null) {
                            supplierEntry.set("invalidflag", invalidFlag);
                        } else {
                            if (invitationStatus.equals("REJECTED")) {
                                supplierEntry.set("invalidflag", "");
                            } else {
                                supplierEntry.set("invalidflag", false);
                            }
                        }

                        // 回显投标状态：只显示预投标、已投标、未投标，其余显示"-"
                        String myTenderStatus = myTenderEntryMap.get(sectionName + supplierId);
                        // Only the three listed statuses are shown as they are; any other value,
                        // or no tender at all, becomes "-", which the supplementary invitation
                        // check treats as not yet tendered.
                        if (!StringUtils.isEmpty(myTenderStatus) && ("PRETENDERED".equals(myTenderStatus) || "TENDERED".equals(myTenderStatus) || "UNTENDERED".equals(myTenderStatus))) {
                            supplierEntry.set("tenderstatus", myTenderStatus);
                        } else {
                            supplierEntry.set("tenderstatus", "-");
                        }
                        // 判断供应商的来源：不在入围信息中但在公告信息中的供应商标记为来自公告
                        LinkedHashSet<String> sectionPublishSupplierIds = publishSectionSupplierMap.get(sectionName);
                        // For example, S3 in the announcement but in no source section gets
                        // isfrompublish true, while S2, which is in both, gets false.
                        if (!invSupplierIds.contains(supplierId) && sectionPublishSupplierIds != null && sectionPublishSupplierIds.contains(supplierId)) {
                            supplierEntry.set("isfrompublish", true);
                        } else {
                            supplierEntry.set("isfrompublish", false);
                        }
                        DynamicObjectCollection bdSupplierLinkManList = null;
                        DynamicObject bdSupplierInfo = null;
                        // The supplier master is loaded once per row, from resm_official_supplier
                        // for "rebm" and bd_supplier otherwise, with each entity's own field names
                        // for the linkman data.
                        if ("rebm".equals(appId)) {
                            bdSupplierInfo = BusinessDataServiceHelper.loadSingle(supplierId, "resm_official_supplier", "name,company_address,entry_linkman.contactperson,entry_linkman.contactphone,entry_linkman.isdefault_linkman,entry_linkman.contactfax,entry_linkman.contactemail");
                        } else {
                            bdSupplierInfo = BusinessDataServiceHelper.loadSingle(supplierId, "bd_supplier", "id,name,entry_linkman.contactperson,entry_linkman.isdefault_linkman,entry_linkman.phone,entry_linkman.fax,entry_linkman.email,entry_linkman.invalid");
                        }
                        // A supplier already in this source section keeps its contact, invitation
                        // and registration data, and its attachments are copied by adding a new
                        // attachment row for each source attachment's fbasedataid.
                        DynamicObject invSupplierEntry = supplierInvSupplierMap.get(sectionName + supplierId);

                        if (invSupplierEntry != null) {
                            BizLog.log(ResManager.loadKDString("增补入围从入围带入的供应商设置联系人信息： ", "SupplierInvitationEdit_1", "scm-bid-formplugin", new Object[0])
                                    + invSupplierEntry.get("suppliercontact"));
                            supplierEntry.set("suppliercontact", invSupplierEntry.get("suppliercontact"));
                            supplierEntry.set("contactphone", invSupplierEntry.get("contactphone"));
                            supplierEntry.set("email", invSupplierEntry.get("email"));
                            supplierEntry.set("fax", invSupplierEntry.get("fax"));
                            supplierEntry.set("address", invSupplierEntry.get("address"));
                            supplierEntry.set("invitation", invSupplierEntry.get("invitation"));
                            supplierEntry.set("invitationuser", invSupplierEntry.get("invitationuser"));
                            supplierEntry.set("extractcomment", invSupplierEntry.get("extractcomment"));
                            supplierEntry.set("ispatchsupplier", invSupplierEntry.get("ispatchsupplier"));
                            supplierEntry.set("isregister", invSupplierEntry.get("isregister"));
                            supplierEntry.set("announcementid", invSupplierEntry.get("announcementid"));
                            supplierEntry.set("projectpartner", invSupplierEntry.get("projectpartner"));
                            // 供应商附件 供应商入围中录入的
                            DynamicObjectCollection newInviteAttachFiles = supplierEntry.getDynamicObjectCollection("inviteattachfile");
                            // Each new attachment row points at the same file base data as the
                            // source row.
                            DynamicObjectCollection oldInviteAttachFiles = invSupplierEntry.getDynamicObjectCollection("inviteattachfile");
                            oldInviteAttachFiles.stream().forEach(item -> {
                                DynamicObject inviteAttach = newInviteAttachFiles.addNew();
                                inviteAttach.set("fbasedataid", item.getDynamicObject("fbasedataid"));
                            });
                        }else{
                            // For a supplier new to this section, contact and phone come from the
                            // announcement row if there is one; isFlag false then stops the
                            // master's default linkman from overwriting them, though email and fax
                            // still come from the master.
                            boolean isFlag = true;
                            if (publishSupplierEntry != null) {
                                supplierEntry.set("suppliercontact", publishSupplierEntry.get("suppliercontact"));
                                supplierEntry.set("contactphone", publishSupplierEntry.get("contactphone"));
                                isFlag = false;
                            }
                            if ("rebm".equals(appId)) {
                                bdSupplierLinkManList = bdSupplierInfo.getDynamicObjectCollection("entry_linkman");
                                supplierEntry.set("address",bdSupplierInfo.getString("company_address"));
                                // For "rebm" the address comes from the supplier's
                                // company_address, and every default linkman row is applied in
                                // turn, so with several defaults the last one wins.
                                if (bdSupplierLinkManList != null && bdSupplierLinkManList.size() > 0) {
                                    for (DynamicObject linkman : bdSupplierLinkManList) {
                                        if (linkman.getBoolean("isdefault_linkman")) {
                                            if(isFlag) {
                                                supplierEntry.set("suppliercontact", linkman.get("contactperson"));
                                                supplierEntry.set("contactphone", linkman.get("contactphone"));
                                            }
                                            supplierEntry.set("email", linkman.get("contactemail"));
                                            supplierEntry.set("fax", linkman.get("contactfax"));
                                        }
                                    }
                                }
                            } else {
                                bdSupplierLinkManList = bdSupplierInfo.getDynamicObjectCollection("entry_linkman");
                                // For bd_supplier only default linkmen that are not marked invalid
                                // are used; the contact name is read as the localized value of
                                // contactperson.
                                if (bdSupplierLinkManList != null && bdSupplierLinkManList.size() > 0) {
                                    for (DynamicObject linkman : bdSupplierLinkManList) {
                                        Boolean invalid = linkman.getBoolean("invalid");
                                        Boolean isDefaultLinkman = linkman.getBoolean("isdefault_linkman");
                                        if (isDefaultLinkman && !invalid) {
                                            if(isFlag) {
                                                supplierEntry.set("suppliercontact", linkman.getLocaleString("contactperson").getLocaleValue());
                                                supplierEntry.set("contactphone", linkman.get("phone"));
                                            }
                                            supplierEntry.set("email", linkman.get("email"));
                                            supplierEntry.set("fax", linkman.get("fax"));
                                        }
                                    }
                                }
                                QFilter[] qFilter = new QFilter[1];
                                qFilter[0] = new QFilter("supplierid","=", supplierId);
                                // Addresses are read from bd_address by supplier id and only fill
                                // the address field of this row.
                                DynamicObject[] bdAddressInfo = BusinessDataServiceHelper.load("bd_address", "number,name,detailaddress,invalid,default", qFilter);
                                if (bdAddressInfo != null && bdAddressInfo.length > 0) {
                                    for (DynamicObject bdAddress : bdAddressInfo) {
                                        Boolean invalid = bdAddress.getBoolean("invalid");
                                        Boolean defaultAddress = bdAddress.getBoolean("default");
                                        if (invalid && defaultAddress) {
                                            supplierEntry.set("address", bdAddress.get("detailaddress"));
                                        }
                                    }
                                }
                            }
                        }
                        // The supplier reference is set to the master record loaded above, so the
                        // row points at the supplier entity of this app.
                        supplierEntry.set("supplier", bdSupplierInfo);
                        // Every rebuilt row gets a fresh statistic record and isnew false,
                        // whichever branch filled its contact data.
                        DynamicObject supplierStatistic = suppStatService.getSupplierStatistic(Long.valueOf(supplierId), appId + "_supplierstatistic");
                        supplierEntry.set("supplierstatistic", supplierStatistic);
                        supplierEntry.set("isnew", false);
                        index += 1;
                    }

                }
            }
        }
        // Refreshes the grid once after all sections are rebuilt, then recolours the rows.
        this.getView().updateView("supplierentry");
        this.updateBackCroundColour();
    }

    /**
     * When an existing bill is opened in edit or add-new mode, its stored status is read from
     * bid_supplierinvitation. Statuses INVALID, AUDITING and INVALIDXX force view mode before the
     * form is built. A null pk or no stored row leaves the status as requested; the pk must parse
     * as a long.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        OperationStatus operationStatus = formShowParameter.getStatus();
        if (OperationStatus.EDIT.equals(operationStatus) || OperationStatus.ADDNEW.equals(operationStatus)) {
            Object id = ((BillShowParameter)formShowParameter).getPkId();
            if(id == null) {
                return;
            }
            QFilter qFilter = new QFilter("id", "=", Long.parseLong(id.toString()));
            DynamicObject object = QueryServiceHelper.queryOne("bid_supplierinvitation", "billstatus", new QFilter[]{qFilter});
            if (object == null) {
                return;
            }
            boolean eFlag = BillStatusEnum.INVALID.getVal().equals(object.get("billstatus"));
            boolean bFlag = BillStatusEnum.AUDITING.getVal().equals(object.get("billstatus"));
            boolean xxFlag = BillStatusEnum.INVALIDXX.getVal().equals(object.get("billstatus"));
            if (eFlag || bFlag || xxFlag) {
                formShowParameter.setStatus(OperationStatus.VIEW);
            }
        }
    }

    /**
     * Sets the supplier and enrolment controls from the bid mode and the "enable" parameter.
     * Non-public bidding always shows add and delete and hides the enrolment panel; public bidding
     * shows them only when the parameter is off and then shows the enrolment panel and
     * extractcomment instead.
     */
    void setVisibleOfSupplierEnroll() {
        DynamicObject bidProject = this.getModel().getDataEntity().getDynamicObject("bidproject");
        if(bidProject == null) {
            return;
        }

        String appId = this.getModel().getDataEntityType().getAppId();
        boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");
        // With no project the method returns before any control changes, so it depends on the
        // project having been bound.
        if(!BidModeHelper.isPublicBidding(bidProject)) {
            this.setButtonVisible(true);
            this.getView().setVisible(Boolean.FALSE, new String[]{"supplierenroll"});
        } else {
            this.setButtonVisible(! enable);
            this.getView().setVisible(enable, new String[]{"extractcomment"});
            this.getView().setVisible(enable, new String[]{"supplierenroll"});
            // Passes false for a single-section bill, which makes the enrolment splitter change
            // its left pane's flex status to true.
            if (this.needHandleSection()) {
                this.setEnableEnrollMultiSection(! this.isSingleSection());
            }
            // With enrolment enabled, the supplier and partner columns get the "l" property set to
            // 55.
            if(enable) {
                EntryGrid entryEntityGrid = (EntryGrid)this.getControl("supplierentry");
                entryEntityGrid.setColumnProperty("supplier", "l",55);
                entryEntityGrid.setColumnProperty("projectpartner", "l",55);
            }
        }

    }

    /**
     * Sets up controls after binding, then marks the model unchanged. It ends with the supplier
     * count, which clears the changed flag again because updating the label is not a user edit.
     */
    @Override
    public void afterBindData(EventObject eventobject) {
        super.afterBindData(eventobject);

        // DISBEGIN hides delete. The enrolment panel is expanded only for DISBEGIN and SAVE; for
        // any other status it is collapsed and the cancel and add-enrolment buttons are hidden.
        Object billStatus = this.getModel().getDataEntity().get("billstatus");
        if (BillStatusEnum.DISBEGIN.getVal().equals(billStatus)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_del"});
        }
        setVisibleAgainInvitationButton();
        setVisibleOfSupplierEnroll();
        AdvContainer panel = (AdvContainer)this.getControl("supplierenroll");
        if (!BillStatusEnum.DISBEGIN.getVal().equals(billStatus) && !BillStatusEnum.SAVE.getVal().equals(billStatus)) {
            panel.setCollapse(true);
            this.getView().setVisible(Boolean.FALSE, new String[]{"cancelsupplier"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"addsupplierenroll"});
        } else {
            panel.setCollapse(false);
        }
        // flag is true only on a supplementary page that beforeBindData has already populated;
        // there the send-invitation button stays hidden even in invitation mode.
        boolean flag = false;
        String isAgainInvitation = this.getPageCache().get("isAgainInvitation");
        if (!StringUtils.isEmpty(isAgainInvitation)) {
            if ("1".equals(isAgainInvitation)) {
                flag = true;
            }
        }
        // Invitation mode means a non-public bid mode combined with the "enable" parameter;
        // without both, the status column and the send button are hidden.
        if (isInvitation() && isEnable()) {
            if (!flag) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"addinvitation"});
            }
            this.getView().setVisible(Boolean.TRUE, new String[]{"invitationstatus"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"invitationstatus"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"addinvitation"});
        }

        //初始化后单据标记为未修改
        this.getModel().setDataChanged(false);
        updateValidSupplierCount();
    }

    /**
     * 已审核且启用参数时显示增补入围按钮
     */
    public void setVisibleAgainInvitationButton() {
        // Reads status and the "enable" parameter on every call, so after an audit,
        // afterDoOperation calls this again to show the button without reloading the form.
        Object billStatus = this.getModel().getDataEntity().get("billstatus");
        String appId = this.getModel().getDataEntityType().getAppId();
        boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");
        if (enable && BillStatusEnum.AUDITED.getVal().equals(billStatus)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"tblagaininvitation"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"tblagaininvitation"});
        }
    }

    /**
     * Counts distinct suppliers across all sections whose row is recommended, not excluded and not
     * "UNTENDERED", then writes that count to the invsupliercount label. S1 recommended in Lot A
     * and Lot B counts once; a row with tender status "-" still counts.
     */
    public void updateValidSupplierCount() {
        //入围信息中的所有供应商(所有包下的所有供应商算一个，无论包多少，相同的供应商算一个)
        TreeSet<String> supplierIdSet = new TreeSet<>();
        //入围信息
        DynamicObjectCollection invitationSections = this.getModel().getEntryEntity("bidsection");
        if (!CollectionUtils.isEmpty(invitationSections)) {
            for (DynamicObject section : invitationSections) {
                DynamicObjectCollection invSupplierEntryList = section.getDynamicObjectCollection("supplierentry");
                for (DynamicObject invSupplierEntry : invSupplierEntryList) {
                    // 投标状态
                    String tenderStatus = invSupplierEntry.getString("tenderstatus");
                    // 是否淘汰
                    Boolean invalidFlag = invSupplierEntry.getBoolean("invalidflag");
                    // 是否推荐入围
                    Boolean isrecommendFlag = invSupplierEntry.getBoolean("isrecommend");
                    // All three conditions must hold on one row; a supplier whose only qualifying
                    // row is excluded in one section can still count through another section.
                    if (isrecommendFlag && !invalidFlag && !"UNTENDERED".equals(tenderStatus)) {
                        DynamicObject invSupplier = invSupplierEntry.getDynamicObject("supplier");
                        if (invSupplier != null) {
                            supplierIdSet.add(invSupplier.getPkValue().toString());
                        }
                    }
                }
            }
        }

        // The localized pattern takes two arguments: the count and a separately localized unit
        // text.
        Label label = (Label) this.getView().getControl("invsupliercount");
        label.setText(String.format(ResManager.loadKDString("当前有效供应商数量%1$s%2$s", "SupplierInvitationEdit_2", "scm-bid-formplugin", new Object[0]),
                supplierIdSet.size(), ResManager.loadKDString(" 个", "SupplierInvitationEdit_3", "scm-bid-formplugin", new Object[0])));

        // Runs on each recount, including those triggered from propertyChanged, addsupplierdetail
        // and deletions, so those edits leave the model marked unchanged.
        this.getModel().setDataChanged(false);
    }

    private void setButtonVisible(boolean visible) {
        // The cancel button is always the opposite of add and delete: when one pair is shown, the
        // other is hidden.
        this.getView().setVisible(visible, new String[]{"addsupplier", "delsupplier"});
        this.getView().setVisible(!visible, new String[]{"cancelsupplier"});
    }

    protected void setEnableEnrollMultiSection(boolean enableMultiSec) {
        // Without the splitter nothing happens; with it, after the pane change the first enrolment
        // section is selected when one exists, so the enrolment rows grid has a current section.
        SplitContainer splitContainer = (SplitContainer)this.getControl("supplierenrollcontainer");
        if (splitContainer != null) {
            if (enableMultiSec) {
                splitContainer.changeFlexStatus(SplitDirection.left, false);
            } else {
                splitContainer.changeFlexStatus(SplitDirection.left, true);
            }

            EntryGrid section = (EntryGrid)this.getControl("bidenrollsection");
            DynamicObjectCollection sectionCols = this.getModel().getEntryEntity("bidenrollsection");
            if (sectionCols.size() > 0) {
                section.selectRows(0);
            }
        }

    }

    public void checkInvitationStatus() {
        IDataModel billModel = getModel();
        // Fills in supplier answers saved by others. A stored row with status "ACCEPTED" or
        // "REJECTED" overwrites the status on the current row with the same entry primary key.
        // Unsaved bills, with pk "0" or no stored row, are left as they are.
        boolean isExixts = QueryServiceHelper.exists("bid_supplierinvitation", new QFilter[]{new QFilter("id", "=", billModel.getDataEntity().getLong("id"))});
        String billPkValue = billModel.getDataEntity().getString("id");
        if (isExixts && !"0".equals(billPkValue)) {
            DynamicObject supplierInvitationStorage = BusinessDataServiceHelper.loadSingle(billModel.getDataEntity().getPkValue(), billModel.getDataEntityType());
            DynamicObjectCollection sectionEntrysCur = billModel.getEntryEntity(SECTION_ENTRY_ENTITY);
            DynamicObjectCollection sectionEntrysStorage = supplierInvitationStorage.getDynamicObjectCollection(SECTION_ENTRY_ENTITY);
            // Every current section is compared with every stored section, and rows are matched
            // only by entry pk, so the work grows with the product of section counts and row
            // counts.
            if (null != sectionEntrysCur) {
                for (DynamicObject sectionEntryRowCur:sectionEntrysCur) {
                    for (DynamicObject sectionEntryRowStorage:sectionEntrysStorage) {
                        DynamicObjectCollection supplierEntrysCur = sectionEntryRowCur.getDynamicObjectCollection(SUPPLIER_ENTRY_ENTITY);
                        DynamicObjectCollection supplierEntrysStorage = sectionEntryRowStorage.getDynamicObjectCollection(SUPPLIER_ENTRY_ENTITY);
                        for (DynamicObject supplierEntryRowCur:supplierEntrysCur) {
                            for (DynamicObject supplierEntryRowStorage:supplierEntrysStorage) {
                                if (supplierEntryRowCur.getPkValue().equals(supplierEntryRowStorage.getPkValue())){
                                    String invitationStatus = supplierEntryRowStorage.getString("invitationstatus");
                                    // Other stored statuses are not copied, so a row's "UNSEND" or
                                    // blank status on the page stays as it is.
                                    if (!StringUtils.isEmpty(invitationStatus)
                                            && ("ACCEPTED".equals(invitationStatus) || "REJECTED".equals(invitationStatus))){
                                        supplierEntryRowCur.set("invitationstatus",invitationStatus);
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Checks and prepares each toolbar operation by its key; calling setCancel(true) stops the
     * operation. Several branches end with a notification and a plain return; newdelete and audit
     * ask for confirmation and are run again through confirmCallBack.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = ((FormOperate)args.getSource()).getOperateKey();
        IDataModel billModel = this.getModel();
        // Before saving, supplierqty is set to the number of distinct suppliers over all sections:
        // S1 in Lot A and Lot B plus S2 in Lot B gives 2.
        if ("save".equals(operateKey)) {
            Set<Long> supplierIds = new HashSet();
            DynamicObjectCollection sectionEntrys = billModel.getEntryEntity(SECTION_ENTRY_ENTITY);
            DynamicObjectCollection supplierEntrys;
            if (null != sectionEntrys) {
                for(int i = 0; i < sectionEntrys.size();i++) {
                    supplierEntrys = sectionEntrys.get(i).getDynamicObjectCollection(SUPPLIER_ENTRY_ENTITY);
                    for(int j = 0; j < supplierEntrys.size(); j ++) {
                        DynamicObject supplier = supplierEntrys.get(j).getDynamicObject("supplier");
                        if (null != supplier) {
                            supplierIds.add((Long)supplier.getPkValue());
                        }
                    }
                }
            }
            billModel.getDataEntity().set("supplierqty", supplierIds.size());
            // The following steps apply only to a bill that already has a primary key, because
            // they depend on stored rows.
            if(!"0".equals(String.valueOf(billModel.getDataEntity().getPkValue()))) {

                //收集已发送邀请函的供应商
                DynamicObjectCollection sectionEntrysCur = billModel.getEntryEntity(SECTION_ENTRY_ENTITY);
                HashSet<Long> hasSendSupplierSet = new HashSet<>();
                HashMap<Long, String> hasSendSupplierMap = new HashMap<>();
                if (null != sectionEntrysCur) {
                    //先检查有没有错误数据修复
                    checkInvitationStatus();
                    // Gathers suppliers whose status is "UNCONFIRM" or "ACCEPTED", keyed by
                    // supplier pk, with a label that combines section name and supplier name.
                    for (DynamicObject sectionEntryRowCur : sectionEntrysCur) {
                        DynamicObjectCollection supplierEntrysCur = sectionEntryRowCur.getDynamicObjectCollection(SUPPLIER_ENTRY_ENTITY);
                        for (DynamicObject supplierEntryRowCur : supplierEntrysCur) {
                            String invitationStatus = supplierEntryRowCur.getString("invitationstatus");
                            if (!"UNCONFIRM".equals(invitationStatus) && !"ACCEPTED".equals(invitationStatus)) {
                                continue;
                            }
                            if (supplierEntryRowCur.getDynamicObject("supplier") == null) {
                                continue;
                            }
                            hasSendSupplierSet.add((Long) supplierEntryRowCur.getDynamicObject("supplier").getPkValue());
                            hasSendSupplierMap.put((Long) supplierEntryRowCur.getDynamicObject("supplier").getPkValue(), String.format(ResManager.loadKDString("%1$s中%2$s", "SupplierInvitationEdit_4", "scm-bid-formplugin", new Object[0]), sectionEntryRowCur.getString("sectionname"), supplierEntryRowCur.getString("supplier.name")));
                        }
                    }
                    for (DynamicObject sectionEntryRowCur : sectionEntrysCur) {
                        DynamicObjectCollection supplierEntrysCur = sectionEntryRowCur.getDynamicObjectCollection(SUPPLIER_ENTRY_ENTITY);
                        for (DynamicObject supplierEntryRowCur : supplierEntrysCur) {
                            String invitationStatus = supplierEntryRowCur.getString("invitationstatus");
                            if (!"UNSEND".equals(invitationStatus)) {
                                continue;
                            }
                            if (supplierEntryRowCur.getDynamicObject("supplier") == null) {
                                continue;
                            }
                            if (hasSendSupplierSet.contains((Long) supplierEntryRowCur.getDynamicObject("supplier").getPkValue())) {
                            }
                        }
                    }
                }
            }

            // A supplementary bill cannot be saved unless at least one row has isnew true;
            // otherwise the save is cancelled with a tip.
            DynamicObject supplierInvitation = getModel().getDataEntity(true);
            // 增补入围不允许没有新增供应商。
            if (SupplierInvitationUtil.isAgainSupplierInvitation(supplierInvitation)) {
                // 检查是否新增了供应商
                boolean supplierChangeFlag = checkSupplierChange(supplierInvitation);
                if (!supplierChangeFlag) {
                    getView().showTipNotification(ResManager.loadKDString("入围供应商没有发生变化，无需增补入围。", "SupplierInvitationEdit_5", "scm-bid-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
        } else if ("submit".equals(operateKey)) {

            //先检查有没有错误数据修复
            checkInvitationStatus();
            // Submit works on the stored bill, so rows added on the page but not yet saved do not
            // count toward the checks below.
            DynamicObject supplierInvitation = service.getSupplierInvitationById((Long) getModel().getDataEntity(true).getPkValue());
            if(SupplierInvitationUtil.isAgainSupplierInvitation(supplierInvitation)){
                //校验源单据是否允许提交
                String sourceBillId = supplierInvitation.getString("sourcebillid");
                if(!StringUtils.isEmpty(sourceBillId)){
                    String appId = getModel().getDataEntityType().getAppId();
                    // For a supplementary bill the source bill's state is checked first; any
                    // non-empty message blocks the submit.
                    String checkResult = SupplierInvitationUtil.checkIsSubmitAudit(sourceBillId, appId);
                    if (!StringUtils.isEmpty(checkResult)) {
                        getView().showTipNotification(checkResult);
                        args.setCancel(true);
                        return;
                    }
                }
            }
            // Without a project, the later checks and the supplierqty recount are all skipped.
            DynamicObject bidProject = supplierInvitation.getDynamicObject("bidproject");
            if(bidProject != null) {
                // 增补入围不允许没有新增供应商。
                if (SupplierInvitationUtil.isAgainSupplierInvitation(supplierInvitation)) {
                    // 检查是否新增了供应商
                    boolean supplierChangeFlag = checkSupplierChange(supplierInvitation);
                    if (!supplierChangeFlag) {
                        getView().showTipNotification(ResManager.loadKDString("入围供应商没有发生变化，无需增补入围。", "SupplierInvitationEdit_5", "scm-bid-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }

                // In invitation mode, submit is blocked while the project's invitation deadline is
                // still in the future.
                Object dateLine = bidProject.get("invitationdeadline");
                if(dateLine != null) {
                    Date newDate = (Date) dateLine;
                    Date now = new Date();
                    if(newDate.getTime() > now.getTime() && isInvitation() && isEnable()) {
                        getView().showTipNotification(ResManager.loadKDString("尚未到“邀请函确认截止时间”，不允许提交。", "SupplierInvitationEdit_6", "scm-bid-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }
                // 提交时校验，供应商邀请函是否全部未发送，如是则提示确认
                if (isInvitation() && isEnable()) {
                    // unconfirm becomes true as soon as one stored row's status is not "UNSEND".
                    // Rows [UNSEND, UNSEND] leave it false and lead to the prompt; [UNSEND,
                    // ACCEPTED] does not.
                    boolean unconfirm = false;
                    DynamicObject supplier = BusinessDataServiceHelper.loadSingle((Long) getModel().getDataEntity(true).getPkValue(), FormTypeConstants.getFormConstant("supplierinvitation", this.getClass()));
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
                    if (!unconfirm) {
                        // The confirmation is asked once: a Yes answer stores "1" under
                        // yqhCheckResult and re-invokes submit, which then passes here; the marker
                        // stays for the rest of the page's life.
                        String yqhCheckResult = this.getPageCache().get("yqhCheckResult");
                        if (!"1".equals(yqhCheckResult)) {
                            this.getPageCache().put("yqhCheck", "1");
                            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("submit", this);
                            this.getView().showConfirm(ResManager.loadKDString("无供应商接受邀请，请确认是否提交?", "SupplierInvitationEdit_7", "scm-bid-formplugin", new Object[0]),
                                    MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                            // The first submit is cancelled while the dialog is open; the answer
                            // comes back through confirmCallBack with callback id "submit".
                            args.setCancel(true);
                            return;
                        }
                    }
                }
                // 统计供应商总数
                Set<Long> supplierIds = new HashSet();
                // Recomputes supplierqty from the page rows in the same way as for save.
                DynamicObjectCollection sectionEntrys = billModel.getEntryEntity(SECTION_ENTRY_ENTITY);
                DynamicObjectCollection supplierEntrys;
                if (null != sectionEntrys) {
                    for (int i = 0; i < sectionEntrys.size(); i++) {
                        supplierEntrys = sectionEntrys.get(i).getDynamicObjectCollection(SUPPLIER_ENTRY_ENTITY);
                        for (int j = 0; j < supplierEntrys.size(); j++) {
                            DynamicObject supplierEntry = supplierEntrys.get(j).getDynamicObject("supplier");
                            if (null != supplierEntry) {
                                supplierIds.add((Long) supplierEntry.getPkValue());
                            }
                        }
                    }
                }
                billModel.getDataEntity().set("supplierqty", supplierIds.size());
            }
        } else if ("unsubmit".equals(operateKey)) {
            // In invitation mode, sending invitations is hidden as soon as unsubmit starts.
            if (isInvitation() && isEnable()) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"addinvitation"});
            }
        } else if ("addsupplierdetail".equals(operateKey)) {
            // Pushes the selected enrolment rows into the supplier rows of the selected section,
            // using the first selected section row or row 0 when none is selected.
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection enrollSupplierDetailColl = billModel.getEntryEntity("supplierenrollentry");
            DynamicObjectCollection supplierEntryDetailColl = null;
            DynamicObjectCollection bidSectionCol = dataEntity.getDynamicObjectCollection("bidsection");
            EntryGrid bidSectionGrid = (EntryGrid)this.getControl("bidsection");
            int[] bidSectionSelRows = bidSectionGrid.getSelectRows();
            int bidSectionSelRow = 0;
            if (bidSectionSelRows.length > 0) {
                bidSectionSelRow = bidSectionSelRows[0];
            }

            supplierEntryDetailColl = bidSectionCol.get(bidSectionSelRow).getDynamicObjectCollection("supplierentry");
            EntryGrid enrollSupplierGrid = (EntryGrid)this.getControl("supplierenrollentry");
            // Enrolment rows are identified only by their selected indexes; at least one must be
            // selected.
            int[] selects = enrollSupplierGrid.getSelectRows();
            if (selects.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选中一行再操作。", "SupplierInvitationEdit_8", "scm-bid-formplugin", new Object[0]));
                return;
            }

            DynamicObjectCollection toAddEnrollSupplierDetailColls = new DynamicObjectCollection();
            int isInvitation = 0;
            // Collects the enrolment rows at the selected indexes and counts how many already
            // carry isinvitation.
            for(int i = 0; i < selects.length; i++) {
                int select = selects[i];

                for(int j = 0; j < enrollSupplierDetailColl.size(); j++) {
                    if (j == select) {
                        DynamicObject enrollDetail = enrollSupplierDetailColl.get(j);
                        if (enrollDetail.getBoolean("isinvitation")) {
                            ++isInvitation;
                        }

                        toAddEnrollSupplierDetailColls.add(enrollDetail);
                    }
                }
            }

            // The tip appears only when every selected row is already invited; selecting rows 1
            // and 3 with only row 1 invited gives 1 of 2 and goes on.
            if (isInvitation == selects.length) {
                this.getView().showTipNotification(ResManager.loadKDString("您选择的供应商已推荐入围，请勿重复操作。", "SupplierInvitationEdit_9", "scm-bid-formplugin", new Object[0]));
                return;
            }

            // Every selected enrolment row is marked invited, including one that already was; the
            // duplicate check for the supplier rows happens in insertSupplierEntry.
            for(int i = 0; i < selects.length; i++) {
                int select = selects[i];
                this.getModel().setValue("isinvitation", true, select);
            }

            this.insertSupplierEntry(toAddEnrollSupplierDetailColls, supplierEntryDetailColl);
            this.updateValidSupplierCount();
        } else if ("deletesupplierentry".equals(operateKey)) {
            // Selected grid indexes are matched against the rows the model returns for
            // supplierentry.
            DynamicObjectCollection supplierEntryColl = billModel.getEntryEntity("supplierentry");
            EntryGrid detailType = (EntryGrid)this.getControl("supplierentry");
            int[] selects = detailType.getSelectRows();
            Set supplierIdSet = new HashSet();
            List notNewSupplier = new ArrayList();

            for(int i = 0; i < selects.length; i++) {
                int select = selects[i];
                for(int j = 0; j < supplierEntryColl.size(); j++) {
                    if (j == select) {
                        DynamicObject supplierEntry = supplierEntryColl.get(j);
                        DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                        Boolean isNew = supplierEntry.getBoolean("isnew");
                        // Any selected row without isnew cancels the whole deletion, so only
                        // suppliers added on this page can be removed here.
                        if (!isNew) {
                            notNewSupplier.add(supplier.get("id"));
                        }

                        supplierIdSet.add(supplier.get("id"));
                    }
                }
            }

            if (!CollectionUtils.isEmpty(notNewSupplier)) {
                this.getView().showTipNotification(ResManager.loadKDString("只能删除本次新增的供应商。", "SupplierInvitationEdit_10", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            DynamicObjectCollection enrollDetailColls = billModel.getEntryEntity("supplierenrollentry");

            // Unmarks isinvitation on enrolment rows whose supplier is being deleted, so they can
            // be pushed again later.
            for(int i = 0; i < enrollDetailColls.size(); i++) {
                DynamicObject enrollDetail = enrollDetailColls.get(i);
                DynamicObject supplier = enrollDetail.getDynamicObject("enrollsupplier");
                if (supplierIdSet.contains(supplier.get("id"))) {
                    enrollDetail.set("isinvitation", false);
                }
            }

            this.getView().updateView("supplierenrollentry");
        } else if ("addinvitation".equals(operateKey)) {
            // Sending invitations requires the bill's billstatus to be "A".
            DynamicObject dataEntity = this.getModel().getDataEntity();
            if (dataEntity == null || dataEntity.equals("")) {
                getView().showTipNotification(ResManager.loadKDString("存在未保存的供应商数据，不允许发送邀请函。", "SupplierInvitationEdit_11", "scm-bid-formplugin", new Object[0]));
                return;
            }
            String billStatus = dataEntity.getString("billstatus");
            if (! billStatus.equals("A")) {
                getView().showTipNotification(ResManager.loadKDString("只有暂存状态才允许发送邀请函。", "SupplierInvitationEdit_12", "scm-bid-formplugin", new Object[0]));
                return;
            }

            DynamicObject bidProject = this.getModel().getDataEntity().getDynamicObject("bidproject");
            // 如果有尚未处理的邀请函,不允许操作
            QFilter qFilter = new QFilter("bidproject.id", "=", bidProject.getLong("id"));
            // Takes the project's invitation letters without status "XX" or "X", newest first;
            // when the newest is not "A", every listed letter must have releasestatus "P" and
            // status "C", or the send is cancelled.
            QFilter statusFilter = new QFilter("status", "not in", new String[] {"XX","X"});
            DynamicObjectCollection invitationColl = QueryServiceHelper.query("bid_invitation", "id,status,releasestatus", new QFilter[] {qFilter, statusFilter}, "createtime desc");
            if (invitationColl != null && invitationColl.size() >0 ) {
                String status =  invitationColl.get(0).getString("status");
                if (! "A".equals(status)) {
                    for (DynamicObject invitation : invitationColl) {
                        boolean flag = "P".equals(invitation.getString("releasestatus")) && "C".equals(invitation.getString("status"));
                        if (!flag) {
                            getView().showTipNotification(ResManager.loadKDString("存在未处理的邀请函，请处理完成后再进行操作。", "SupplierInvitationList_7", "scm-bid-formplugin", new Object[0]));
                            args.setCancel(true);
                            return;
                        }
                    }
                }
            }

            // 获取数据库数据
            DynamicObject supplier = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), FormTypeConstants.getFormConstant("supplierinvitation", this.getClass()));
            // Stored statuses are copied onto the page rows before the unsent rows are collected,
            // so rows answered elsewhere are not sent again.
            DynamicObjectCollection bidSectionColl = supplier.getDynamicObjectCollection("bidsection");
            // 当前View的值
            DynamicObjectCollection bidSectionCollCur = this.getModel().getDataEntity(true).getDynamicObjectCollection("bidsection");

            if(!CollectionUtils.isEmpty(bidSectionColl) && !CollectionUtils.isEmpty(bidSectionCollCur)){
                updateInvitationstatus(bidSectionColl, bidSectionCollCur);
            }
            // Supplementary bills use their own selection rules below; ordinary bills take every
            // "UNSEND" row.
            boolean isAgainInvitation = SupplierInvitationUtil.isAgainSupplierInvitation(dataEntity);
            int unSend =0;
            List<String> unSendSupplierEntryList = new ArrayList<>();
            if (bidSectionColl == null || bidSectionColl.size() <= 0 || bidSectionCollCur == null || bidSectionCollCur.size() <= 0) {
                getView().showTipNotification(ResManager.loadKDString("无待邀请的供应商，不允许发送邀请函。", "SupplierInvitationEdit_15", "scm-bid-formplugin", new Object[0]));
                return;
            }
            // Collects the entry ids to be invited. In a supplementary bill an "UNSEND" row is
            // taken if it is new, or if it is old and its tender status is empty or contains "-".
            for (int j = 0; j < bidSectionCollCur.size(); j++) {
                DynamicObjectCollection supplierEntry = bidSectionCollCur.get(j).getDynamicObjectCollection("supplierentry");
                if (supplierEntry != null && supplierEntry.size() > 0) {
                    for (int m = 0; m < supplierEntry.size(); m++) {
                        boolean isNew = supplierEntry.get(m).getBoolean("isnew");
                        boolean unSendStatus = "UNSEND".equals(supplierEntry.get(m).getString("invitationstatus"));
                        if (isAgainInvitation) {
                            if (isNew && unSendStatus) {
                                unSend = 1;
                                unSendSupplierEntryList.add(supplierEntry.get(m).getString("id"));
                            }
                            if (! isNew && unSendStatus) {
                                String tenderStatus = supplierEntry.get(m).getString("tenderstatus");
                                if (StringUtils.isEmpty(tenderStatus)||tenderStatus.contains("-")) {
                                    unSend = 1;
                                    unSendSupplierEntryList.add(supplierEntry.get(m).getString("id"));
                                }
                             }
                        } else {
                            if (unSendStatus){
                                unSend = 1;
                                unSendSupplierEntryList.add(supplierEntry.get(m).getString("id"));
                            }
                        }
                    }
                }
            }

            //校验多人同时操作数据库和当前页面不一致时的逻辑
            if(null != bidSectionCollCur){
                // Compares page and stored rows section by section, matched by section pk: fewer
                // page rows means unsaved deletions, more means unsaved additions; either blocks
                // sending.
                for (DynamicObject sectionEntryRowCur:bidSectionCollCur) {
                    for (DynamicObject sectionEntryRowStorage:bidSectionColl) {
                        DynamicObjectCollection supplierEntrysCur = sectionEntryRowCur.getDynamicObjectCollection(SUPPLIER_ENTRY_ENTITY);
                        DynamicObjectCollection supplierEntrysStorage = sectionEntryRowStorage.getDynamicObjectCollection(SUPPLIER_ENTRY_ENTITY);
                        if (sectionEntryRowCur.getPkValue().equals(sectionEntryRowStorage.getPkValue())){
                            if (supplierEntrysCur.size()<supplierEntrysStorage.size()) {
                                getView().showTipNotification(ResManager.loadKDString("存在部分供应商被删除且未保存，不允许发送邀请函。", "SupplierInvitationEdit_14", "scm-bid-formplugin", new Object[0]));
                                return ;
                            }
                            if (supplierEntrysCur.size()>supplierEntrysStorage.size()){
                                getView().showTipNotification(ResManager.loadKDString("存在未保存的供应商数据，不允许发送邀请函。", "SupplierInvitationEdit_11", "scm-bid-formplugin", new Object[0]));
                                return;
                            }
                            // With equal counts, a row whose entry pk matches but whose supplier
                            // differs blocks sending, and so does a page row with pk "0" compared
                            // against any stored row with a different supplier.
                            if (supplierEntrysCur.size() == supplierEntrysStorage.size()){
                                for (DynamicObject supplierEntryRowCur:supplierEntrysCur) {
                                    for (DynamicObject supplierEntryRowStorage:supplierEntrysStorage) {
                                        if (supplierEntryRowCur.getPkValue().equals(supplierEntryRowStorage.getPkValue())
                                        && supplierEntryRowCur.getDynamicObject("supplier") !=null
                                        && supplierEntryRowStorage.getDynamicObject("supplier") != null
                                        && !supplierEntryRowCur.getDynamicObject("supplier").getPkValue().equals(supplierEntryRowStorage.getDynamicObject("supplier").getPkValue())){
                                            getView().showTipNotification(ResManager.loadKDString("存在未保存的供应商数据，不允许发送邀请函。", "SupplierInvitationEdit_11", "scm-bid-formplugin", new Object[0]));
                                            return;
                                        }
                                        if (supplierEntryRowCur.getPkValue() !=null
                                                &&supplierEntryRowCur.getPkValue().toString().equals("0")
                                                &&supplierEntryRowCur.getDynamicObject("supplier") !=null
                                                &&supplierEntryRowStorage.getDynamicObject("supplier") != null
                                                &&!supplierEntryRowCur.getDynamicObject("supplier").getPkValue().equals(supplierEntryRowStorage.getDynamicObject("supplier").getPkValue())){
                                            getView().showTipNotification(ResManager.loadKDString("存在未保存的供应商数据，不允许发送邀请函。", "SupplierInvitationEdit_11", "scm-bid-formplugin", new Object[0]));
                                            return;
                                        }
                                    }
                                }

                            }
                        }
                    }
                }
            }
            // 数据组织(投标)
            String selectFields = "bidproject, supplier, entry,entry.sectionname, entry.projectsection, entry.sectionstatus, ispublicbid, tenderstatus";
            // A supplier that already has a tender record for the project is taken off the
            // invitation list; any app id other than "bid" or "rebm" leaves that list empty.
            String appId = getModel().getDataEntityType().getAppId();
            // 定义对象
            DynamicObject[] myTenderArr = null;
            // 查询对象
            if ("bid".equals(appId)) {
                myTenderArr = BusinessDataServiceHelper.load("ten_mytender", selectFields, new QFilter[]{new QFilter("bidproject", "=", bidProject.getPkValue())});
            } else if ("rebm".equals(appId)) {
                myTenderArr = BusinessDataServiceHelper.load("resp_mytender", selectFields, new QFilter[]{new QFilter("bidproject", "=", bidProject.getPkValue())});

            }

            TreeSet<String> myTenderSupplierList = new TreeSet<>();
            if (myTenderArr != null && myTenderArr.length > 0) {
                for (DynamicObject aMyTender : myTenderArr) {
                    String supplierId = aMyTender.getDynamicObject("supplier").getPkValue().toString();
                    myTenderSupplierList.add(supplierId);
                }
            }
            // Removes by entry id; if S1 has tendered, its row id leaves the list in every
            // section.
            for (DynamicObject tenderSection : bidSectionCollCur) {
                for (DynamicObject tenderEntry : tenderSection.getDynamicObjectCollection("supplierentry")) {
                    DynamicObject tenderSupplier = tenderEntry.getDynamicObject("supplier");
                    if (tenderSupplier != null && myTenderSupplierList.contains(tenderSupplier.getPkValue().toString())) {
                        unSendSupplierEntryList.remove(tenderEntry.getString("id"));
                    }
                }
            }
            // An empty list after removal resets unSend, which ends in the "no supplier to invite"
            // tip.
            if (CollectionUtils.isEmpty(unSendSupplierEntryList)){
                unSend = 0;
            }
            if (unSend == 0){
                getView().showTipNotification(ResManager.loadKDString("无待邀请的供应商，不允许发送邀请函。", "SupplierInvitationEdit_15", "scm-bid-formplugin", new Object[0]));
                return;
            }

            // Opens the invitation form with the bill id and the remaining entry ids; its close
            // comes back to closedCallBack.
            addInvitation(dataEntity,unSendSupplierEntryList);



        } else if ("deleteentry".equals(operateKey)) {
            // In invitation mode, queues data for removal after the delete succeeds: supplier ids
            // under needDeleteInvitationSupplierIds and latest invitation pks under invIds. Any
            // rejected row cancels the whole deletion before either cache is written.
            if (isInvitation() && isEnable()) {
                EntryGrid detailType = (EntryGrid) this.getControl("supplierentry");
                int[] selects = detailType.getSelectRows();
                DynamicObjectCollection supplierEntry = this.getModel().getEntryEntity("supplierentry");
                if (supplierEntry != null && supplierEntry.size() > 0) {
                    // Existing ids are kept and new ones appended, so "1001#" followed by deleting
                    // 1002 gives "1001#1002#".
                    String ids = this.getPageCache().get(needDeleteInvitationSupplierIds);
                    StringBuilder invIdsb = new StringBuilder();
                    if (ids == null) {
                        ids = "";
                    }
                    StringBuilder idsStrSb = new StringBuilder();
                    idsStrSb.append(ids);
                    String appId = this.getModel().getDataEntityType().getAppId();
                    DynamicObject bidProject = this.getModel().getDataEntity(true).getDynamicObject("bidproject");

                    for (int j=0; j < selects.length; j++) {
                        for (int i = 0; i < supplierEntry.size(); i++) {
                            if (i == selects[j]) {
                                // Only rows with isnew set can be deleted.
                                if (!supplierEntry.get(i).getBoolean("isnew")) {
                                    args.setCancel(true);
                                    getView().showTipNotification(ResManager.loadKDString("只有新增的供应商才允许删除。",
                                            "SupplierInvitationEdit_16", "scm-bid-formplugin", new Object[0]));
                                    return;
                                }
                                String invitationStatus = supplierEntry.get(i).getString("invitationstatus");
                                // A row with a non-blank status other than "UNSEND" blocks
                                // deletion; an "UNSEND" row's supplier id is queued for removal
                                // from the draft invitation.
                                if (StringUtils.isNotBlank(invitationStatus)) {
                                    if (!"UNSEND".equals(invitationStatus)) {
                                        args.setCancel(true);
                                        getView().showTipNotification(ResManager.loadKDString("供应商分录只有邀请函状态是未发送状态的数据才允许删除。",
                                                "SupplierInvitationEdit_17", "scm-bid-formplugin", new Object[0]));
                                        return;
                                    } else {
                                        if ("UNSEND".equals(invitationStatus)) {
                                            DynamicObject supplier = supplierEntry.get(i).getDynamicObject("supplier");
                                            if (supplier != null) {
                                                String value = (supplier.getPkValue()).toString() + '#';
                                                idsStrSb.append(value);
                                            }
                                        }
                                    }
                                }
                                DynamicObject supplier = supplierEntry.get(i).getDynamicObject("supplier");
                                // Reads only the newest invitation letter for the project and
                                // supplier; unless its status is "A" the deletion is cancelled,
                                // and otherwise its pk is queued with a "##" separator.
                                DynamicObject[] invitationDataArray = BusinessDataServiceHelper.load(appId + "_invitation", "status"
                                        , new QFilter[]{new QFilter("bidproject", "=", bidProject.getPkValue()), new QFilter("supplierentry.supplier.id", "=", supplier.getPkValue())}
                                        , "createtime desc", 1);
                                for (DynamicObject invitationData : invitationDataArray) {
                                    if (!"A".equals(invitationData.getString("status"))) {
                                        args.setCancel(true);
                                        getView().showTipNotification(ResManager.loadKDString("只有当供应商分录不存在关联的邀请函或邀请函单据状态为暂存时才允许删除。",
                                                "SupplierInvitationEdit_18", "scm-bid-formplugin", new Object[0]));
                                        return;
                                    } else {
                                        invIdsb.append(invitationData.getPkValue()).append("##");
                                    }
                                }
                            }
                        }
                    }
                    // invIds is replaced on each deletion while the supplier id list accumulates;
                    // afterDoOperation uses both.
                    this.getPageCache().put("invIds", invIdsb.toString());
                    this.getPageCache().put(needDeleteInvitationSupplierIds, idsStrSb.toString());
                }
            }
        } else if ("addinvitationview".equals(operateKey)) {
            DynamicObject bidProject = this.getModel().getDataEntity().getDynamicObject("bidproject");
            if (bidProject != null) {
                // Opens the invitation list for the project in a new main tab, in single-select
                // mode with rights checking on.
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.setCustomParam("bidProjectPk", bidProject.getPkValue());
                listShowParameter.setBillFormId(FormTypeConstants.getFormConstant("invitation", this.getClass()));
                listShowParameter.setHasRight(true);
                listShowParameter.setMultiSelect(false);
                listShowParameter.setCaption(ResManager.loadKDString("邀请函列表", "SupplierInvitationEdit_19", "scm-bid-formplugin", new Object[0]));
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(listShowParameter);
            }
        }

        // Checked after the chain above; because each branch matches a different key, only one of
        // the two runs for a given operation.
        if (StringUtils.equals(operateKey, "newdelete")) {
            Long pk = (Long)this.getModel().getDataEntity().getPkValue();
            String billno = this.getModel().getDataEntity().getString("bidproject.billno");
            // Deletion is checked against the stored bill. A supplementary bill blocks only on new
            // rows whose status has moved beyond "UNSEND"; an ordinary bill blocks on any
            // non-blank status other than "UNSEND".
            DynamicObject supplier = BusinessDataServiceHelper.loadSingle(pk, FormTypeConstants.getFormConstant("supplierinvitation", this.getClass()));
            boolean isAgainSupplierInvitation  = SupplierInvitationUtil.isAgainSupplierInvitation(this.getModel().getDataEntity());
            DynamicObjectCollection bidSectionColl = supplier.getDynamicObjectCollection("bidsection");
            int n;
            if (bidSectionColl != null && bidSectionColl.size() > 0) {
                for(int m = 0; m < bidSectionColl.size(); m++) {
                    DynamicObjectCollection supplierEntry = bidSectionColl.get(m).getDynamicObjectCollection("supplierentry");
                    if (supplierEntry != null && supplierEntry.size() > 0) {
                        for(n = 0; n < supplierEntry.size(); ++n) {
                            String invitationStatus = supplierEntry.get(n).getString("invitationstatus");
                            if (StringUtils.isNotBlank(invitationStatus)) {
                                boolean invitationStatusFlag = !"UNSEND".equals(invitationStatus);
                                if (isAgainSupplierInvitation) {
                                    // 新增供应商
                                    if (invitationStatusFlag && supplierEntry.get(n).getBoolean("isnew")) {
                                        args.setCancel(true);
                                        getView().showTipNotification(String.format(ResManager.loadKDString("招标名称 [%s]:存在已发送邀请函的供应商数据，不允许删除。", "SupplierInvitationEdit_20", "scm-bid-formplugin", new Object[0]), billno));
                                        return;
                                    }
                                } else {
                                    if (invitationStatusFlag) {
                                        args.setCancel(true);
                                        getView().showTipNotification(String.format(ResManager.loadKDString("招标名称 [%s]:存在已发送邀请函的供应商数据，不允许删除。", "SupplierInvitationEdit_20", "scm-bid-formplugin", new Object[0]), billno));
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // An ordinary bill with any enrolment row cannot be deleted; supplementary bills skip
            // this check.
            DynamicObjectCollection bidenrollsection = supplier.getDynamicObjectCollection("bidenrollsection");
            if (bidenrollsection != null && bidenrollsection.size() > 0) {
                for(int m = 0; m < bidenrollsection.size(); m++) {
                    DynamicObjectCollection supplierenrollentry = bidenrollsection.get(m).getDynamicObjectCollection("supplierenrollentry");
                    if (supplierenrollentry != null && supplierenrollentry.size() > 0 && !isAgainSupplierInvitation) {
                        args.setCancel(true);
                        getView().showTipNotification(String.format(ResManager.loadKDString("招标名称[%1$s%2$s", "SupplierInvitationEdit_21", "scm-bid-formplugin", new Object[0]), billno,
                                ResManager.loadKDString("]:已存在报名供应商信息不允许删除。", "SupplierInvitationEdit_22", "scm-bid-formplugin", new Object[0])));
                        return;
                    }
                }
            }
            RefObject<String> afterConfirm = new RefObject();
            // The first pass has no "newdelete" option, so it is cancelled and a confirmation is
            // shown; confirmCallBack re-invokes the operation with the option set, and then this
            // check lets it through.
            if (!formOperate.getOption().tryGetVariableValue("newdelete", afterConfirm)) {
                args.setCancel(true);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("newdelete", this);
                getView().showConfirm(ResManager.loadKDString("删除该记录后将无法恢复\r\n确定要删除该记录吗？", "SupplierInvitationEdit_23", "scm-bid-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
            }
        } else if (StringUtils.equals(operateKey, "audit")) {
            DynamicObject supplierInvitation = service.getSupplierInvitationById((Long) getModel().getDataEntity(true).getPkValue());
            // Only supplementary bills get extra checks on audit: the source bill's state, then an
            // optional confirmation when invalidTipMessage returns text.
            if (SupplierInvitationUtil.isAgainSupplierInvitation(supplierInvitation)) {
                String sourceBillId = supplierInvitation.getString("sourcebillid");
                if (!StringUtils.isEmpty(sourceBillId)) {
                    String appId = getModel().getDataEntityType().getAppId();
                    String checkResult = SupplierInvitationUtil.checkIsSubmitAudit(sourceBillId, appId);
                    if (!StringUtils.isEmpty(checkResult)) {
                        getView().showTipNotification(checkResult);
                        args.setCancel(true);
                        return;
                    }
                }
                DynamicObject bidProject = supplierInvitation.getDynamicObject("bidproject");
                if(bidProject != null) {
                    String tipMessage = SupplierInvitationUtil.invalidTipMessage(bidProject.getPkValue(), sourceBillId);
                    if (!StringUtils.isEmpty(tipMessage)) {
                        RefObject<String> afterConfirm = new RefObject();
                        // The same two-pass pattern as newdelete: the confirmation sets the
                        // "audit" option and the re-invoked audit skips the dialog.
                        if (!formOperate.getOption().tryGetVariableValue("audit", afterConfirm)) {
                            args.setCancel(true);
                            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("audit", this);
                            getView().showConfirm(tipMessage, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                                    confirmCallBacks);
                        }
                    }
                }
            }
        } else if (StringUtils.equals(operateKey, "unaudit")){
            DynamicObject supplierInvitation = service.getSupplierInvitationById((Long) getModel().getDataEntity(true).getPkValue());
            if(supplierInvitation != null) {
                // An existing newer supplementary bill for this bill blocks unaudit, and a
                // supplementary bill that already has downstream business is blocked as well.
                if (SupplierInvitationUtil.existAgainSupplierInvitation(supplierInvitation.getPkValue())) {
                    getView().showTipNotification(ResManager.loadKDString("已存在新的增补入围单，不允许反审核原单据。", "SupplierInvitationEdit_24", "scm-bid-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                if (SupplierInvitationUtil.isAgainSupplierInvitation(supplierInvitation)) {
                    DynamicObject bidProject = supplierInvitation.getDynamicObject("bidproject");
                    if (bidProject != null) {
                        if(SupplierInvitationUtil.checkAgainSupplierInvitationNextBusiness(bidProject.getPkValue(), supplierInvitation.getPkValue())) {
                            getView().showTipNotification(ResManager.loadKDString("已生成下游业务单，不允许反审核。", "SupplierInvitationEdit_25", "scm-bid-formplugin", new Object[0]));
                            args.setCancel(true);
                            return;
                        }
                    }
                }
            }
        } else if (StringUtils.equals(operateKey, "tblagaininvitation")) {
            // 校验单据当前状态,和是否存增补供应商
            DynamicObject supplierInvitation = service.getSupplierInvitationById((Long) getModel().getDataEntity(true).getPkValue());
            // Checks whether a new supplementary round may begin and then opens it. The bill must
            // pass checkAgainSupplierInvitation and there must be no open elimination bill,
            // unfinished re-bid, pending clarification, business talk in "B" or "I", or pending
            // negotiation invitation.
            if(supplierInvitation != null) {
                // 增补供应商
                String checkResult = SupplierInvitationUtil.checkAgainSupplierInvitation(supplierInvitation);
                if(!StringUtils.isEmpty(checkResult)) {
                    getView().showTipNotification(checkResult);
                    args.setCancel(true);
                    return;
                }

                Object bidproject = supplierInvitation.getDynamicObject("bidproject").getPkValue();

                // 是否存在待处理的供应商淘汰单
                String supplierElimitation = FormTypeConstants.getFormConstant("supplierinvalid",this.getClass());
                // The elimination check looks for any bill for the project whose billstatus is not
                // "C".
                boolean flag =  QueryServiceHelper.exists(supplierElimitation, new QFilter[]{
                        new QFilter("bidproject", "=", (Long) bidproject),
                        new QFilter("billstatus", "!=", "C")
                });

                if(flag) {
                    getView().showTipNotification(ResManager.loadKDString("存在未处理的供应商淘汰单，请处理完成后再进行增补入围。", "SupplierInvitationEdit_26", "scm-bid-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // 是否存在未办理完成的重新回标
                String appId = this.getClass().getPackage().getName().split("\\.")[2];
                // appId here is the third segment of this class's package name:
                // "kd.scm.bid.formplugin.bill" splits into kd, scm, bid... and gives "bid".
                boolean exsitBackBid = new ReBackBidUtil(appId).checkBackBidFinished(bidproject);
                if (exsitBackBid){
                    getView().showTipNotification(ResManager.loadKDString("存在未办理完成的重新回标单，请处理完后再进行增补入围。", "SupplierInvitationEdit_39", "scm-bid-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                // 判断项目澄清阶段是否有未处理的单据
                String checkQueryIsProcess = questionClarifyService.checkQueryIsProcess(Long.parseLong(bidproject.toString()), appId);
                // Any non-blank text from the clarification service is passed to loadKDString as
                // the text and shown as the tip.
                if (StringUtils.isNotBlank(checkQueryIsProcess)) {
                    getView().showTipNotification(ResManager.loadKDString(checkQueryIsProcess, "SupplierInvitationEdit_26", "SupplierInvitationEdit_38", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                // 是否存在审批中的商务谈判单
                boolean existFlag =  QueryServiceHelper.exists(appId + "_bustalk",
                        new QFilter[]{new QFilter("bidproject", "=", (Long) bidproject),
                                new QFilter("billstatus", "in", new String[]{"B", "I"})});
                if(existFlag) {
                    getView().showTipNotification(ResManager.loadKDString("存在处于审批中的商务谈判单，请处理完成后再进行增补入围。", "SupplierInvitationEdit_26", "scm-bid-opplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // 查询已审核且开启在线协同的商务谈判单
                DynamicObject[] bustalks = BusinessDataServiceHelper.load(appId + "_bustalk",
                        new StringBuilder().append("id").append(",").append("offerstoptime").append(",")
                                .append("createtime").toString(),
                        new QFilter[] { new QFilter("bidproject", "=", (Long) bidproject),
                                new QFilter("openonlinesynergy", "=", true),
                                new QFilter("billstatus", "in", new String[] { "C" }) },
                        "createtime desc");

                // Only the newest approved business talk with online synergy is checked for an
                // invitation letter in status "B" or "I".
                if (bustalks.length > 0) {
                    // 是否存在审批中的商务谈判邀约函
                    boolean existsInvite = QueryServiceHelper.exists(appId + "_negotiate_invite",
                            new QFilter[] { new QFilter("bustalkid", "=", (Long) bustalks[0].getPkValue()),
                                    new QFilter("status", "in", new String[] { "B", "I" }) });
                    if (existsInvite) {
                        getView().showTipNotification(ResManager.loadKDString("存在处于审批中的商务谈判邀约函，请处理完成后再进行增补入围。", "SupplierInvitationEdit_26", "scm-bid-opplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }
                // 打开增补入围界面 ,重新获取数据
                BillShowParameter parameter = new BillShowParameter();
                // Opens a copy of this bill in add-new mode with the current pk and sourcebillid;
                // beforeBindData finds that parameter and rebuilds the supplier rows from this
                // bill.
                parameter.setFormId(FormTypeConstants.getFormConstant("supplierinvitation", this.getClass()));
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.getCustomParams().put("iscopy", true);
                parameter.getCustomParams().put("isCopyRelateEntity", true);
                parameter.setStatus(OperationStatus.ADDNEW);
                parameter.setCaption(ResManager.loadKDString("增补入围", "SupplierInvitationEdit_27", "scm-bid-formplugin", new Object[0]));
                parameter.setPkId(getModel().getDataEntity().getPkValue());
                parameter.setCustomParam("sourcebillid", supplierInvitation.getLong("id"));
                this.getView().showForm(parameter);
            }
        } else if (StringUtils.equals(operateKey, "viewhistory")){
            DynamicObject supplierInvitation = service.getSupplierInvitationById((Long) getModel().getDataEntity(true).getPkValue());
            if(supplierInvitation != null) {
                DynamicObject bidProject = supplierInvitation.getDynamicObject(BID_PROJECT);
                String appId = this.getModel().getDataEntityType().getAppId();
                // History exists only when the project has a bill in status INVALIDXX; without one
                // the operation is cancelled with a tip.
                boolean existsHistory = QueryServiceHelper.exists(appId + "_supplierinvitation",
                        new QFilter[]{new QFilter("billstatus", "=", BillStatusEnum.INVALIDXX.getVal()),
                                new QFilter("bidproject", "=", bidProject.getPkValue())});
                if (!existsHistory) {
                    getView().showTipNotification(ResManager.loadKDString("暂无历史增补入围记录", "SupplierInvitationEdit_28", "scm-bid-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.setCustomParam("bidProjectPk", bidProject.getPkValue().toString());
                listShowParameter.setMultiSelect(false);
                listShowParameter.setHasRight(true);
                listShowParameter.setCaption(ResManager.loadKDString("供方入围记录", "SupplierInvitationEdit_29", "scm-bid-formplugin", new Object[0]));
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // The list form id depends on the app; every app other than "bid" gets the rebm
                // list.
                if ("bid".equals(appId)) {
                    listShowParameter.setBillFormId("bid_supplierinvitation_ls");
                } else {
                    listShowParameter.setBillFormId("rebm_supplierinvitatio_ls");
                }
                this.getView().showForm(listShowParameter);
            }
        }
    }

    /**
     * 判断入围供应商中是否有新增的供应商
     *
     * @param supplierInvitation
     * @return boolean
     **/
    public boolean checkSupplierChange(DynamicObject supplierInvitation) {
        boolean flag = false;
        // Reads only the page rows; one row with isnew true makes the result true, and the break
        // only leaves the current section's loop.
        DynamicObjectCollection sections = this.getModel().getEntryEntity("bidsection");
        if (!CollectionUtils.isEmpty(sections)) {
            for (DynamicObject section : sections) {
                DynamicObjectCollection supplierEntryList = section.getDynamicObjectCollection("supplierentry");
                for (DynamicObject publishSupplierEntry : supplierEntryList) {
                    boolean invalid = publishSupplierEntry.getBoolean("isnew");
                    if (invalid) {
                        //供应商发生变化
                        flag = true;
                        break;
                    }
                }
            }
        }
        return flag;
    }

    /**
     * 把上次发送的邀请函的状态更新到现在的邀请函
     *
     * @param bidSectionColl
     * @param bidSectionCollCur
     **/
    protected void updateInvitationstatus(DynamicObjectCollection bidSectionColl, DynamicObjectCollection bidSectionCollCur) {
        // Copies stored statuses onto page rows by the key section pk text plus entry pk: section
        // 7 and entry 31 give "731". Page rows with no stored match keep their own status.
        Map<Object, String> sendStatusMap = new HashMap<>();
        bidSectionColl.forEach(bidSection -> {
            DynamicObjectCollection supplierEntry = bidSection.getDynamicObjectCollection("supplierentry");
            String pkValue = bidSection.getPkValue().toString();
            // Within one stored section each entry pk occurs once, which toMap needs because it
            // rejects duplicate keys.
            Map<String, String> invitationstatusMap = supplierEntry.stream().collect(Collectors.
                    toMap(item -> pkValue + item.getPkValue(), item -> item.getString("invitationstatus")));
            sendStatusMap.putAll(invitationstatusMap);
        });
        bidSectionCollCur.forEach(bidSection -> {
            DynamicObjectCollection supplierEntry = bidSection.getDynamicObjectCollection("supplierentry");
            String pkValue = bidSection.getPkValue().toString();
            supplierEntry.forEach(entry -> {
                entry.set("invitationstatus", sendStatusMap.getOrDefault(pkValue + entry.getPkValue(), entry.getString("invitationstatus")));
            });
        });
        this.getView().updateView("supplierentry");
    }

    /**
     * Handles the three confirmation dialogs by callback id. Only a Yes result re-invokes the
     * operation, and each path marks it so its before-operation check lets it through the second
     * time.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (("newdelete").equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("newdelete", "true");
                this.getView().invokeOperation("newdelete", operateOption);
            }
        }
        // 当无供应商已接受入围邀请函时进行提交时的提示
        if (("submit").equals(messageBoxClosedEvent.getCallBackId())) {
            // For submit the marker goes into the page cache, not an operate option, because the
            // submit check reads yqhCheckResult from the cache.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.getPageCache().put("yqhCheckResult", "1");
                this.getView().invokeOperation("submit");
            }
        }

        if ("audit".equals(messageBoxClosedEvent.getCallBackId())){
            if(messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("audit", "true");
                this.getView().invokeOperation("audit", operateOption);
            }
        }
    }

    /**
     * Opens the invitation letter form in a new tab. It edits the project's newest bid_invitation
     * in status "A" if there is one, and otherwise creates a new letter. The letter form receives
     * the shortlist id, project id, the entry ids to invite and this page's id.
     */
    public void addInvitation(DynamicObject dataEntity,List<String> unsendSupplierEntryList) {

        Object supplierInvitationId = dataEntity.getPkValue();

        Lang lang = RequestContext.get().getLang();
        String operateName = (ResManager.loadKDString("发布", "SupplierInvitationEdit_30", "scm-bid-formplugin", new Object[0]));
        DynamicObject supplierInvitation = service.getSupplierInvitationById((Long) supplierInvitationId);
        DynamicObject bidProject = supplierInvitation.getDynamicObject("bidProject");
        // Without a project, both ids stay null and the letter opens in add-new mode.
        Object bidProjectId = null;  // 招标项目
        Object invitationId = null; // 邀请函主键
        if (bidProject != null) {
            bidProjectId = bidProject.getPkValue();
            QFilter qFilter = new QFilter("bidproject.id", "=", bidProjectId);
            QFilter statusFilter = new QFilter("status", "=", "A");
            DynamicObject[] invitationCol = BusinessDataServiceHelper.load("bid_invitation", "id,status", new QFilter[] {qFilter, statusFilter}, "createtime desc");
            if (invitationCol != null && invitationCol.length >0 ) {
                invitationId = invitationCol[0].get("id");
            }
        }

        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(FormTypeConstants.getFormConstant("invitation", this.getClass()));
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.MainNewTabPage);
        showParameter.setOpenStyle(openStyle);

        showParameter.setCustomParam("supplierInvitationId", supplierInvitationId);
        showParameter.setCustomParam("bidProjectId", bidProjectId); // 招标项目
        showParameter.setCustomParam("unsendSupplierEntryList",unsendSupplierEntryList); // 未发送的邀请函Entry
        showParameter.setPkId(invitationId); // 邀请函ID

        // Chinese captions join the action word directly, while other languages put a space before
        // it.
        if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
            showParameter.setCaption(String.format(ResManager.loadKDString("邀请函%s", "SupplierInvitationEdit_31", "scm-bid-formplugin", new Object[0]), operateName));
        } else {
            showParameter.setCaption(String.format(ResManager.loadKDString("邀请函%s", "SupplierInvitationEdit_31", "scm-bid-formplugin", new Object[0]), " " + operateName));
        }
        showParameter.setStatus(invitationId == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        // The action id "bid_supplierinvitation" is what closedCallBack checks to refresh
        // invitation statuses when the letter form closes.
        CloseCallBack closeCallBack = new CloseCallBack(this, "bid_supplierinvitation");
        String pageId = getView().getFormShowParameter().getPageId();
        showParameter.setCustomParam("pageId", pageId);
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String fieldKey = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // After the letter form closes, statuses are reloaded from the stored bill and copied onto
        // page rows whose section name and supplier pk both match; rows with no supplier are
        // skipped.
        if ("bid_supplierinvitation".equals(fieldKey)) {
            // 从数据库刷新供应商分录的邀请函状态
            DynamicObject currentDataEntity = getModel().getDataEntity(true);
            DynamicObjectCollection bidSectionColl = currentDataEntity.getDynamicObjectCollection("bidsection");
            DynamicObject dataEntity = BusinessDataServiceHelper.loadSingle(getModel().getDataEntity(true).getPkValue(), FormTypeConstants.getFormConstant("supplierinvitation", this.getClass()));
            DynamicObjectCollection bidSection = dataEntity.getDynamicObjectCollection("bidsection");
            if (bidSection != null && bidSection.size() > 0 && bidSectionColl != null && bidSectionColl.size() > 0) {
                for (int j = 0; j < bidSection.size(); j++) {
                    for (int m = 0; m < bidSectionColl.size(); m++) {
                        // Sections are matched by name rather than position, so the page's section
                        // order does not matter.
                        if ((bidSection.get(j).get("sectionname")).equals(bidSectionColl.get(m).get("sectionname"))) {
                            DynamicObjectCollection supplierColl = bidSection.get(j).getDynamicObjectCollection("supplierentry");
                            DynamicObjectCollection supplierEntry = bidSectionColl.get(m).getDynamicObjectCollection("supplierentry");
                            if (supplierColl != null && supplierColl.size() > 0 && supplierEntry != null && supplierEntry.size() > 0) {
                                for (int i = 0; i < supplierEntry.size(); i++) {
                                    for (int k = 0; k < supplierColl.size(); k++) {
                                        if (supplierEntry.get(i).getDynamicObject("supplier") != null && supplierColl.get(k).getDynamicObject("supplier") != null) {
                                            if (supplierEntry.get(i).getDynamicObject("supplier").getPkValue().equals(supplierColl.get(k).getDynamicObject("supplier").getPkValue())) {
                                                supplierEntry.get(i).set("invitationstatus", supplierColl.get(k).getString("invitationstatus"));
                                            }
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
            }
            this.getView().updateView("supplierentry");
        } else if (returnData != null && ADD_SUPPLIER_ACTION_ID.equals(fieldKey)) {
            updateValidSupplierCount();
            dealPartnerIsWriter();
        }
    }

    public void dealPartnerIsWriter() {
        // Applies isWriterMap to every row: the projectpartner cell is enabled only where that
        // supplier may still be edited. The row index restarts at 0 in each section, matching the
        // grid's row index within one section.
        Map<String, Boolean> writerMap = isWriterMap();
        // 获取所有entry的值
        DynamicObjectCollection sections = this.getModel().getDataEntity(true).getDynamicObjectCollection("bidsection");
        Iterator<DynamicObject> sectionIterator = sections.iterator();
        while (sectionIterator.hasNext()) {
            DynamicObject section = sectionIterator.next();
            DynamicObjectCollection supplierCollection = section.getDynamicObjectCollection("supplierentry");
            Iterator<DynamicObject> supplierItertor = supplierCollection.iterator();
            int i = 0;
            while (supplierItertor.hasNext()) {
                DynamicObject row = supplierItertor.next();
                String supplierPk = row.getDynamicObject("supplier").getPkValue().toString();
                boolean partLockFlag = writerMap.get(supplierPk);
                this.getView().setEnable(partLockFlag, i, "projectpartner");
                i++;
            }
        }
    }

    public Map<String, Boolean> isWriterMap() {
        // Works out, per supplier pk, whether its partner field may be edited. Every row of that
        // supplier in every section must have status "UNSEND" and tender status ",-,"; once a row
        // gives false, later rows are skipped and it stays false.
        Map<String, Boolean> result = new HashMap<>();
        // 获取所有entry的值
        DynamicObjectCollection sections = this.getModel().getDataEntity(true).getDynamicObjectCollection("bidsection");
        Iterator<DynamicObject> sectionIterator = sections.iterator();
        while (sectionIterator.hasNext()) {
            DynamicObject section = sectionIterator.next();
            DynamicObjectCollection supplierCollection = section.getDynamicObjectCollection("supplierentry");
            Iterator<DynamicObject> supplierItertor = supplierCollection.iterator();
            while (supplierItertor.hasNext()) {
                DynamicObject row = supplierItertor.next();
                // 取出SupplierPk
                String supplierPk = row.getDynamicObject("supplier").getPkValue().toString();
                // 同一供应商在任一分录不可编辑则保持不可编辑
                Boolean flag = Boolean.TRUE;
                // With S1 editable in Lot A but "ACCEPTED" in Lot B, the result for S1 becomes
                // false and remains false.
                Boolean supplierPkValue = result.get(supplierPk);
                if (supplierPkValue != null) {
                    flag = result.get(supplierPk);
                }

                if (!flag) {
                    continue;
                }
                String invitationstatus = row.getString("invitationstatus");
                String tenderstatus = row.getString("tenderstatus");
                flag = StringUtils.equals("UNSEND", invitationstatus) && StringUtils.equals(",-,", tenderstatus);
                result.put(supplierPk, flag);
            }
        }
        return result;
    }

    public boolean isEnable() {
        String appId = this.getModel().getDataEntityType().getAppId();
        // Reads the "enable" system parameter for this app at the root org on every call; there is
        // no caching here.
        boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");
        if (enable) {
            return true;
        }
        return false;
    }
    // 是否投标邀请函
    public boolean isInvitation() {
        // True only when the project has a bid mode and that mode is not public bidding; with no
        // project or no mode the answer is false.
        DynamicObject bidProject = this.getModel().getDataEntity().getDynamicObject("bidproject");
        if (bidProject != null ) {
            DynamicObject bidMode =  bidProject.getDynamicObject("bidmode");
            if (bidMode != null && !BidModeHelper.isPublicBiddingByModel(bidMode)){
                return true;
            }
        }
        return false;
    }

    private void insertSupplierEntry(DynamicObjectCollection enrollDetailColls, DynamicObjectCollection sectionDetailColls) {
        // Suppliers already in the target section are skipped, so pushing the same enrolment row
        // twice adds no duplicate row.
        Set supplierIdSet = this.getSelectEnrollSupplier();

        for(int i = 0; i < enrollDetailColls.size(); i++) {
            DynamicObject detail = enrollDetailColls.get(i);
            DynamicObject toAddSupplierEntry = detail.getDynamicObject("enrollsupplier");
            if(toAddSupplierEntry != null) {
                // Maps enrolment fields onto the new supplier row; the row is marked new,
                // registered and recommended, so it counts toward the valid supplier total.
                if (!supplierIdSet.contains(toAddSupplierEntry.get("id"))) {
                    DynamicObject supplierEntry = sectionDetailColls.addNew();
                    supplierEntry.set("supplier", detail.get("enrollsupplier"));
                    supplierEntry.set("suppliercontact", detail.get("enrollsuppliercontact"));
                    supplierEntry.set("contactphone", detail.get("enrollcontactphone"));
                    supplierEntry.set("suppliercomment", detail.get("enrollsuppliercomment"));
                    supplierEntry.set("supplierstatistic", detail.get("enrollsupplierstatistic"));
                    supplierEntry.set("email", detail.get("enrollemail"));
                    supplierEntry.set("address", detail.get("enrolladdress"));
                    supplierEntry.set("fax", detail.get("enrollfax"));
                    supplierEntry.set("isnew", true);
                    supplierEntry.set("instruction", detail.get("instructionsign"));
                    supplierEntry.set("note", detail.get("notesign"));
                    // 供应商附件 供应商报名中录入的
                    DynamicObjectCollection inviteAttachFiles = supplierEntry.getDynamicObjectCollection("inviteattachfile");
                    DynamicObjectCollection registerAttachFiles = detail.getDynamicObjectCollection("registerattachfile");
                    // Attachments are copied by adding a new row for each enrolment attachment
                    // that points at the same file base data.
                    registerAttachFiles.stream().forEach(item -> {
                        DynamicObject inviteAttach = inviteAttachFiles.addNew();
                        inviteAttach.set("fbasedataid", item.getDynamicObject("fbasedataid"));
                    });
                    supplierEntry.set("isregister", true);
                    supplierEntry.set("isrecommend", true);
                    supplierEntry.set("announcementid",detail.get("announcement"));
                    supplierEntry.set("projectpartner", detail.get("baoprojectpartner"));
                }
            }


        }

        this.getView().updateView("supplierentry");
        this.getView().updateView("supplierenrollentry");
    }

    public Set getSelectEnrollSupplier() {
        Set supplierIdSet = new HashSet();
        DynamicObject supplierInvitation = this.getModel().getDataEntity(true);
        DynamicObjectCollection bidSectionColl = supplierInvitation.getDynamicObjectCollection("bidsection");
        int i;
        DynamicObjectCollection supplierEntryColl;
        DynamicObject supplierEntry;
        DynamicObject supplier;
        // A single-section bill always uses section 0; otherwise the first selected section row is
        // used, or 0 when none is selected, which matches the section addsupplierdetail picks.
        if(bidSectionColl.size() == 1) {
            supplierEntryColl = bidSectionColl.get(0).getDynamicObjectCollection("supplierentry");

            for(i = 0; i < supplierEntryColl.size(); i++) {
                supplierEntry = supplierEntryColl.get(i);
                supplier = supplierEntry.getDynamicObject("supplier");
                if(supplier != null) {
                    supplierIdSet.add(supplier.get("id"));
                }
            }
        } else {
            EntryGrid bidSection = (EntryGrid)this.getControl("bidsection");
            int[] selects = bidSection.getSelectRows();
            supplierEntryColl = bidSectionColl.get(selects.length > 0 ? selects[0] : 0).getDynamicObjectCollection("supplierentry");

            for(i = 0; i < supplierEntryColl.size(); ++i) {
                supplierEntry = supplierEntryColl.get(i);
                supplier = supplierEntry.getDynamicObject("supplier");
                if(supplier != null) {
                    supplierIdSet.add(supplier.get("id"));
                }
            }
        }
        return supplierIdSet;
    }

    /**
     * Updates the page after a successful operation; a failed result returns at once. Every
     * non-failing path ends by recolouring the rows.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = ((FormOperate)args.getSource()).getOperateKey();
        if (args.getOperationResult() != null && !args.getOperationResult().isSuccess()) {
            return;
        }
        IFormView view = this.getView();
        DynamicObject data = this.getModel().getDataEntity(true);
        DynamicObject bidProject = data.getDynamicObject("bidproject");
        String appId = this.getModel().getDataEntityType().getAppId();
        boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");
        switch (operateKey) {
            // After audit the supplementary button is re-evaluated, and each statistic reference
            // is set again by its own pk so the view reloads it.
            case "audit": {
                this.setVisibleAgainInvitationButton();
                DynamicObjectCollection entry = this.getModel().getEntryEntity("supplierentry");
                if (entry != null && entry.size() != 0) {
                    for(int i = 0; i < entry.size(); ++i) {
                        this.getModel().setValue("supplierstatistic", entry.get(i).getDynamicObject("supplierstatistic").getPkValue(), i);
                    }
                }

                DynamicObjectCollection enrollEntry = this.getModel().getEntryEntity("supplierenrollentry");
                if (enrollEntry != null && enrollEntry.size() != 0) {
                    for(int i = 0; i < enrollEntry.size(); ++i) {
                        this.getModel().setValue("enrollsupplierstatistic", enrollEntry.get(i).getDynamicObject("enrollsupplierstatistic").getPkValue(), i);
                    }
                }
                break;
            }
            // Unaudit restores editing controls: non-public bidding shows add and delete, and the
            // send button when enabled; public bidding shows the enrolment buttons when enabled
            // and sets the invitation controls by invitation mode.
            case "unaudit":
                view.updateView("supplierentry");
                view.updateView("supplierenrollentry");
                if (!BidModeHelper.isPublicBidding(bidProject)) {
                    this.setButtonVisible(true);
                    if (enable) {
                        getView().setVisible(Boolean.TRUE, new String[]{"addinvitation"});
                    }
                } else {
                    if (enable) {
                        this.getView().setVisible(Boolean.TRUE, new String[]{"cancelsupplier", "addsupplierenroll"});
                        this.getView().setVisible(Boolean.FALSE, new String[]{"delsupplier"});
                    }
                    if (isInvitation() && isEnable()) {
                        this.getView().setVisible(Boolean.TRUE, new String[]{"addinvitation"});
                        this.getView().setVisible(Boolean.TRUE, new String[]{"invitationstatus"});
                    } else {
                        this.getView().setVisible(Boolean.FALSE, new String[]{"invitationstatus"});
                        this.getView().setVisible(Boolean.FALSE, new String[]{"addinvitation"});
                    }
                }
                this.setIsrecommendEnable(data);
                break;
            // After submit the modifier fields are refreshed and the enrolment buttons hidden,
            // since the bill is no longer editable.
            case "submit":
                view.updateView("modifier");
                view.updateView("modifytime");
                this.setIsrecommendEnable(data);
                this.getView().updateView("supplierentry");
                this.getView().setVisible(Boolean.FALSE, new String[]{"cancelsupplier", "addsupplierenroll"});
                break;
            case "unsubmit":
                if (enable) {
                    if (!BidModeHelper.isPublicBidding(bidProject)) {
                        this.getView().setVisible(Boolean.TRUE, new String[]{"addinvitation"});
                    }
                    this.getView().setVisible(Boolean.TRUE, new String[]{"cancelsupplier", "addsupplierenroll"});
                }
                break;
            // After save, the buttons that beforeBindData hid on a supplementary page are shown
            // again, and the invitation controls follow invitation mode.
            case "save": {
                if (isInvitation() && isEnable()) {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"addinvitation"});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"invitationstatus"});
                } else {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"invitationstatus"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"addinvitation"});
                }
                this.setIsrecommendEnable(data);
                this.getView().setVisible(Boolean.TRUE, new String[]{"bar_del", "bar_submit", "baritemap1", "baritemap"});
                this.getView().updateView("supplierentry");
                Object invitationId = null;
                // Looks up the project's invitation letter in status "A", the only one from which
                // queued suppliers are removed.
                if (bidProject != null ) {
                    QFilter qFilter = new QFilter("bidproject.id", "=", bidProject.getLong("id"));
                    QFilter statusFilter = new QFilter("status", "=", "A");
                    DynamicObject invitation = QueryServiceHelper.queryOne(FormTypeConstants.getFormConstant("invitation", this.getClass()), "id,status", new QFilter[] {qFilter, statusFilter});
                    if (invitation != null) {
                        invitationId = invitation.get("id");
                    }
                }

                String needDeleteIds = this.getPageCache().get(needDeleteInvitationSupplierIds);
                // Removal needs both a draft letter and queued ids; the cache is cleared only
                // after the letter is saved, so the ids wait until a later save finds a draft
                // letter.
                if (invitationId != null && needDeleteIds != null) {
                    DynamicObject invitation = BusinessDataServiceHelper.loadSingle(invitationId, FormTypeConstants.getFormConstant("invitation", this.getClass()));
                    DynamicObjectCollection supplierentry = invitation.getDynamicObjectCollection("supplierentry");
                    Iterator<DynamicObject> entryIterator = supplierentry.iterator();
                    while (entryIterator.hasNext()) {
                        DynamicObject delOne = entryIterator.next();
                        DynamicObject supplier = delOne.getDynamicObject("supplier");
                        if (supplier != null && needDeleteIds != null) {
                            // "1001#1002#" splits into "1001" and "1002", since split drops
                            // trailing empty strings; each letter row whose supplier pk matches is
                            // removed once.
                            String[] split = needDeleteIds.split("#");
                            for (String splitItem : split) {
                                if (splitItem.equals(supplier.getPkValue().toString())) {
                                    entryIterator.remove();
                                    break;
                                }
                            }
                        }
                    }
                    SaveServiceHelper.save(new DynamicObject[]{invitation});
                    this.getPageCache().remove(needDeleteInvitationSupplierIds);
                }
                // Saving a supplementary bill renames the source bill's listprojectname to the
                // project name with the revision marker text.
                if(SupplierInvitationUtil.isAgainSupplierInvitation(data)) {
                    String bidProjectName = data.get("bidproject.name").toString();
                    String sourceBillId = data.getString("sourcebillid");
                    DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(sourceBillId, FormTypeConstants.getFormConstant("supplierinvitation", this.getClass()));
                    if(sourceBill != null){
                        sourceBill.set("listprojectname", String.format(ResManager.loadKDString("%s（修订中）", "SupplierInvitationEdit_32", "scm-bid-formplugin", new Object[0]), bidProjectName));
                        SaveServiceHelper.update(sourceBill);
                    }
                }
                break;
            }
            // The invitation pks queued by deleteentry are deleted from this app's invitation
            // entity once the rows are gone.
            case "deleteentry": {
                this.updateValidSupplierCount();
                String invIdStr = this.getPageCache().get("invIds");
                if (!StringUtils.isEmpty(invIdStr)) {
                    // "55##66##" gives "55" and "66"; each must parse as a long.
                    String[] invIdArray = invIdStr.split("##");
                    List<Long> invIdList = new ArrayList();
                    if (invIdArray != null && invIdStr.length() > 0) {
                        for (String idStr : invIdArray) {
                            invIdList.add(Long.valueOf(idStr));
                        }

                        DeleteServiceHelper.delete(appId + "_invitation", new QFilter[]{new QFilter("id", "in", invIdList)});
                    }
                }
                break;
            }
            case "deletesupplierentry":
                this.updateValidSupplierCount();
                break;
            // After an invitation is undone, the whole form is refreshed so statuses written
            // elsewhere appear on the page.
            case "undoinvitation":
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
        this.updateBackCroundColour();
    }
    /**
     * Same rule as in beforeBindData: for public bidding, isrecommend is locked by row position in
     * each section; called again after save, submit, unaudit and section clicks.
     */
    protected void setIsrecommendEnable(DynamicObject dataEntity) {
        DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
        if (bidProject != null) {
            DynamicObject bidMode =  bidProject.getDynamicObject("bidmode");
            if (bidMode != null){
                boolean flag = BidModeHelper.isPublicBiddingByModel(bidMode);
                if(flag) {
                    // 公告竞价本面“是否推荐入围”不可编辑
                    DynamicObjectCollection sectionColl = dataEntity.getDynamicObjectCollection("bidsection");
                    for (int i = 0; i < sectionColl.size(); i++) {
                        DynamicObjectCollection entry = sectionColl.get(i).getDynamicObjectCollection("supplierentry");
                        for(int j=0; j< entry.size(); j++) {
                            this.getView().setEnable(Boolean.FALSE, j, new String[] {"isrecommend"});
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the newest invitation letter for the project in status "B", ordered by publishdate, in
     * view mode in a new tab.
     */
    private void invitationView(DynamicObject dataEntity) {

        Object supplierInvitationId = dataEntity.getPkValue();
        String operateName = (ResManager.loadKDString("查看", "SupplierInvitationEdit_33", "scm-bid-formplugin", new Object[0]));
        OperationStatus operateStattus = OperationStatus.VIEW;
        DynamicObject supplierInvitation = service.getSupplierInvitationById((Long) supplierInvitationId);
        DynamicObject bidProject = supplierInvitation.getDynamicObject("bidProject");
        Object bidProjectId = null;
        Object invitationId = null;
        if (bidProject != null) {
            bidProjectId = bidProject.getPkValue();
            QFilter qFilter = new QFilter("bidproject.id", "=", bidProjectId);
            QFilter statusFilter = new QFilter("status", "=", "B");
            DynamicObjectCollection invitationColl = QueryServiceHelper.query("bid_invitation", "id,status", new QFilter[] {qFilter, statusFilter}, "publishdate desc");
            if (invitationColl != null && invitationColl.size() >0 ) {
                invitationId = invitationColl.get(0).get("id");
            }
        }
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(FormTypeConstants.getFormConstant("invitation", this.getClass()));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("supplierInvitationId", supplierInvitationId);
        showParameter.setCustomParam("bidProjectId", bidProjectId);
        showParameter.setPkId(invitationId);
        showParameter.setCaption(String.format(ResManager.loadKDString("邀请函%s", "SupplierInvitationEdit_31", "scm-bid-formplugin", new Object[0]), operateName));
        showParameter.setStatus(operateStattus);
        this.getView().showForm(showParameter);

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String billStatus = (String) this.getModel().getValue("billstatus");
        // For SAVE, SUBMIT, AUDITING and AUDITED the changed flag is cleared before closing, so
        // closing does not treat the bill as modified.
        if (BillStatusEnum.AUDITED.getVal().equals(billStatus) || BillStatusEnum.SUBMIT.getVal().equals(billStatus) || BillStatusEnum.AUDITING.getVal().equals(billStatus)|| BillStatusEnum.SAVE.getVal().equals(billStatus)) {
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Row clicks on both section grids keep them in step, and cell click listeners go on both
        // row grids.
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("bidsection");
        entryGrid.addRowClickListener(this);
        EntryGrid enrollEntryGrid = (EntryGrid)this.getView().getControl("bidenrollsection");
        enrollEntryGrid.addRowClickListener(this);
        EntryGrid supplierEntryGrid = (EntryGrid) this.getView().getControl("supplierentry");
        supplierEntryGrid.addCellClickListener(this);
        EntryGrid supplierEnrollEntryGrid = (EntryGrid) this.getView().getControl("supplierenrollentry");
        supplierEnrollEntryGrid.addCellClickListener(this);
        // Both partner fields get before and after F7 listeners; the supplier field gets only the
        // before listener, which runs its checks.
        registerF7Listener(SUPPLIER_ENTRY_F7);
        registerF7Listener(SUPPLIER_ENROLL_F7);
        BasedataEdit supplierCtrl = (BasedataEdit) this.getView().getControl("supplier");
        if (supplierCtrl != null) {
            supplierCtrl.addBeforeF7SelectListener(this);
        }
    }

    private void registerF7Listener(String f7Name) {
        Control control = this.getView().getControl(f7Name);
        // Registers only when the control exists and is a BasedataEdit, so a form without that
        // field is left unchanged.
        if (control != null &&  BasedataEdit.class.isInstance(control)) {
            ((BasedataEdit)control).addBeforeF7SelectListener(this);
            ((BasedataEdit)control).addAfterF7SelectListener(this);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent rowclickevent) {
        super.entryRowClick(rowclickevent);
        EntryGrid entryGrid = (EntryGrid)rowclickevent.getSource();
        int rowIndex;
        EntryGrid entryEntityGrid;
        // A click on a bid section selects the enrolment section at the same index, and the
        // reverse also holds; the recommendation lock is applied again after a section change.
        if ("bidsection".equals(entryGrid.getKey())) {
            rowIndex = rowclickevent.getRow();
            entryEntityGrid = (EntryGrid)this.getControl("bidenrollsection");
            entryEntityGrid.selectRows(rowIndex, true);
            DynamicObject data = this.getModel().getDataEntity(true);
            setIsrecommendEnable(data);

        } else if ("bidenrollsection".equals(entryGrid.getKey())) {
            rowIndex = rowclickevent.getRow();
            entryEntityGrid = (EntryGrid)this.getControl("bidsection");
            entryEntityGrid.selectRows(rowIndex, true);

        } else if("supplierentry".equals(entryGrid.getKey())) {
            rowIndex = rowclickevent.getRow();
            entryEntityGrid = (EntryGrid)this.getControl("bidsection");
            entryEntityGrid.selectRows(rowIndex, true);
        }

    }

    @Override
    public String getBillId() {
        return FormTypeConstants.getFormConstant("supplierinvitation", this.getClass());
    }

    /**
     * This hook and the three after it return true for this form.
     */
    @Override
    protected boolean needHandleSupplier() {
        return true;
    }

    @Override
    protected boolean needContact() {
        return true;
    }

    @Override
    protected boolean needSupplierStatisticInfo() {
        return true;
    }

    @Override
    protected boolean needFlagNewSupplier() {
        return true;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        // Partner selection on supplier rows goes to the helper before the generic setup below.
        if (StringUtils.equals(fieldKey, SUPPLIER_ENTRY_F7)) {
            helper.dealBeforeF7Select(this, beforeF7SelectEvent);
        }
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

        String appId = this.getModel().getDataEntityType().getAppId();
        // For "rebm", the selector receives the bill's org pk as selectorgId.
        if("rebm".equals(appId)) {
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            showParameter.setCustomParam("selectorgId", org.getPkValue());
        }

        if (StringUtils.equals(fieldKey, "supplier")) {
            //值为1表示上次选择已被拦截，本次跳过校验
            String supplierSelectCache = this.getPageCache().get("supplierSelectCache");
            // A stored "1" means the previous selection was just cancelled here; the next call
            // resets it to "0" and returns without checks.
            if ("1".equals(supplierSelectCache)) {
                this.getPageCache().put("supplierSelectCache", "0");
                return;
            }
            // Checks are based on the supplier the row holds before the change; an empty row is
            // not checked.
            DynamicObject supplier = (DynamicObject)beforeF7SelectEvent.getOriginalValue();
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            if (supplier != null) {
                EntryGrid supplierEntryGrid = (EntryGrid)this.getView().getControl("supplierentry");
                IEntryOperate supplierEntryOperate = supplierEntryGrid.getModel();
                // Uses the supplier grid's current row to find the row being edited.
                int sectionRow = supplierEntryOperate.getEntryCurrentRowIndex("supplierentry");
                DynamicObject supplierEntry = supplierEntryOperate.getEntryRowEntity("supplierentry", sectionRow);
                if (supplierEntry != null) {
                    // 判断供应商分录的邀请函状态
                    String invitationStatus = supplierEntry.getString("invitationstatus");
                    // A row whose status is not "UNSEND" cannot change its supplier.
                    if (!"UNSEND".equals(invitationStatus)) {
                        this.getView().showTipNotification(ResManager.loadKDString("只有当供应商分录的邀请函状态为未发送且供应商不存在关联的邀请函，才允许修改供应商名称，否则不允许修改。",
                                "SupplierInvitationEdit_40", "scm-bid-formplugin", new Object[0]));
                        this.getPageCache().put("supplierSelectCache", "1");
                        beforeF7SelectEvent.setCancel(true);
                        return;
                    } else {
                        // 判断供应商是否存在关联的邀请函
                        DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
                        if (bidProject != null) {
                            // An "UNSEND" row is still blocked when the original supplier has an
                            // invitation letter for the project with status other than "XX" or
                            // "X".
                            DynamicObject[] invitationData = BusinessDataServiceHelper.load(appId + "_invitation", "id",
                                    new QFilter[]{new QFilter("bidproject.id", "=", bidProject.getPkValue())
                                            , new QFilter("supplierentry.supplier.id", "=", supplier.getPkValue())
                                            , new QFilter("status", "not in", new String[]{"XX", "X"})});
                            if (invitationData != null && invitationData.length > 0) {
                                this.getView().showTipNotification(ResManager.loadKDString("只有当供应商分录的邀请函状态为未发送且供应商不存在关联的邀请函，才允许修改供应商名称，否则不允许修改。",
                                        "SupplierInvitationEdit_40", "scm-bid-formplugin", new Object[0]));
                                this.getPageCache().put("supplierSelectCache", "1");
                                beforeF7SelectEvent.setCancel(true);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        BasedataEdit source = (BasedataEdit) afterF7SelectEvent.getSource();
        String fieldKey = source.getFieldKey();
        // Only the supplier rows' partner field is passed on to the helper after selection.
        if (StringUtils.equals(fieldKey, SUPPLIER_ENTRY_F7)) {
            helper.dealAfterF7Select(this, afterF7SelectEvent);
        }
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change in the set is read; if the new value equals the old one the event
        // is ignored, while a null new value always goes on.
        ChangeData changeData = e.getChangeSet()[0];
        Object newVal = changeData.getNewValue();
        Object oldVal = changeData.getOldValue();
        if (newVal != null && newVal.equals(oldVal)) {
            return;
        }

        String fieldKey = e.getProperty().getName();
        // Changing isrecommend recounts valid suppliers, which also clears the changed flag; every
        // other field has no effect here.
        switch (fieldKey) {
            case "isrecommend":
                updateValidSupplierCount();
            default:
                break;
        }
    }
}
