/*
 * Form plugin for bid bills that show a section entry with a supplier sub-entry. On bind it shows
 * or hides the section panel from the project's multi-section flag, selects the first section and
 * shades new supplier rows. Adding suppliers is a round trip: the newsupplierentry operation opens
 * a supplier list that hides suppliers already present, closedCallBack passes the picked rows to
 * addSupplier, and addSupplier builds each row, fills it through carryInfosBySupplier and, on
 * open, decision and talk bills, appends material detail rows through createNewPurdetailEntry.
 * Deleting a supplier row on those bills removes that supplier's detail rows, and on the publish
 * bill a row carried from history blocks the delete. Subclasses steer all this through the needXxx
 * hooks and getBillId, and the app id "rebm" switches which supplier entity and fields are used.
 */
package kd.scm.bid.formplugin.bill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.bid.business.basedata.ISupplierStatisticService;
import kd.scm.bid.business.basedata.serviceImpl.SupplierStatisticServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidPubStrategyEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.formplugin.bill.helper.OrgUnitHelper;
import kd.scm.bid.formplugin.bill.helper.SystemParamHelper;

/**
 * 多标段、供应商的公共页面分录操作功能、按钮
 */
public class BidBillEdit extends AbstractBillPlugIn implements RowClickEventListener, BeforeF7SelectListener,HyperLinkClickListener{

    /**
     * 招标项目字段标识
     */
    protected String BID_PROJECT = "bidproject";
    /**
     * 启用多标段字段标识
     */
    protected String ENABLE_MULTI_SECTION = "enablemultisection";
    /**
     * 页面供应商分录工具栏标识
     */
    protected String SUPPLIER_TOOLBAR = "suppliertoolbarap";
    /**
     * 删除供应商按钮
     */
    protected String DEL_SUPPLIER_BTN = "delsupplier";
    /**
     * 新增供应商按钮
     */
    protected String ADD_SUPPLIER_BTN = "addsupplier";
    /**
     * 标段分录标识
     */
    protected String SECTION_ENTRY_ENTITY = "bidsection";
    /**
     * 供应商分录标识
     */
    protected String SUPPLIER_ENTRY_ENTITY = "supplierentry";
    /**
     * 报名供应商标识
     */
    protected String SUPPLIERENROLLENTRY = "supplierenrollentry";
    /**
     * 新增供应商操作标识
     */
    protected String ADD_SUPPLIER_ACTION_ID = "addsupplier";
    
    /**
     * Colour that updateBackCroundColour paints on every supplier row whose isnew flag is true.
     */
    protected static final String NEW_SUPPLIER_BACKGROUND_COLOUR = "#ffffdd";
    /**
     * Static map shared by every instance and filled once when the class loads. It is keyed by the
     * view's entity id. Each value is a comma list: the section collection key, the supplier
     * collection key inside each section row, and the supplier field key inside a supplier row.
     * addSupplier splits the value and reads indexes 0, 1 and 2, so each value needs at least
     * three parts.
     */
    protected static final Map<String, String> savePartnerMap = new HashMap<String, String>();

    static{
        // For bid_project, addSupplier walks bidrollsection, then each section's supplierentry,
        // and reads supplier from each row; the rebm project reads suppliername instead, and both
        // invitation bills walk bidsection.
        savePartnerMap.put("bid_project","bidrollsection,supplierentry,supplier");
        savePartnerMap.put("rebm_project","bidrollsection,supplierentry,suppliername");
        savePartnerMap.put("bid_supplierinvitation","bidsection,supplierentry,supplier");
        savePartnerMap.put("rebm_supplierinvitation","bidsection,supplierentry,supplier");
    }
    /**
     * Adds nothing to the base initialisation; listeners are attached in registerListener.
     */
    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Hook: while it returns true, afterBindData shows or hides the section split panel and
     * selects the first section. A subclass returns false to leave the panel alone.
     */
    protected boolean needHandleSection(){return true;}

    /**
     * 判断是否不启用多标段
     */
    protected boolean isSingleSection(){
        // 获取启用标段标示
        DynamicObject bidProject = getModel().getDataEntity().getDynamicObject(BID_PROJECT);
        // If no project is bound, the method returns false, so the bill is treated as
        // multi-section and the left section panel stays visible.
        if (bidProject != null) {
            return !bidProject.getBoolean(ENABLE_MULTI_SECTION);
        }
        return false;
    }

    @Override
    public void afterBindData(EventObject eventobject) {
        super.afterBindData(eventobject);
        // Runs after binding, so the section entry already holds its rows when the first one is
        // selected.
        if (needHandleSection()) {
            setEnableMultiSection(!isSingleSection());
        }
        //更新供应商表格中新增供应商的背景色
        if(needFlagNewSupplier()){
            // Rows restored from storage keep their isnew flag, so the shading is painted again on
            // every bind.
            updateBackCroundColour();
        }
    }

    /**
     * Key of the split container that holds the section grid; a subclass overrides it when its
     * form uses a different key. If no control has that key, setEnableMultiSection changes
     * nothing.
     */
    protected String getSectionSplitContainer(){
        return "sectionsplitcontainer";
    }

    /**
     * 标段启用与不启用的处理（拆分容器）
     *
     * @param enableMultiSec
     */
    protected void setEnableMultiSection(boolean enableMultiSec) {
        //未启用:拆分容器的左侧面板隐藏
        //启用:拆分容器的左侧面板显示
        SplitContainer splitContainer = this.getControl(this.getSectionSplitContainer());
        // changeFlexStatus(left, true) folds the left panel away for a single-section bill; false
        // opens it when several sections are enabled.
        if (splitContainer != null) {
            if (enableMultiSec) {
                splitContainer.changeFlexStatus(SplitDirection.left, false);
            } else {
                splitContainer.changeFlexStatus(SplitDirection.left, true);
            }
            //默认选中第一个标段
            setSingleSectionStatus();
        }
    }

    /**
     * Overridable step run after the panel is toggled; by default it only selects the first
     * section row.
     */
    protected void setSingleSectionStatus() {
        seleteFirstSection();
    }

    /**
     * 选中标段默认第一行
     */
    protected void seleteFirstSection() {
        //默认选中第一个标段
        EntryGrid section = this.getControl(SECTION_ENTRY_ENTITY);
        DynamicObjectCollection sectionCols = this.getModel().getEntryEntity(SECTION_ENTRY_ENTITY);
        // With no section rows the grid is left unselected, because selectRows(0) would point at a
        // row that does not exist.
        if (sectionCols.size() > 0) {
            section.selectRows(0);
        }
    }

