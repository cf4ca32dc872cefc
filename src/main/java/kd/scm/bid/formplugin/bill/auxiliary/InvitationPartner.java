/*
 * Bill form plugin that controls which supplier-entry fields can be edited on an invitation bill
 * with one or more bid sections, each section holding its own supplier rows. In public bidding
 * mode only the deposit column is handled. Otherwise the project partner column is also locked or
 * unlocked per supplier, and a partner chosen for a supplier is spread to that supplier's rows in
 * other sections. propertyChanged records a partner change in the page cache under the supplier's
 * primary key, and entryRowClick applies it to every section when a bid section row is clicked.
 */
package kd.scm.bid.formplugin.bill.auxiliary;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.formplugin.bill.helper.BidModeHelper;
import kd.scm.bid.formplugin.bill.util.PartnerUserDealHelper;

/**
 * Listens for base-data selection on the supplier and partner fields and for row clicks on the bid
 * section grid; registerListener wires all three hooks.
 */
public class InvitationPartner extends AbstractBillPlugIn implements AfterF7SelectListener, RowClickEventListener {

    /**
     * Key of the bid section entry; each section row owns its own collection of supplier rows
     * under SUPPLIER_ENTRY.
     */
    public static final String PAR_BID_SECTION = "bidsection";
    public static final String SUPPLIER_ENTRY = "supplierentry";

