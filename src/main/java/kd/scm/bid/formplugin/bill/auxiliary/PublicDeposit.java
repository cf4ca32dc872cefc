/*
 * Bill form plugin that keeps the supplier deposit field locked on the bid section form. After
 * data binding, it marks every supplier row as a deposit row and disables the deposit cell, or
 * hides the deposit column when the bid project's issupplierget is false. Each click on a bid
 * section row reapplies the lock from the stored isdeposit values.
 */
package kd.scm.bid.formplugin.bill.auxiliary;

import java.util.EventObject;
import java.util.Iterator;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

/**
 * Listens only for row clicks on the bidsection grid.
 */
public class PublicDeposit  extends AbstractBillPlugIn implements RowClickEventListener {
    @Override
    public void registerListener(EventObject e) {
        EntryGrid fakeSectionGrid = this.getView().getControl("bidsection");
        fakeSectionGrid.addRowClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        dealDepositIsWrite(true);
    }

    /**
     * The flag decides only whether rows are set to "YES"; the deposit cell is disabled by row
     * index in either case. i restarts in each section, so it addresses positions within a
     * section's supplier list.
     */
    public void dealDepositIsWrite(boolean flag){//供应商投标保证金可锁定
        boolean lock= this.getModel().getDataEntity(true).getDynamicObject("bidproject").getBoolean("issupplierget");
        if(lock){
            DynamicObjectCollection sections=getModel().getDataEntity(true).getDynamicObjectCollection("bidsection");
            // Returning here also skips the isChanged reset at the end.
            if(sections.size()<=0){
                return ;
            }
            Iterator<DynamicObject> sectionIterator = sections.iterator();
            while (sectionIterator.hasNext()) {
                DynamicObject section = sectionIterator.next();
                DynamicObjectCollection supplierCollection = section.getDynamicObjectCollection("supplierentry");
                Iterator<DynamicObject> supplierItertor = supplierCollection.iterator();
                int i=0;
                while (supplierItertor.hasNext()){
                    DynamicObject row=supplierItertor.next();
                    if(flag){

                        row.set("isdeposit","YES");
                    }
                    this.getControl("supplierentry").getView().setEnable(Boolean.FALSE, i, new String[]{"suppliersecdeposit"});

                    i++;
                }
            }
        }else{
            this.getView().setVisible(Boolean.FALSE,new String[]{"suppliersecdeposit"});
        }
        // Resets the isChanged page-cache entry to "0" once locks are applied, both when rows were
        // processed and when the column was hidden.
        getPageCache().put("isChanged", "0");
    }

    @Override
    public void entryRowClick(RowClickEvent rowclickevent) {
        this.dealDepositIsWriteByEntity();
    }

    /**
     * Disables the deposit cell for each row whose isdeposit is not "no". It never enables a cell,
     * so locks set earlier stay in place, and rows marked "no" keep their current state.
     */
    public void dealDepositIsWriteByEntity(){//供应商投标保证金可锁定
        RequestContext.get().getGlobalSessionId();
        boolean lock= this.getModel().getDataEntity(true).getDynamicObject("bidproject").getBoolean("issupplierget");
        if(lock){
            DynamicObjectCollection sections=getModel().getDataEntity(true).getDynamicObjectCollection("bidsection");
            if(sections.size()<=0){
                return ;
            }
            Iterator<DynamicObject> sectionIterator = sections.iterator();
            while (sectionIterator.hasNext()) {
                DynamicObject section = sectionIterator.next();
                DynamicObjectCollection supplierCollection = section.getDynamicObjectCollection("supplierentry");
                Iterator<DynamicObject> supplierItertor = supplierCollection.iterator();
                int i=0;
                while (supplierItertor.hasNext()){
                    DynamicObject row=supplierItertor.next();
                    String isdeposit=row.getString("isdeposit");
                    if(!isdeposit.equals("no")){
                        this.getControl("supplierentry").getView().setEnable(Boolean.FALSE, i, new String[]{"suppliersecdeposit"});
                    }
                    i++;
                }
            }
        }
    }

}