    /**
     * Returns the first section row, or null when the section entry is empty.
     */
    protected DynamicObject getSingleSection() {
        //取第一个标段
        DynamicObjectCollection sectionCols = this.getModel().getEntryEntity(SECTION_ENTRY_ENTITY);
        if (sectionCols.size() > 0) {
            return sectionCols.get(0);
        }
        return null;
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Each control may be absent from a given form, so each listener is attached only after a
        // null check. The section grid reports row clicks to entryRowClick, the supplier field's
        // F7 goes through beforeF7Select, and both supplier grids send wonqty and enrollwonqty
        // link clicks to hyperLinkClick.
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(SECTION_ENTRY_ENTITY);
        if (entryGrid != null) {
            entryGrid.addRowClickListener(this);
        }

        BasedataEdit supplierCtrl = (BasedataEdit) this.getView().getControl("supplier");
        if (supplierCtrl != null) {
            supplierCtrl.addBeforeF7SelectListener(this);
        }
        //供应商分录
        SubEntryGrid subEntryGrid = this.getView().getControl(SUPPLIER_ENTRY_ENTITY);
        if(subEntryGrid != null){
            subEntryGrid.addHyperClickListener(this);
        }
        //报名供应商分录
        SubEntryGrid supplierenrollentry = this.getView().getControl(SUPPLIERENROLLENTRY);
        if(supplierenrollentry != null){
            supplierenrollentry.addHyperClickListener(this);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent rowclickevent) {
        RowClickEventListener.super.entryRowClick(rowclickevent);
        EntryGrid entryGrid = (EntryGrid)rowclickevent.getSource();
        String entryKey = entryGrid.getEntryKey();
        // Only clicks on the section grid matter here: choosing another section shows its own
        // supplier rows, so the shading is painted again for those rows.
        if (this.SECTION_ENTRY_ENTITY.equals(entryKey)){
            if(needFlagNewSupplier()){
                updateBackCroundColour();
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args){
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        // The operation only opens the picker; the chosen suppliers come back later through
        // closedCallBack under ADD_SUPPLIER_ACTION_ID.
        if("newsupplierentry".equals(key)){
            showBDSupplierForm();
        }
    }
    
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        IDataModel dataModel = this.getModel();
        // Bill type is judged by the entity name, which is compared with the form constants for
        // the talk, open, decision and publish bills.
        String billName = dataModel.getDataEntityType().getName();
        // 变更单
        String bustalkBillName = FormTypeConstants.getFormConstant("bustalk", this.getClass());
        // 开标
        String bidOpenBillName = FormTypeConstants.getFormConstant("bidopen", this.getClass());
        // 定标
        String bidDecisionBillName = FormTypeConstants.getFormConstant("decision", this.getClass());
        // 发布
        String bidPublishBillName = FormTypeConstants.getFormConstant("bidpublish", this.getClass());
        //开标、定标、变更 、发布 标分录删除判断
        if ((StringUtils.equals(bidOpenBillName , billName) || StringUtils.equals(bidDecisionBillName, billName)
                || StringUtils.equals(bustalkBillName, billName) || StringUtils.equals(bidPublishBillName, billName)) && StringUtils.equals(SUPPLIER_ENTRY_ENTITY, e.getEntryProp().getName())) {
            // Only a delete from the supplier entry on one of those four bills reaches this block;
            // on other bills or other entries the delete goes ahead with no extra work.
            DynamicObject dataEntity = dataModel.getDataEntity(true);
            //获取标段分录焦点行的标段名称 selectSectionName
            EntryGrid entryGrid = this.getView().getControl(SECTION_ENTRY_ENTITY);
            AbstractGrid.GridState entryState = entryGrid.getEntryState();
            // The focus row of the section grid picks the section whose supplier rows are shown,
            // so a section row must have focus when a supplier row is deleted.
            int focusRow = entryState.getFocusRow();
            DynamicObjectCollection sectionEntryCollection = dataEntity.getDynamicObjectCollection(SECTION_ENTRY_ENTITY);
            String selectSectionName = sectionEntryCollection.get(focusRow).getString("sectionname");
            // Sections are matched by name against the same collection. If two sections share a
            // name, each of them is processed with the same supplier row index.
            DynamicObjectCollection thisBidSection = dataEntity.getDynamicObjectCollection("bidsection");
            String supplierId ="";
            if (supplierId != null) {
                for (DynamicObject bidSection : thisBidSection) {
                    if (StringUtils.equals(selectSectionName, bidSection.getString("sectionname"))) {
                        // Only the first index in getRowIndexs is read, so the cleanup below
                        // covers the supplier of that one row.
                        int[] rowIndexs = e.getRowIndexs();
                        int rowIndex = rowIndexs[0];
                        DynamicObjectCollection supplierEntryS = bidSection.getDynamicObjectCollection(SUPPLIER_ENTRY_ENTITY);
                        DynamicObject supplierRow = supplierEntryS.get(rowIndex).getDynamicObject("supplier");
                        // A row with no supplier chosen has nothing to match in the detail
                        // entries, so the section is skipped.
                        if(supplierRow == null){
                            continue;
                        }
                        supplierId = supplierRow.getPkValue().toString();
                        if(supplierId.equals("")){
                            continue;
                        }

                        // Decision bills purge the supplier from both winning detail lists, the
                        // publish bill may cancel the delete, and open and talk bills fall to the
                        // else branch and purge supplierdetail.
                        if (!StringUtils.equals(bidOpenBillName, billName) && (!StringUtils.equals(bustalkBillName, billName))){
                            if (StringUtils.equals(bidDecisionBillName, billName)) {
                                DynamicObjectCollection supfinaldetailColl = bidSection.getDynamicObjectCollection("supfinaldetail");
                                // Rows are removed through the iterator, so the collection can
                                // shrink during the scan without skipping a row or failing.
                                Iterator<DynamicObject> it = supfinaldetailColl.iterator();
                                while (it.hasNext()) {
                                    DynamicObject purSupplier = it.next().getDynamicObject("lpursupplier");
                                    if (StringUtils.equals(supplierId, purSupplier.getPkValue().toString())) {
                                        it.remove();
                                    }
                                }
                                // The back detail list names its supplier in pursupplier, while
                                // the final list above uses lpursupplier.
                                DynamicObjectCollection supbackdetailColl = bidSection.getDynamicObjectCollection("supbackdetail");
                                Iterator<DynamicObject> ite = supbackdetailColl.iterator();
                                while (ite.hasNext()) {
                                    DynamicObject purSupplier = ite.next().getDynamicObject("pursupplier");
                                    if (StringUtils.equals(supplierId, purSupplier.getPkValue().toString())) {
                                        ite.remove();
                                    }
                                }
                            } else if (StringUtils.equals(bidPublishBillName , billName )){
                                //如果启用供应商库，会把独立供应商信息带入到分录中
                                boolean enable = SystemParamHelper.getSystemParameter(this.getAppId(), OrgUnitHelper.ROOT_ORG_ID, "enable");
                                if(!enable && enable){} else {
                                    //历史发标数据带入的供应商不允许删除
                                    if(supplierEntryS.get(rowIndex).getBoolean("isfromhistory")){
                                        // A row flagged isfromhistory cannot be removed: a tip is
                                        // shown, setCancel(true) stops the whole delete, and
                                        // return ends the scan at once.
                                        this.getView().showTipNotification(ResManager.loadKDString("您选择的供应商是由历史发标数据带入，不允许删除！",
                                                "BidBillEdit_0", "scm-bid-formplugin", new Object[0]));
                                        e.setCancel(true);
                                        return;
                                    }
                                }
                            }
                        }else {
                            // Each material row of the removed supplier is dropped from
                            // supplierdetail, mirroring the rows createNewPurdetailEntry adds when
                            // the supplier is added.
                            DynamicObjectCollection supplierDetailColl = bidSection.getDynamicObjectCollection("supplierdetail");
                            Iterator<DynamicObject> it = supplierDetailColl.iterator();
                            while (it.hasNext()) {
                                DynamicObject purSupplier = it.next().getDynamicObject("pursupplier");
                                if (StringUtils.equals(supplierId, purSupplier.getPkValue().toString())) {
                                    it.remove();
                                }
                            }
                        }
                    }
                }
            }
        }

    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Both checks are needed: closing the picker without choosing gives null return data, and
        // other dialogs opened by the form share this callback under other action ids.
        if(returnData != null && ADD_SUPPLIER_ACTION_ID.equals(actionId)){
            addSupplier(closedCallBackEvent);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // The supplier F7 opens a list form, so its show parameter is cast to ListShowParameter.
        ListShowParameter showParameter =(ListShowParameter) event.getFormShowParameter();
        // Only the rebm app scopes the supplier list by the bill's org, passed as selectorgId, the
        // same parameter showBDSupplierForm sets.
        if("rebm".equals(this.getAppId())){
            DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
            showParameter.setCustomParam("selectorgId", org.getPkValue());
        }
    }

    /**
     * Builds throwaway parent and section objects from metadata only to reach the row type of the
     * nested entry; nothing is added to the model or saved. bid_project keeps its sections in
     * bidrollsection, and every other bill in bidsection. For example, bid_decision with
     * supplierentry goes bid_decision, then bidsection, then the supplierentry row type.
     */
    public DynamicObjectType getEntryDynamicObjectType(String parentBillId,String entryId){
        //构造要新增分录行的DynamicObjectType
        DynamicObjectType parentDT = EntityMetadataCache.getDataEntityType(parentBillId);
        DynamicObject parent = new DynamicObject(parentDT);
        DynamicObjectCollection entryCol = null;
        if("bid_project".equals(parentBillId)){
            entryCol = parent.getDynamicObjectCollection("bidrollsection");
        }else {
            entryCol = parent.getDynamicObjectCollection("bidsection");
        }
        DynamicObjectType entryDT = entryCol.getDynamicObjectType();
        DynamicObject entry = new DynamicObject(entryDT);
        DynamicObjectType subDT = entry.getDynamicObjectCollection(entryId).getDynamicObjectType();
        return  subDT;
    }

    /**
     * Subclasses return the form id whose metadata defines the supplier entry; addSupplier passes
     * it to getEntryDynamicObjectType to type the rows it creates.
     */
    public String getBillId(){
        return "";
    }

    /**
     * 子类中根据是否需要操作供应商来确定返回true或false
     * @return
     */
    protected boolean needHandleSupplier() { return false; }

    /**
     * When a subclass returns true, new supplier rows get isnew true and isfromproject false, and
     * the grid shades isnew rows on bind, on section click and after suppliers are added.
     */
    protected boolean needFlagNewSupplier(){return false;}

    /**
     * 子类中根据是否需要操作供应商联系人、地址、邮件、传真来确定返回true或false
     * @return
     */
    protected boolean needContact() { return false; }
    /**
     * 是否需要操作供应商统计信息
     * @return
     */
    protected boolean needSupplierStatisticInfo() { return false; }
    /**
     * 展示供应商档案画面
     */
    protected void showBDSupplierForm() {

        // 取供应商分录
        DynamicObjectCollection supplierCollection = this.getModel().getEntryEntity(SUPPLIER_ENTRY_ENTITY);
        // A null supplier collection counts as zero rows, so the loop below does nothing and no id
        // filter is added.
        int originSupplierQty = supplierCollection == null ? 0 : supplierCollection.size();

        // 记录当前供应商ID
        List<Object> pkids = new ArrayList<Object>();
        // Collects the ids of suppliers already in the entry; rows with no row object or no
        // supplier are skipped.
        for (int i = 0; i < originSupplierQty; i++) {
            DynamicObject supplierEntry = supplierCollection.get(i);
            if (supplierEntry == null) {
                continue;
            }
            DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
            if (supplier == null) {
                continue;
            }
            pkids.add(supplier.getPkValue());
        }

        ListShowParameter para = null;
        //获取所属组织ID
        DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
        // rebm lists resm_official_supplier records scoped by org; other apps list bd_supplier
        // records with the frequent list shown.
        if("rebm".equals(this.getAppId())){
            para = ShowFormHelper.createShowListForm("resm_official_supplier", true);
            para.setCustomParam("selectorgId", org.getPkValue());
        }else {
            para = ShowFormHelper.createShowListForm("bd_supplier", true);
            para.setShowFrequent(true);
        }
        para.setShowUsed(true);
        // 设置快速过滤面板
        para.setShowQuickFilter(true);

        List<QFilter> qFilters = new ArrayList<QFilter>();
        // 无已选供应商时，不放过滤条件
        if(pkids!=null && pkids.size()>0){
           // Hides suppliers already on the bill; for example, an entry holding suppliers 11 and
           // 12 gives the filter id not in (11, 12).
           qFilters.add(new QFilter("id", "not in", pkids));
        }
        // 招标寻源不同的过滤条件
        if("rebm".equals(this.getAppId())) {
            // 分组过滤条件
            DynamicObject bidProjectF7 = getModel().getDataEntity(true).getDynamicObject("bidproject");
            if(bidProjectF7!=null) {
                // Only the suppliergroup field of the project is loaded. The ids of its group
                // records go to the list as selectGroupId; when the project has no groups, no
                // group parameter is set.
                DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectF7.getPkValue(), "rebm_project", "suppliergroup");
                DynamicObjectCollection supplierGroupCol = bidProject.getDynamicObjectCollection("suppliergroup");
                if(!CollectionUtils.isEmpty(supplierGroupCol)) {
                    List<Object> supplierGroupIdList = new ArrayList<>();
                    for(DynamicObject supplierGroup : supplierGroupCol) {
                        DynamicObject groupBaseData = supplierGroup.getDynamicObject("fbasedataid");
                        if(groupBaseData!=null) {
                            supplierGroupIdList.add(groupBaseData.getPkValue());
                        }
                    }
                    para.setCustomParam("selectGroupId", supplierGroupIdList);
                }
            }
            // 屏蔽黑名单参数
            para.setCustomParam("isIncludeBlack",Boolean.FALSE);
        }
        else {
            // Non-rebm lists get a fixed groupStandard parameter and use the bill's org as their
            // use org.
            para.setCustomParam("groupStandard", 716529547008326656L);
            para.setUseOrgId(org.getLong("id"));
        }

        // In both apps the list shows only audited and enabled suppliers, on top of the id filter
        // above.
        qFilters.add(new QFilter("status", "=", BillStatusEnum.AUDITED.getVal()));

        qFilters.add(new QFilter("enable", "=", true));
        para.getListFilterParameter().setQFilters(qFilters);

        // 设置弹窗回调函数标识
        CloseCallBack closeCallBack = new CloseCallBack(this, ADD_SUPPLIER_ACTION_ID);
        // The callback id ties the close of this list to closedCallBack, which passes the picked
        // rows to addSupplier.
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }


    protected void addSupplier(ClosedCallBackEvent closedCallBackEvent) {
        // 接收供应商档案信息
        ListSelectedRowCollection supplierList = (ListSelectedRowCollection) closedCallBackEvent
                .getReturnData();
        // The full bill object is fetched because each new row is given it as parent.
        IDataModel dataModel = this.getModel();
        DynamicObject billObject = dataModel.getDataEntity(true);
        // 初始化供应商信息
        Map<String, DynamicObject> supplierMap = new HashMap<String, DynamicObject>();
        // Suppliers already in the entry are keyed by their id string. New suppliers are added to
        // the same map, so it also drops duplicates in the picked rows, and its size gives the row
        // index passed to carryInfosBySupplier.
        int supplierCount = dataModel.getEntryRowCount(SUPPLIER_ENTRY_ENTITY);
        for (int i = 0; i < supplierCount; i++) {
            DynamicObject supplierEntry = dataModel
                    .getEntryRowEntity(SUPPLIER_ENTRY_ENTITY, i);
            DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
            if(supplier!=null && supplier.getPkValue()!=null){
                supplierMap.put(String.valueOf(supplier.getPkValue()), supplierEntry);
            }
        }
        // 往分录行中填供应商档案数据
        DynamicObjectType objType = null;
        String supplierFlag = "supplier";
        if("rebm".equals(this.getAppId())){
            objType = EntityMetadataCache.getDataEntityType("resm_official_supplier");
        }else {
            objType = EntityMetadataCache.getDataEntityType("bd_supplier");
        }
        //供应商分录行类型
        DynamicObjectType entryentityDT=getEntryDynamicObjectType(getBillId(),SUPPLIER_ENTRY_ENTITY);
        String entityId = this.getView().getEntityId();
        //获取供应商伙伴信息
        Map<String, DynamicObject > partnerMap = new HashMap<>();
        // The partner lookup runs only for entity ids listed in savePartnerMap. It walks every
        // section, not only the selected one, and a supplier found in several rows keeps the last
        // value; for example, a supplier in sections A and B takes B's projectpartner even when
        // that value is null.
        if(savePartnerMap.get(entityId) != null){
            String[] pageflag = savePartnerMap.get(entityId).split(",");
            DynamicObjectCollection bidrollsection = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection(pageflag[0]);
            Iterator<DynamicObject>bidRollIter = bidrollsection.iterator();
            while (bidRollIter.hasNext()){
                DynamicObject bidsection = bidRollIter.next();
                DynamicObjectCollection supplierentry = bidsection.getDynamicObjectCollection(pageflag[1]);
                for (Iterator<DynamicObject> supplierIter = supplierentry.iterator(); supplierIter.hasNext(); ) {
                    DynamicObject viewRow = supplierIter.next();
                    // 供应商
                    DynamicObject rowSupplier = viewRow.getDynamicObject(pageflag[2]);
                    if (rowSupplier == null) {
                        continue;
                    }
                    String pkValue = rowSupplier.getPkValue().toString();
                    //供应商伙伴数据
                    DynamicObject projectpartner = viewRow.getDynamicObject("projectpartner");
                    //同一供应商出现多次时取最后的值
                    partnerMap.put(pkValue,projectpartner);
                }
            }
        }
        //循环所有被选中的供应商记录
        for (int i = 0; i < supplierList.size(); i++) {
            ListSelectedRow supplierInfo = supplierList.get(i);
            // The picked primary key is cast to Long, so supplier ids are expected as long values.
            Long id = (Long)supplierInfo.getPrimaryKeyValue();
            // 处理未被选的供应商行
            if (supplierMap.get(id.toString()) == null) {
                // The row is built outside the model and fully filled before createNewEntryRow
                // inserts it.
                DynamicObject supplierEntry = new DynamicObject(entryentityDT);
                supplierMap.put(id.toString(), supplierEntry);
                //创建２级档案对象
                DynamicObject supplier = new DynamicObject(objType);
                supplier.set("id", id);
                //供应商名称
                supplier.set("name",supplierInfo.getName());
                supplierEntry.set(supplierFlag, supplier);
                supplierEntry.setParent(billObject);
                //前端赋值
                String parentFormId = this.getModel().getDataEntityType().toString();
                // The index is the map size minus one: for example, with three suppliers already
                // present the first new one gets index 3 and the next gets 4.
                carryInfosBySupplier(dataModel,id,supplierMap.size()-1,supplierEntry);
                //寻源伙伴信息带入供应商分录
                if (partnerMap.size() >= 1 && partnerMap.containsKey(id.toString())) {
                    DynamicObject partner = partnerMap.get(id.toString());
                    if(partner != null){
                        supplierEntry.set("projectpartner", partner);
                        //联系人自动赋值
                        supplierEntry.set("suppliercontact",new LocaleString(partner.getString("username")));
                        supplierEntry.set("contactphone",partner.getString("phone"));
                        supplierEntry.set("email",partner.getString("email"));
                    }
                }
                //创建新分录行
                int createNewEntryRow = dataModel.createNewEntryRow(SUPPLIER_ENTRY_ENTITY,supplierEntry);
                DynamicObject bdSupplierInfo = null;
                //邮箱、传真信息
                boolean emailAddressFaxFlag = parentFormId != null
                        && !parentFormId.equals(FormTypeConstants.getFormConstant("bidpublish", this.getClass()))
                        && !parentFormId.equals(FormTypeConstants.getFormConstant("bustalk", this.getClass()))
                        && !parentFormId.equals(FormTypeConstants.getFormConstant("bidopen", this.getClass()));
                // 是否需要维护供应商联系人等信息
                if(this.needContact() && "rebm".equals(this.getAppId())) {
                    bdSupplierInfo = BusinessDataServiceHelper
                            .loadSingle(id, "resm_official_supplier",
                                    "name"
                                    + ",company_address"
                                    + ",entry_linkman.contactperson"
                                    + ",entry_linkman.contactphone"
                                    + ",entry_linkman.isdefault_linkman"
                                    + ",entry_linkman.contactfax"
                                    + ",entry_linkman.contactemail");
                    // 联系人
                    DynamicObjectCollection bdSupplierLinkmans = bdSupplierInfo.getDynamicObjectCollection("entry_linkman");
                    // 设置地址
                    if(emailAddressFaxFlag) {
                        supplierEntry.set("address", bdSupplierInfo.getString("company_address"));
                    }
                    // 设置默认联系人、联系电话
                    if (bdSupplierLinkmans != null && bdSupplierLinkmans.size() > 0) {
                        for (DynamicObject linkman : bdSupplierLinkmans) {
                            // Every default linkman overwrites the previous one, so when several
                            // are flagged the last one in the list wins.
                            if (linkman.getBoolean("isdefault_linkman")) {
                                supplierEntry.set("suppliercontact", linkman.get("contactperson"));
                                supplierEntry.set("contactphone", linkman.get("contactphone"));
                                if(emailAddressFaxFlag) {
                                    supplierEntry.set("email", linkman.get("contactemail"));
                                    supplierEntry.set("fax", linkman.get("contactfax"));
                                }
                            }
                        }
                    }
                }else if(this.needContact() && "bid".equals(this.getAppId())){
                    bdSupplierInfo = BusinessDataServiceHelper
                            .loadSingle(id, "bd_supplier",
                                    "id,"+"name"
                                            + ",entry_linkman.contactperson"
                                            + ",entry_linkman.isdefault_linkman"
                                            + ",entry_linkman.phone"
                                            + ",entry_linkman.fax"
                                            + ",entry_linkman.email"
                                            + ",entry_linkman.invalid");
                    // 联系人
                    DynamicObjectCollection bdSupplierLinkmans = bdSupplierInfo.getDynamicObjectCollection("entry_linkman");
                    // 设置默认联系人、联系电话、邮箱、传真
                    if (bdSupplierLinkmans != null && bdSupplierLinkmans.size() > 0) {
                        for (DynamicObject linkman : bdSupplierLinkmans) {
                            Boolean invalid = linkman.getBoolean("invalid");
                            Boolean isDefaultLinkman = linkman.getBoolean("isdefault_linkman");
                            if (isDefaultLinkman && !invalid) {
                                supplierEntry.set("suppliercontact", linkman.getLocaleString("contactperson").getLocaleValue());
                                supplierEntry.set("contactphone", linkman.get("phone"));
                                if(emailAddressFaxFlag) {
                                    supplierEntry.set("email", linkman.get("email"));
                                    supplierEntry.set("fax", linkman.get("fax"));
                                }
                            }
                        }
                    }
                    if(emailAddressFaxFlag) {
                        // Addresses are a separate bd_address query by supplier id; the last valid
                        // default address overwrites any earlier one.
                        QFilter[] qFilter = {new QFilter("supplierid", "=", id.toString())};
                        DynamicObject[] bdAddressInfo = BusinessDataServiceHelper.load("bd_address",
                                "number,name,detailaddress,invalid,default", qFilter);
                        // 地址
                        if (bdAddressInfo != null && bdAddressInfo.length > 0) {
                            for (DynamicObject bdAddress : bdAddressInfo) {
                                Boolean invalid = bdAddress.getBoolean("invalid");
                                Boolean defaultAddress = bdAddress.getBoolean("default");
                                if (!invalid && defaultAddress) {
                                    supplierEntry.set("address", bdAddress.get("detailaddress"));
                                }
                            }
                        }
                    }
                }
                // Applied again after the master data, so the partner's user name wins over the
                // default linkman's name.
                if (partnerMap.size() >= 1 && partnerMap.containsKey(id.toString())) {
                    DynamicObject partner = partnerMap.get(id.toString());
                    if(partner != null){
                        //联系人自动赋值
                        supplierEntry.set("suppliercontact",new LocaleString(partner.getString("username")));
                    }
                }

                //判断是否为可报名的供应商
                if(needFlagNewSupplier()){
                    supplierEntry.set("isnew",true);
                    supplierEntry.set("isfromproject",false);
                }
                // Unless the bill's needflagnewsupplier field is explicitly true, the row is
                // marked new; a null or false field marks it new whatever needFlagNewSupplier
                // returns.
                Boolean needflagnewsupplier = (Boolean) this.getModel().getValue("needflagnewsupplier");
                if(needflagnewsupplier == null || needflagnewsupplier.booleanValue()!=true){
                    supplierEntry.set("isnew",true);
                }

                // 设置供应商信息
                // 设置是否需要回标
                String billName = dataModel.getDataEntityType().getName();
                //根据是否开启线上协同设置供应商信息
                if(StringUtils.equals(FormTypeConstants.getFormConstant("bidopen", this.getClass()), billName) || StringUtils.equals(FormTypeConstants.getFormConstant("decision", this.getClass()), billName)
                        || StringUtils.equals(FormTypeConstants.getFormConstant("bustalk", this.getClass()), billName)) {
                    // On open, decision and talk bills the new row's link columns read a resource
                    // text in Chinese sessions and "Edit" in any other language.
                    Control control = this.getControl("commentdetail");
                    Lang lang = RequestContext.get().getLang();
                    if (control != null) {
                        if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
                            this.getModel().setValue("commentdetail", ResManager.loadKDString("编辑",
                                    "BidBillEdit_1", "scm-bid-formplugin",
                                    new Object[0]), createNewEntryRow);
                        } else {
                            this.getModel().setValue("commentdetail", "Edit", createNewEntryRow);
                        }
                    }
                    // 获取是否回标控制
                    Control control1 = this.getControl("purdetail");
                    //需要回标则设置回表信息
                    if (control1 != null) {
                        if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
                            this.getModel().setValue("purdetail", ResManager.loadKDString("编辑", "BidBillEdit_1", "scm-bid-formplugin",
                                    new Object[0]), createNewEntryRow);
                        } else {
                            this.getModel().setValue("purdetail", "Edit", createNewEntryRow);
                        }
                        // When the form has the openonlinesynergy control and its value is true,
                        // the purdetail text just set is cleared again.
                        Control control2 = this.getControl("openonlinesynergy");
                        if(control2!= null) {
                            Boolean openonlinesynergy = (Boolean) this.getModel().getValue("openonlinesynergy");
                            if (openonlinesynergy) {
                               this.getModel().setValue("purdetail", null, createNewEntryRow);
                            }
                        }
                    }
                }

                // 开标、定标、变更标段中分录，带入寻源时写入的物料信息，按供应商和供应商材料行分录一致体现，及回标时用户修改的内容
                // 直接写到  标段中 供应商材料行的 回标明细分录（是否回标打勾）
                if(StringUtils.equals(FormTypeConstants.getFormConstant("bidopen", this.getClass()), billName) || StringUtils.equals(FormTypeConstants.getFormConstant("decision", this.getClass()), billName)
                        || StringUtils.equals(FormTypeConstants.getFormConstant("bustalk", this.getClass()), billName)) {
                    // The supplier passed is the object built above, so the detail rows point at
                    // the same supplier as the new entry row.
                    createNewPurdetailEntry(dataModel,supplier);
                }
            }
        }
        //处理新增供应商前端显示的背景色
        if(needFlagNewSupplier()){
            // Painted once, after all picked suppliers have been added.
            updateBackCroundColour();
        }
    }