    /**
     * Shared helper that handles the partner F7 selection in afterF7Select.
     */
    private PartnerUserDealHelper helper=new PartnerUserDealHelper();

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        registerF7Listener("supplier");
        registerF7Listener("projectpartner");
        EntryGrid fakeSectionGrid = this.getView().getControl(PAR_BID_SECTION);
        fakeSectionGrid.addRowClickListener(this);
    }

    /**
     * Adds this plugin as the after-F7 listener only when the control exists and is a base-data
     * edit; any other or missing control is skipped without error.
     */
    private void registerF7Listener(String f7Name){
        Control control = this.getView().getControl(f7Name);
        if(control!=null && BasedataEdit.class.isInstance(control)){
            ((BasedataEdit)control).addAfterF7SelectListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // In public bidding the deposit is locked only when the bill came from a source bill
        // (isAddInviSupplier) and is editable otherwise, and partner locking is skipped; outside
        // public bidding the deposit is always locked and partner cells are then set per supplier.
        boolean isOpen=isOpendPublic();
        if(isOpen){
            dealDepositIsWrite(isAddInviSupplier());
            return;
        }
        dealDepositIsWrite(true);
        dealPartnerIsWriter();
    }


    /**
     * When the bid project's issupplierget is true, sets isdeposit on every supplier row of every
     * section: "YES" with the deposit cell disabled when flag is true, or "no" with the cell
     * enabled when false. When issupplierget is false, the deposit column is hidden instead. The
     * index i restarts at 0 in each section, so the enable calls address positions inside a
     * section's supplier list, and the same positions are set once per section.
     */
    public void dealDepositIsWrite(boolean flag){//供应商投标保证金可锁定
        boolean lock= this.getModel().getDataEntity(true).getDynamicObject("bidproject").getBoolean("issupplierget");
        if(lock){
            DynamicObjectCollection sections=getModel().getDataEntity(true).getDynamicObjectCollection(PAR_BID_SECTION);
            // An empty section list leaves both rows and column untouched.
            if(sections.size()<=0){
                return ;
            }
            Iterator<DynamicObject> sectionIterator = sections.iterator();
            while (sectionIterator.hasNext()) {
                DynamicObject section = sectionIterator.next();
                DynamicObjectCollection supplierCollection = section.getDynamicObjectCollection(SUPPLIER_ENTRY);
                Iterator<DynamicObject> supplierItertor = supplierCollection.iterator();
                int i=0;
                while (supplierItertor.hasNext()){
                    DynamicObject row=supplierItertor.next();
                    if(flag){
                        row.set("isdeposit","YES");
                        this.getControl(SUPPLIER_ENTRY).getView().setEnable(Boolean.FALSE, i, new String[]{"suppliersecdeposit"});
                    }else{
                        row.set("isdeposit","no");
                        this.getControl(SUPPLIER_ENTRY).getView().setEnable(Boolean.TRUE, i, new String[]{"suppliersecdeposit"});
                    }
                    i++;
                }
            }
        }else{
            this.getView().setVisible(Boolean.FALSE,new String[]{"suppliersecdeposit"});
        }
    }


    /**
     * Reapplies the deposit lock from stored data after a row click: rows whose isdeposit is
     * anything but "no" get the deposit cell disabled. Rows marked "no" are left as they are, so
     * this method never enables a cell and never writes to the rows.
     */
    public void dealDepositIsWriteByEntity(){//供应商投标保证金可锁定
        boolean lock= this.getModel().getDataEntity(true).getDynamicObject("bidproject").getBoolean("issupplierget");
        if(lock){
            DynamicObjectCollection sections=getModel().getDataEntity(true).getDynamicObjectCollection(PAR_BID_SECTION);
            if(sections.size()<=0){
                return ;
            }
            Iterator<DynamicObject> sectionIterator = sections.iterator();
            while (sectionIterator.hasNext()) {
                DynamicObject section = sectionIterator.next();
                DynamicObjectCollection supplierCollection = section.getDynamicObjectCollection(SUPPLIER_ENTRY);
                Iterator<DynamicObject> supplierItertor = supplierCollection.iterator();
                int i=0;
                while (supplierItertor.hasNext()){
                    DynamicObject row=supplierItertor.next();
                    String isdeposit=row.getString("isdeposit");
                    if(!isdeposit.equals("no")) {
                        this.getControl(SUPPLIER_ENTRY).getView().setEnable(Boolean.FALSE, i, new String[]{"suppliersecdeposit"});
                    }
                    i++;
                }
            }
        }
    }

    /**
     * 项目合作伙伴可锁定
     * 供应商邀请状态为未发送且投标状态为空时，【项目合作伙伴】可填
     */
    public void dealPartnerIsWriter(){
        // Enables the partner cell of each row with a supplier when isWriterMap gives true for
        // that supplier and disables it otherwise; rows without a supplier are skipped but still
        // advance the index, so later rows keep their positions.
        Map<String,Boolean> writerMap= this.isWriterMap();
        DynamicObjectCollection sections=getModel().getDataEntity(true).getDynamicObjectCollection(PAR_BID_SECTION);
        Iterator<DynamicObject> sectionIterator = sections.iterator();
        while (sectionIterator.hasNext()) {
            DynamicObject section = sectionIterator.next();
            DynamicObjectCollection supplierCollection = section.getDynamicObjectCollection(SUPPLIER_ENTRY);
            Iterator<DynamicObject> supplierItertor = supplierCollection.iterator();
            int i=0;
            while (supplierItertor.hasNext()){
                DynamicObject row=supplierItertor.next();
                if(row.getDynamicObject("supplier")==null){
                    i++;
                    continue;
                }
                String supplierPk=row.getDynamicObject("supplier").getPkValue().toString();
                // The map is built from the same rows, so every supplier met here has an entry to
                // unbox.
                boolean partLockFlag = writerMap.get(supplierPk);
                //公开招标之外，【项目合作伙伴】 字段是否锁定
                this.getControl(SUPPLIER_ENTRY).getView().setEnable(partLockFlag, i, new String[]{"projectpartner"});
                i++;
            }
        }
    }

    /**
     * Builds a map from supplier primary key to whether its partner may be edited. A supplier maps
     * to true only while every one of its rows across all sections has invitation status "UNSEND"
     * and tender status ",-,". Example: supplier A passes in section 1 (true) but is not UNSEND in
     * section 2, so A maps to false, and a passing row in section 3 cannot set it back.
     */
    public Map<String,Boolean>  isWriterMap(){
        Map<String,Boolean> result=new HashMap<>();
        DynamicObjectCollection sections=getModel().getDataEntity(true).getDynamicObjectCollection(PAR_BID_SECTION);
        Iterator<DynamicObject> sectionIterator = sections.iterator();
        while (sectionIterator.hasNext()) {
            DynamicObject section = sectionIterator.next();
            DynamicObjectCollection supplierCollection = section.getDynamicObjectCollection(SUPPLIER_ENTRY);
            Iterator<DynamicObject> supplierItertor = supplierCollection.iterator();
            while (supplierItertor.hasNext()){
                DynamicObject row=supplierItertor.next();
                if(row.getDynamicObject("supplier")==null){
                    continue;
                }
                String supplierPk=row.getDynamicObject("supplier").getPkValue().toString();
                Boolean flag=true;
                Boolean valueSupplierPK=result.get(supplierPk);
                if(valueSupplierPK!=null){
                    flag=result.get(supplierPk);
                }
                // A supplier already marked false is skipped, so a later passing row cannot
                // overwrite it.
                if(!flag){
                    continue;
                }
                String invitationstatus=row.getString("invitationstatus");
                String tenderstatus=row.getString("tenderstatus");
                flag=StringUtils.equals("UNSEND",invitationstatus) && StringUtils.equals(",-,",tenderstatus);
                result.put(supplierPk,flag);
            }
        }
        return result;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String field=e.getProperty().getName();
        // Partner syncing applies only outside public bidding, so public mode ignores every field
        // change.
        boolean isOpen=isOpendPublic();
        if(isOpen){
            return;
        }
        if(field.equals("projectpartner")){//保存变动操作供应商-合作伙伴 map
            // Despite its name, this variable holds isSingleBesction, so the cache is written only
            // when there are two or more sections.
            boolean enablemultisection = isSingleBesction();
            if(enablemultisection){
                return ;
            }
            String supplierFlag="supplier";
            this.getModel().getEntryEntity(PAR_BID_SECTION);
            EntryGrid supplierEntryGrid=(EntryGrid)this.getControl(SUPPLIER_ENTRY);
            // The changed row is taken as the first selected row of the supplier grid. A selection
            // must exist, and that row must have a supplier, because the supplier's primary key is
            // the cache key.
            int[] supplierEntrySelects = supplierEntryGrid.getSelectRows();

            DynamicObjectCollection supplierEntryColl=this.getModel().getEntryEntity(SUPPLIER_ENTRY);
            DynamicObject supplierEntry = supplierEntryColl.get(supplierEntrySelects[0]);

            DynamicObject supplier=supplierEntry.getDynamicObject(supplierFlag);
            String supplierId=supplier.getPkValue().toString();
            DynamicObject projectpartner = supplierEntry.getDynamicObject("projectpartner");
            // "0" marks a cleared partner, so entryRowClick can tell a cleared partner apart from
            // a supplier with no recorded change (blank cache value).
            if(projectpartner==null){
                this.getPageCache().put(supplierId,"0");
            }else{
                this.getPageCache().put(supplierId,projectpartner.getPkValue().toString());
            }
        }
    }

    @Override
    public void entryRowClick(RowClickEvent rowclickevent) {
        EntryGrid entryGrid = (EntryGrid)rowclickevent.getSource();
        String key = entryGrid.getKey();
        // Deposit locks are reapplied for whichever grid raised the click, before the section
        // check.
        dealDepositIsWriteByEntity();
        if (PAR_BID_SECTION.equals(key)) {
            boolean isOpen = isOpendPublic();
            if(isOpen){//公开招标之外，【项目合作伙伴】 字段是否锁定
                return;
            }

            int rowIndex = rowclickevent.getRow();
            // A negative row means no section row was clicked.
            if (rowIndex <= -1) {
                return;
            }
            //更新表体数据
            boolean enablemultisection = isSingleBesction();
            if(enablemultisection){
                return ;
            }

            // Holds the loaded user per supplier, so the bos_user record is read at most once per
            // supplier for this click, even when the supplier appears in many sections.
            Map<String,DynamicObject> supplierUser=new HashMap<>();
            String supplierFlag="supplier";
            DynamicObjectCollection sections=getModel().getDataEntity(true).getDynamicObjectCollection(PAR_BID_SECTION);
            Iterator<DynamicObject> sectionIterator = sections.iterator();
            while (sectionIterator.hasNext()) {
                DynamicObject section = sectionIterator.next();
                DynamicObjectCollection supplierCollection = section.getDynamicObjectCollection(SUPPLIER_ENTRY);
                Iterator<DynamicObject> supplierItertor = supplierCollection.iterator();
                while (supplierItertor.hasNext()){
                    DynamicObject row=supplierItertor.next();
                    if(row.getDynamicObject(supplierFlag)==null){
                        continue;
                    }
                    String supplierPk=row.getDynamicObject(supplierFlag).getPkValue().toString();
                    // The cache value is the partner primary key saved by propertyChanged; blank
                    // means the partner was never changed for this supplier, so its rows are left
                    // alone. Entries are not removed here, so they are applied again on every
                    // later click.
                    String cachePk=this.getPageCache().get(supplierPk);
                    if (StringUtils.isBlank(cachePk)) {
                        continue;
                    }

                    if(!supplierUser.containsKey(supplierPk)){
                        // "0" becomes a null user, which updateRow turns into clearing the
                        // partner.
                        if(cachePk.equals("0")){
                            supplierUser.put(supplierPk,null);
                        }else{
                            DynamicObject bosUser= BusinessDataServiceHelper.loadSingle(cachePk,"bos_user");
                            supplierUser.put(supplierPk,bosUser);
                        }
                    }

                    DynamicObject modify = supplierUser.get(supplierPk);
                    updateRow(row,modify);
                }
            }
            // Refreshes the grid so the rewritten rows show, then sets the partner locks for the
            // clicked section.
            this.getView().updateView(SUPPLIER_ENTRY);
            dealEntryClickEntry(rowclickevent);
        }
    }

    /**
     * Sets the partner cell of each row in the clicked section to editable or locked from
     * isWriterMap. The section is found by the click's row index, and rows without a supplier are
     * skipped but still counted.
     */
    public void dealEntryClickEntry(RowClickEvent rowclickevent){
        Map<String,Boolean> writerMap= this.isWriterMap();

        int selectSection = rowclickevent.getRow();

        DynamicObject section =   this.getView().getModel().getDataEntity(true).getDynamicObjectCollection(PAR_BID_SECTION).get(selectSection);

        DynamicObjectCollection supplierentry = section.getDynamicObjectCollection(SUPPLIER_ENTRY);

        Iterator<DynamicObject> supplierIterator = supplierentry.iterator();
        int i=0;
        while(supplierIterator.hasNext()){
            DynamicObject row = supplierIterator.next();
            if(row.getDynamicObject("supplier")==null){
                i++;
                continue;
            }
            String supplierPk=row.getDynamicObject("supplier").getPkValue().toString();
            boolean partLockFlag = writerMap.get(supplierPk);
            this.getControl(SUPPLIER_ENTRY).getView().setEnable(partLockFlag, i, new String[]{"projectpartner"});
            i++;
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        BasedataEdit source = (BasedataEdit)afterF7SelectEvent.getSource();
        String fieldKey=source.getFieldKey();
        // Only the two fields registered in registerListener are handled.
        if(!StringUtils.equals("supplier",fieldKey) && !StringUtils.equals("projectpartner",fieldKey)){
            return;
        }
        boolean isOpen = isOpendPublic();
        if (isOpen) {
            return;
        }

        // Partner selection is delegated to the helper, then the supplier grid is refreshed.
        if(StringUtils.equals(fieldKey , ("projectpartner"))){
            helper.dealAfterF7Select(this,afterF7SelectEvent);
            this.getView().updateView(SUPPLIER_ENTRY);
            return;
        }

        // Index of the changed row inside the supplier grid currently shown.
        int currentRowIndex=afterF7SelectEvent.getCurrentRowIndex();//供应商行id

        DynamicObjectCollection bidsections=getModel().getDataEntity(true).getDynamicObjectCollection(PAR_BID_SECTION);

        // With one section there is no other row to copy from, so the partner cell is simply
        // unlocked for the new supplier.
        if(bidsections.size()<=1){//单标段
            this.getView().setEnable(true,currentRowIndex,new String[]{"projectpartner"});
            this.getView().updateView(SUPPLIER_ENTRY);
            return;
        }

        DynamicObjectCollection rows = this.getView().getModel()
                .getEntryEntity(SUPPLIER_ENTRY);
        // The row comes from the model's current supplier entry, and its supplier must be set,
        // because its key drives the search below.
        DynamicObject row = rows.get(currentRowIndex);
        String supplierPk=row.getDynamicObject("supplier").getPkValue().toString();

        Boolean flag=true;
        DynamicObject partner=null;//第一个不为空的合作伙伴
        Map<String, Boolean> isLock = new HashMap<>();

        Iterator<DynamicObject> bidSectionIter = bidsections.iterator();
        while (bidSectionIter.hasNext()) {
            DynamicObject bidsection = bidSectionIter.next();
            DynamicObjectCollection supplierentry = bidsection.getDynamicObjectCollection(SUPPLIER_ENTRY);
            Iterator<DynamicObject> supplierIterator = supplierentry.iterator();
            while (supplierIterator.hasNext()) {
                DynamicObject suplierRow = supplierIterator.next();
                // Rows without a supplier are removed from their section's collection, so this
                // loop also prunes empty rows from the data.
                if(suplierRow.getDynamicObject("supplier")==null){
                    supplierIterator.remove();
                    continue;
                }
                // partner stays null until a row of the same supplier has a partner, so the result
                // is the first non-null partner in section order; the changed row itself also
                // counts.
                if (partner == null && supplierPk.equals(suplierRow.getDynamicObject("supplier").getPkValue().toString())) {
                    partner = suplierRow.getDynamicObject("projectpartner");
                }
                // Same rule as isWriterMap: once a supplier is found false, it stays false.
                if(isLock.containsKey(suplierRow.getDynamicObject("supplier").getPkValue().toString())){
                    flag = isLock.get(suplierRow.getDynamicObject("supplier").getPkValue().toString());
                }else{
                    flag = true;
                }
                if (flag) {
                    String invitationstatus = suplierRow.getString("invitationstatus");
                    String tenderstatus = suplierRow.getString("tenderstatus");
                    flag = StringUtils.equals("UNSEND", invitationstatus) && StringUtils.equals(",-,", tenderstatus);
                }
                isLock.put(suplierRow.getDynamicObject("supplier").getPkValue().toString(), flag);
            }
        }
        // The found partner and its name, phone and email are copied into the changed row; when
        // none is found, the row keeps its current values.
        if(partner!=null){
            row.set("projectpartner", partner);
            row.set("suppliercontact", new LocaleString(partner.getString("name")));
            row.set("contactphone", partner.getString("phone"));
            row.set("email", partner.getString("email"));
        }
        this.getView().updateView(PAR_BID_SECTION);
        this.getView().updateView(SUPPLIER_ENTRY);

        // This second pass sets the partner lock per row. i counts position inside each section
        // and restarts there, so when two sections both have a row at index 0, the later section's
        // value is the one set last.
        Iterator<DynamicObject> newbidSectionIter =bidsections.iterator();
        while (newbidSectionIter.hasNext()) {
            DynamicObject newBidSection = newbidSectionIter.next();
            DynamicObjectCollection supplierentry = newBidSection.getDynamicObjectCollection(SUPPLIER_ENTRY);
            Iterator<DynamicObject> iterator = supplierentry.iterator();
            int i = -1;
            while (iterator.hasNext()) {
                DynamicObject newRow = iterator.next();
                DynamicObject supplier = newRow.getDynamicObject("supplier");
                i++;
                if (supplier == null) {
                    continue;
                }
                // isLock holds every remaining supplier, because empty rows were removed in the
                // first pass.
                boolean partLockFlag = isLock.get(supplier.getPkValue().toString());
                this.getView().setEnable(partLockFlag, i, new String[]{"projectpartner"});
            }
        }
        this.getView().updateView(SUPPLIER_ENTRY);
    }

    /**
     * Applies a cached partner to a row by comparing the old and new values; nothing changes when
     * both are null or both share a primary key. Example: row partner is user 5 and the cached
     * user is 7, so the partner, contact name, phone and email all take user 7's values.
     */
    public void updateRow(DynamicObject row,DynamicObject newUser){
        DynamicObject projectpartner = row.getDynamicObject("projectpartner");
        if(projectpartner==null && newUser==null){
            return;
        }

        if(projectpartner==null && newUser!=null){//zero -> one
            row.set("projectpartner", newUser);
            row.set("suppliercontact", new LocaleString(newUser.getString("name")));
            row.set("contactphone", newUser.getString("phone"));
            row.set("email", newUser.getString("email"));
            return ;
        }

        // Clearing only empties the partner; contact name, phone and email keep their old values.
        if(projectpartner!=null && newUser==null){//one -> zero
            row.set("projectpartner", newUser);
            return ;
        }

        if(projectpartner!=null && newUser!=null){//one -> one
            if(projectpartner.getPkValue().toString().equals(newUser.getPkValue().toString())){
                return;
            }
            row.set("projectpartner", newUser);
            row.set("suppliercontact", new LocaleString(newUser.getString("name")));
            row.set("contactphone", newUser.getString("phone"));
            row.set("email", newUser.getString("email"));
        }
    }

    /**
     * True when the section collection is missing or holds at most one row.
     */
    public boolean isSingleBesction(){
        DynamicObjectCollection bidsections=getView().getModel().getDataEntity(true).getDynamicObjectCollection(PAR_BID_SECTION);
        if(bidsections!=null && bidsections.size()>1){//非单标段
            return false;
        }
        return true;
    }

    /**
     * True when sourcebillid is neither blank nor "0".
     */
    public boolean isAddInviSupplier(){//是否通过邀请投标单增加
        String sourcebillid=getView().getModel().getDataEntity(true).getString("sourcebillid");
        return !StringUtils.isBlank(sourcebillid) && !StringUtils.equals("0",sourcebillid);
    }

    /**
     * Reads the bid mode from the linked bid project and asks BidModeHelper whether it is public
     * bidding; the bind, change, click and F7 hooks all use the result to decide whether partner
     * handling runs.
     */
    public boolean isOpendPublic() {
        DynamicObject model = getView().getModel().getDataEntity(true).getDynamicObject("bidproject")
                .getDynamicObject("bidmode");
        return BidModeHelper.isPublicBiddingByModel(model);
    }
}