    /**
     * 得到应用ID
     * @return
     */
    private String getAppId(){
        // App id of the bill's entity, compared with "rebm" and "bid" to pick entities and fields.
        return this.getModel().getDataEntityType().getAppId();
    }
    /**
     * 开标、定标、变更新增供应商时，自动填充标段中回标明细分录信息
     * @param dataModel
     */
    protected void createNewPurdetailEntry(IDataModel dataModel ,DynamicObject supplier){
        DynamicObject dataEntity = dataModel.getDataEntity(true);
        String billName = dataModel.getDataEntityType().getName();
        // 获取选中标段数据 为了根据标段名称 根据标段名称选中项目中对应的标段

        EntryGrid entryGrid = this.getView().getControl(SECTION_ENTRY_ENTITY);
        // The first selected section row is used, so a section must be selected while suppliers
        // are added.
        int[] selectRows = entryGrid.getSelectRows();
        int focusRow = selectRows[0];
        //获取标段分录集合
        DynamicObjectCollection sectionEntryCollection = dataEntity.getDynamicObjectCollection(SECTION_ENTRY_ENTITY);
        String selectSectionName = sectionEntryCollection.get(focusRow).getString("sectionname");

        // 获取项目数据 通过项目数据 获取 项目信息 通过bidproject对应的bid_project 页面的标识就是"project"
        Object bidProjectId = dataEntity.getDynamicObject("bidproject").getPkValue();
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId, FormTypeConstants.getFormConstant("project", this.getClass()));
        DynamicObjectCollection bidProjectSection = bidProject.getDynamicObjectCollection("bidsection");
        DynamicObjectCollection thisBidSection = dataEntity.getDynamicObjectCollection("bidsection");
        //双重遍历 找到 项目中的标段和这个页面中的标段名称相同的标段
        for (DynamicObject projectSection : bidProjectSection) {
            for (DynamicObject thisSection : thisBidSection) {
                if (StringUtils.equals(projectSection.getString("sectionname"), thisSection.getString("sectionname"))
                        && StringUtils.equals(selectSectionName, thisSection.getString("sectionname"))) {
                    // 两个条件确保的是 有一个唯一的项目标段被选中，这个项目标段值被 选中标段继承
                    DynamicObjectCollection projectEntryColl = projectSection.getDynamicObjectCollection("projectentry");
                    // 开标、变更
                    if (StringUtils.equals(FormTypeConstants.getFormConstant("bidopen", this.getClass()), billName) || StringUtils.equals(FormTypeConstants.getFormConstant("bustalk", this.getClass()), billName)) {
                        // One supplierdetail row is added per material row of the project section.
                        DynamicObjectCollection newSupplierDetails = thisSection.getDynamicObjectCollection("supplierdetail");
                        for (DynamicObject projectEntry : projectEntryColl) {
                            setSupplierdetail(newSupplierDetails, billName, supplier, projectEntry);
                        }
                        thisSection.set("supplierdetail", newSupplierDetails);
                    }

                    // 定标
                    if (StringUtils.equals(FormTypeConstants.getFormConstant("decision", this.getClass()), billName)) {
                        // For decision bills each material row yields two parallel rows, a back
                        // detail and a final detail; the final detail fields carry an l prefix.
                        MainEntityType bidDecisionType = EntityMetadataCache.getDataEntityType("bid_decision");
                        EntityType supbackdetailType = bidDecisionType.getAllEntities().get("supbackdetail");
                        EntityType supfinaldetailType = bidDecisionType.getAllEntities().get("supfinaldetail");
                        DynamicObjectCollection newBackDetails = thisSection.getDynamicObjectCollection("supbackdetail");
                        DynamicObjectCollection newFinalDetails = thisSection.getDynamicObjectCollection("supfinaldetail");
                        for (DynamicObject projectEntry : projectEntryColl) {
                            DynamicObject newBackDetail = newBackDetails.addNew();
                            DynamicObject newFinalDetail = newFinalDetails.addNew();

                            newBackDetail.set("pursupplier", supplier);
                            newBackDetail.set("purentrycontent", projectEntry.get("purentrycontent"));
                            newBackDetail.set("purentryproject", projectEntry.get("purentryproject"));
                            newBackDetail.set("materialid", projectEntry.get("materialid"));
                            newBackDetail.set("materialdes", projectEntry.get("materialdes"));
                            newBackDetail.set("qty", projectEntry.get("qty"));
                            //物料清单
                            if ("rebm".equals(this.getAppId())) {
                                newBackDetail.set("listnumber", projectEntry.get("listnumber"));
                                newBackDetail.set("listname", projectEntry.get("listname"));
                                //资源项名称
                                newBackDetail.set("resourceitem", projectEntry.get("resourceitem"));

                            }

                            newFinalDetail.set("lpursupplier", supplier);
                            newFinalDetail.set("lpurentrycontent", projectEntry.get("purentrycontent"));
                            newFinalDetail.set("lpurentryproject", projectEntry.get("purentryproject"));
                            newFinalDetail.set("lmaterialid", projectEntry.get("materialid"));
                            newFinalDetail.set("lmaterialdes", projectEntry.get("materialdes"));
                            newFinalDetail.set("lqty", projectEntry.get("qty"));
                            if ("rebm".equals(this.getAppId())) {
                                //物料清单
                                newFinalDetail.set("llistnumber", projectEntry.get("listnumber"));
                                newFinalDetail.set("llistname", projectEntry.get("listname"));
                                //资源项名称
                                newFinalDetail.set("lresourceitem", projectEntry.get("resourceitem"));
                            }
                        }
                        // The collections are written back to the section after the new rows are
                        // appended.
                        thisSection.set("supbackdetail", newBackDetails);
                        thisSection.set("supfinaldetail", newFinalDetails);
                    }
                }

            }
        }
    }

    /**
     * Appends one supplier detail row that copies the material fields of one project row and
     * points at the given supplier; billName is not read.
     */
    public void setSupplierdetail(DynamicObjectCollection newSupplierDetails,String billName,DynamicObject supplier,DynamicObject projectEntry){
        DynamicObject newSupplierDetail = newSupplierDetails.addNew();
        newSupplierDetail.set("pursupplier", supplier);
        // 物料分组
        newSupplierDetail.set("purentrycontent", projectEntry.get("purentrycontent"));
        // 需求组织
        newSupplierDetail.set("purentryproject", projectEntry.get("purentryproject"));
        // 物料标识
        newSupplierDetail.set("materialid", projectEntry.get("materialid"));
        //物料描述
        newSupplierDetail.set("materialdes", projectEntry.get("materialdes"));
        //数量
        newSupplierDetail.set("qty", projectEntry.get("qty"));
        if ("rebm".equals(this.getAppId())) {
            //物料清单
            newSupplierDetail.set("listnumber", projectEntry.get("listnumber"));
            newSupplierDetail.set("listname", projectEntry.get("listname"));
            //资源项名称
            newSupplierDetail.set("resourceitem", projectEntry.get("resourceitem"));
        }
    }


    /**
     * 根据供应商信息写入分录值
     *
     * @param dataModel
     * @param bdSupplierId
     * @param rowIndex
     * @param supplierEntry 新纪录的供应商分录对象，已经把id更新为供应商了，可以直接从中取出来用
     */
    protected void carryInfosBySupplier(IDataModel dataModel,Long bdSupplierId,int rowIndex,DynamicObject supplierEntry){
        //基础资料明细查询
        String parentFormId = this.getModel().getDataEntityType().toString();
        DynamicObject bdSupplierInfo = null;
        // Contact, address, email and fax are looked up only when the subclass asks for them.
        if (this.needContact()) {
            // 是否需要维护供应商联系人等信息
            //邮箱、传真信息
            boolean emailAddressFaxFlag = parentFormId != null
                    && !parentFormId.equals(FormTypeConstants.getFormConstant("bidpublish",this.getClass()))
                    && !parentFormId.equals(FormTypeConstants.getFormConstant("bustalk",this.getClass()))
                    && !parentFormId.equals(FormTypeConstants.getFormConstant("bidopen",this.getClass()));
            if ("rebm".equals(this.getAppId())) {
                bdSupplierInfo = BusinessDataServiceHelper
                        .loadSingle(bdSupplierId, "resm_official_supplier",
                                "name"
                                + ",company_address"
                                + ",entry_linkman.contactperson"
                                + ",entry_linkman.contactphone"
                                + ",entry_linkman.isdefault_linkman"
                                + ",entry_linkman.contactfax"
                                + ",entry_linkman.contactemail");
                // 联系人
                DynamicObjectCollection bdSupplierLinkmans = bdSupplierInfo.getDynamicObjectCollection("entry_linkman");
                // 设置地址
                if(emailAddressFaxFlag) {
                    supplierEntry.set("address", bdSupplierInfo.getString("company_address"));
                }
                // 设置默认联系人、联系电话
                if (bdSupplierLinkmans != null && bdSupplierLinkmans.size() > 0) {
                    for (DynamicObject linkman : bdSupplierLinkmans) {
                        // Each default linkman overwrites the last, so the last flagged linkman
                        // wins.
                        if (linkman.getBoolean("isdefault_linkman")) {
                            supplierEntry.set("suppliercontact", linkman.get("contactperson"));
                            supplierEntry.set("contactphone", linkman.get("contactphone"));
                            if(emailAddressFaxFlag) {
                                supplierEntry.set("email", linkman.get("contactemail"));
                                supplierEntry.set("fax", linkman.get("contactfax"));
                            }
                        }
                    }
                }
            } else {
                // For non-rebm apps the contact comes from bd_supplier and only valid default
                // linkmen are used.
                bdSupplierInfo = BusinessDataServiceHelper.loadSingle(bdSupplierId, "bd_supplier", "id,"+"name" + ",entry_linkman.contactperson"
                        + ",entry_linkman.isdefault_linkman" + ",entry_linkman.phone" + ",entry_linkman.fax"
                        + ",entry_linkman.email" + ",entry_linkman.invalid");
                DynamicObjectCollection bdSupplierLinkmans = bdSupplierInfo.getDynamicObjectCollection("entry_linkman");
                // 设置默认联系人、联系电话、邮箱、传真
                if (bdSupplierLinkmans != null && bdSupplierLinkmans.size() > 0) {
                    for (DynamicObject linkman : bdSupplierLinkmans) {
                        Boolean invalid = linkman.getBoolean("invalid");
                        Boolean isDefaultLinkman = linkman.getBoolean("isdefault_linkman");
                        if (isDefaultLinkman && !invalid) {
                            supplierEntry.set("suppliercontact", linkman.getLocaleString("contactperson").getLocaleValue());
                            supplierEntry.set("contactphone", linkman.get("phone"));
                            if(emailAddressFaxFlag) {
                                supplierEntry.set("email", linkman.get("email"));
                                supplierEntry.set("fax", linkman.get("fax"));
                            }
                        }
                    }
                }
                if(emailAddressFaxFlag) {
                    // The address is looked up in bd_address by supplier id; the last valid
                    // default address wins.
                    QFilter[] qFilter = { new QFilter("supplierid", "=", bdSupplierId.toString()) };
                    DynamicObject[] bdAddressInfo = BusinessDataServiceHelper.load("bd_address", "number,name,detailaddress,invalid,default", qFilter);
                    // 地址
                    if (bdAddressInfo != null && bdAddressInfo.length > 0) {
                        for (DynamicObject bdAddress : bdAddressInfo) {
                            Boolean invalid = bdAddress.getBoolean("invalid");
                            Boolean defaultAddress = bdAddress.getBoolean("default");
                            if (!invalid && defaultAddress) {
                                supplierEntry.set("address", bdAddress.get("detailaddress"));
                            }
                        }
                    }
                }
            }
        }
        //如果子类需要带出供应商统计信息则调用供应商统计信息赋值方法
        if(this.needSupplierStatisticInfo()){
            // Statistics come from the entity named after the app id plus "_supplierstatistic",
            // for example rebm_supplierstatistic.
            ISupplierStatisticService suppStatService = new SupplierStatisticServiceImpl();
            String appId = this.getModel().getDataEntityType().getAppId();
            DynamicObject supplierStatistic = suppStatService.getSupplierStatistic(bdSupplierId, appId + "_supplierstatistic");
            supplierEntry.set("supplierstatistic", supplierStatistic);
        }
        //判断是否为可报名的供应商
        if(needFlagNewSupplier()){
            supplierEntry.set("isnew",true);
            supplierEntry.set("isfromproject",false);
        }
        // Unless the bill's needflagnewsupplier field is explicitly true, the row is marked new.
        Boolean needflagnewsupplier = (Boolean) this.getModel().getValue("needflagnewsupplier");
        if(needflagnewsupplier == null || needflagnewsupplier.booleanValue()!=true){
            supplierEntry.set("isnew",true);
        }


        // 设置供应商信息
        // 设置是否需要回标
        String billName = dataModel.getDataEntityType().getName();
        // 根据发布单据自动写入是否编辑信息
        if(StringUtils.equals(FormTypeConstants.getFormConstant("bidpublish",this.getClass()), billName)) {
            // 发布获取来源发布
            String sourcePublish = dataModel.getValue("sourcepublish").toString();
            // A publish that names a source publish, meaning not empty and not "0", marks the row
            // with the PLUS strategy.
            if(!StringUtils.isEmpty(sourcePublish) && !"0".equals(sourcePublish)) {
                supplierEntry.set("pubstrategy", BidPubStrategyEnum.PLUS.getValue());

            }
        }

        //将邀请函表的邀请状态默认为未发送

        boolean invitationStatusFlag = parentFormId != null
                && parentFormId.equals(FormTypeConstants.getFormConstant("project",this.getClass()));
        if(invitationStatusFlag){
            supplierEntry.set("invitationstatus","UNSEND");
        }

    }

    /**
     * 更新供应商表格中新增供应商的背景色
     */
    protected void updateBackCroundColour(){
        //收集供应商分录中isnew为true的行索引，再调用setRowBackcolor方法
        DynamicObjectCollection supllierEntry = this.getModel().getEntryEntity(SUPPLIER_ENTRY_ENTITY);
        EntryGrid grid = (EntryGrid)this.getView().getControl(SUPPLIER_ENTRY_ENTITY);
        // An empty entry leaves the grid untouched.
        if(supllierEntry != null && supllierEntry.size()>0){
            List<Integer> isNewList  = new ArrayList<Integer>();
            for(int i=0;i<supllierEntry.size();i++){
                DynamicObject supplier = supllierEntry.get(i);
                if(supplier.getBoolean("isnew")){
                    int _i = i;
                    isNewList.add(_i);
                }
            }
            // Converts the list to the int array that setRowBackcolor needs; for example, four
            // rows with isnew on rows 1 and 3 give [1, 3].
            int[] _isNewList = new int[isNewList.size()];
            for(int i=0;i<isNewList.size();i++){
                _isNewList[i] = isNewList.get(i).intValue();
            }
            grid.setRowBackcolor(NEW_SUPPLIER_BACKGROUND_COLOUR,_isNewList);
        }
    }
    @Override
    public void propertyChanged(PropertyChangedArgs propertychangedargs) {
        super.propertyChanged(propertychangedargs);
        // Only changes to the supplier field are handled here.
        if ("supplier".equals(propertychangedargs.getProperty().getName())){
            ChangeData[] changeSet = propertychangedargs.getChangeSet();
            EntryGrid grid = (EntryGrid) this.getView().getControl(SUPPLIER_ENTRY_ENTITY);
            // The first selected supplier row is taken as the changed row, so the handler acts
            // only while a supplier row is selected.
            int[] selectRows = grid.getSelectRows();
            if (changeSet != null && changeSet.length > 0 && selectRows.length > 0) {
                //修改供应商可以出现相关变化
                DynamicObject newValue = (DynamicObject) changeSet[0].getNewValue();
                // A new supplier refills the row's contact, statistic and flag fields from that
                // supplier.
                if (newValue != null) {
                    DynamicObject supplier = this.getModel().getEntryEntity("supplierentry").get(selectRows[0]);
                    carryInfosBySupplier(this.getModel(), (Long) newValue.getPkValue(), selectRows[0],supplier);
                } else {
                    //当供应商被删除时，需要将原来的供应商带回前端，比如邮箱的信息
                    if (changeSet[0].getOldValue() != null) {
                        // A cleared supplier is put back at the changed row and its data is
                        // carried into the row again.
                        DynamicObject oldValue = (DynamicObject) changeSet[0].getOldValue();
                        int rowIndex = changeSet[0].getRowIndex();
                        if (rowIndex != -1) {
                            DynamicObject supplier = this.getModel().getEntryEntity("supplierentry").get(selectRows[0]);
                            //将被删除的不对数据修改直接再带回后端
                            this.getModel().setValue("supplier", oldValue, rowIndex);
                            //供应商信息出改变时，改变相应字段
                            carryInfosBySupplier(this.getModel(), (Long) oldValue.getPkValue(), selectRows[0],supplier);
                        }
                    }
                }
            }
        }
    }
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        //获取文本框的name
        String fieldName = event.getFieldName();
        // Only the won-quantity links of the supplier and enrolled supplier grids open the winning
        // list.
        if("wonqty".equals(fieldName) || "enrollwonqty".equals(fieldName)){
            //获取表单标识
            String formId = this.getView().getFormShowParameter().getFormId();
            //获取组织id
            long curOrgId = RequestContext.get().getOrgId();
            //获取应用id
            String appId = this.getAppId(this.getView(), formId);
            //权限验证
            String pernNumber = "QXX1100";
            // The permission item is looked up by its number; if no such item exists, the check
            // returns false.
            boolean hasPerm = checkPermission(pernNumber, curOrgId, appId, formId);
            if(!hasPerm) {
                this.getView().showTipNotification(ResManager.loadKDString("无查看中标详情权限", "BidBillEdit_2", "scm-bid-formplugin", new Object[0]));
                return;
            }
            Map<String, Object> otherParam = null;
            DynamicObject supplierstatisticInfo = null;
            int rowIndex = -1;
            //如果是改供应商字段上的连接
            if("wonqty".equals(fieldName)) {
                otherParam = getSupplierEntrySupperId();
                rowIndex = this.getModel().getEntryCurrentRowIndex(SUPPLIER_ENTRY_ENTITY);
                supplierstatisticInfo = (DynamicObject) this.getModel().getValue("supplierstatistic",rowIndex);
            }else if("enrollwonqty".equals(fieldName)) {
                otherParam = getSupplierEnrollEntrySupperId();
                rowIndex = this.getModel().getEntryCurrentRowIndex(SUPPLIERENROLLENTRY);
                supplierstatisticInfo = (DynamicObject) this.getModel().getValue("enrollsupplierstatistic",rowIndex);
            }
            //如果当前无供应商
            if(rowIndex <= -1 ) {
                return;
            }
            if (supplierstatisticInfo == null) {
                this.getView().showTipNotification(ResManager.loadKDString("暂无中标信息", "BidBillEdit_3", "scm-bid-formplugin", new Object[0]));
                return;
            }
            // A statistic with zero wins shows the same tip as a missing statistic.
            int wonqty = supplierstatisticInfo.getInt("wonqty");
            if(wonqty <= 0) {
              this.getView().showTipNotification(ResManager.loadKDString("暂无中标信息", "BidBillEdit_3", "scm-bid-formplugin", new Object[0]));
                return;
            }
            IFormView view = this.getView();
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            Object orgPkValue = org.getPkValue();
            // The bill's org id joins the supplier id in the parameters passed to the list.
            otherParam.put("orgid",orgPkValue);
            // 查看中标详情采购标的明细
            viewBiddingDetails(view,otherParam);
        }
    }
    
    
    public void viewBiddingDetails(IFormView view,Map<String, Object> otherParam){
        // Opens the winning list form as a bos_list in a new main tab; the custom params carry
        // supperid and orgid, and the list selects the supplierentry entity.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_list");// 列表插件form
        String billFormId = getOpenBillFormId();
        showParameter.setBillFormId(billFormId);
        showParameter.setCustomParams(otherParam);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);//新标签打开。
        showParameter.getListFilterParameter().setSelectEntity("supplierentry");//列表选择供应商分录实体
        view.showForm(showParameter);
    }

    protected  String getOpenBillFormId(){
        String billFormId = "bid_decisionwinning";// 中标列表form
        String formId = this.getView().getFormShowParameter().getFormId();
        if(formId != null) {
            // The part of the form id before the first underscore picks the list: for example,
            // rebm_project opens rebm_decisionwinning, and any other prefix keeps
            // bid_decisionwinning.
            String[] split = formId.split("_");
            String split1= split[0];
            if("rebm".equals(split1)) {
                billFormId = "rebm_decisionwinning";
            }
        }
        return billFormId;
    }

    /**
     * 查看供应商中标详情 传递供应商信息
     */
    public Map<String, Object> getSupplierEntrySupperId() {
        int rowIndex = this.getModel().getEntryCurrentRowIndex(SUPPLIER_ENTRY_ENTITY);
        DynamicObject supplierInfo = (DynamicObject) this.getModel().getValue("supplier", rowIndex);
        Map<String, Object> otherParam = new HashMap<String, Object>();
        // When the current row has no supplier, the map is returned without supperid.
        if (supplierInfo != null) {
            otherParam.put("supperid", supplierInfo.getPkValue());// 供应商pkid
        }
        return otherParam;
    }
    /**
     * 查看供应商中标详情 传递报名供应商信息
     */
    public Map<String, Object> getSupplierEnrollEntrySupperId() {
        int rowIndex = this.getModel().getEntryCurrentRowIndex(SUPPLIERENROLLENTRY);
        DynamicObject supplierInfo = (DynamicObject) this.getModel().getValue("enrollsupplier", rowIndex);
        Map<String, Object> otherParam = new HashMap<String, Object>();
        // Same as the supplier entry version, but reads enrollsupplier from the enrolment entry.
        if (supplierInfo != null) {
            otherParam.put("supperid", supplierInfo.getPkValue());// 供应商pkid
        }
        return otherParam;
    }
    public static String getAppId(IFormView iFormView,String entityNumber){
        MainEntityType met=EntityMetadataCache.getDataEntityType(entityNumber);
        String appNumber=iFormView.getFormShowParameter().getServiceAppId();
        String  appid=null;
        // With a blank service app id nothing is resolved here, and the entity's own app id is
        // used below.
        if(appNumber ==null||appNumber.trim().length()==0){
        } else{
            try {
                // If the app lookup throws, the entity's own app id is used instead.
                appid=AppMetadataCache.getAppInfo(entityNumber).getId();
            } catch (Exception ex) {
                appid=met.getAppId();
            }
        }
        // A null result from either path also falls back to the entity's app id.
        if( appid==null ) {//取当前应用ID
            appid=met.getAppId();
        }
        return appid;
    }
    //根据页面的权限码判断权限
    public static  boolean checkPermission(String pernNumber,Long orgId,String appId,String entityNum){
        // The item id is checked for the current user on the DIM_ORG dimension for the given org,
        // app and entity; only a result of 1 counts as permitted.
        QFilter[] filter = { new QFilter("number", "=", pernNumber) };
        DynamicObject permissionObj = BusinessDataServiceHelper.loadSingle("perm_permitem", "id,number", filter);
        int hasPermission = 0;
        if (permissionObj != null) {
            Long userId = Long.parseLong(RequestContext.get().getUserId());
            String permItemId = permissionObj.get("id").toString();
            hasPermission = PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId, appId, entityNum, permItemId);
        }
        return hasPermission ==1;
    }
}
