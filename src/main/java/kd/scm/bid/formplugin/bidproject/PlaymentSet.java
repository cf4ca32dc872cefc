/*
 * Drives the deposit settings of a bid project bill: which charging stages the chargingstage combo
 * offers, whether the deposit amount and the isdeposit and issupplierget checkboxes can be edited,
 * and which per-section deposit columns show. afterBindData first rebuilds the combo from the bid
 * mode through setDesiByChargingstage and makeCombByFlag, then sets field states from the loaded
 * values. propertyChanged reacts to user edits of the same fields. Both paths end in
 * cleanEntryOfDeposit, often through setChargeEnable, which zeroes deposit amounts in bidsection
 * rows and in supplierentry rows under bidrollsection and toggles the secdeposit and
 * suppliersecdeposit columns.
 */
package kd.scm.bid.formplugin.bidproject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.scm.bid.formplugin.bill.helper.BidModeHelper;

public class PlaymentSet extends AbstractBillPlugIn {
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		boolean falseFlag = false;
		boolean trueFlag = true;
		DynamicObject dataEntity =this.getView().getModel().getDataEntity(trueFlag);
        // charge is read before setDesiByChargingstage rebuilds the combo, so the branches below
        // follow the stored stage even if the rebuild resets it to notstage.
        String charge = dataEntity.getString("chargingstage");
        String billstatus = dataEntity.getString("billstatus");
        this.setDesiByChargingstage();
        // With no charging stage, every deposit control is disabled, all section and supplier
        // deposit amounts are zeroed, and both columns are hidden.
        if(StringUtils.equals(charge, "notstage")){
            this.getView().setVisible(false, "secdeposit","suppliersecdeposit");
            this.getView().setEnable(Boolean.FALSE, "isdeposit","deposit");
            this.cleanEntryOfDeposit("", falseFlag, falseFlag);
            this.getView().setEnable(falseFlag, "isdeposit","issupplierget","deposit");
        }else{
            // tempFlag stays false unless neither checkbox is ticked, so the deposit amount is
            // editable only in that case.
            boolean tempFlag = falseFlag;
            this.getView().setVisible(trueFlag,"issupplierget");
            if(dataEntity.getBoolean("isdeposit")){
                // The target "target" matches none of the names cleanEntryOfDeposit clears, so
                // this call keeps the entry amounts and only shows secdeposit while hiding
                // suppliersecdeposit.
                cleanEntryOfDeposit("target",trueFlag,falseFlag);
                getView().setEnable(falseFlag,"issupplierget");
            }else if (dataEntity.getBoolean("issupplierget")){
                // Same as above but reversed: amounts are kept, only suppliersecdeposit is shown,
                // and isdeposit is locked.
                cleanEntryOfDeposit("target",falseFlag,trueFlag);
                getView().setEnable(falseFlag,"isdeposit");
            }else{
                cleanEntryOfDeposit("", false, false);
                // With neither box ticked, all amounts are zeroed, and the two checkboxes are
                // editable only while billstatus is "A".
                if(StringUtils.equals(billstatus, "A")){
                    getView().setEnable(true,"isdeposit","issupplierget");
                }else{
                    getView().setEnable(false,"isdeposit","issupplierget");
                }
                tempFlag = true;
            }
            getView().setEnable(tempFlag, "deposit");
            
            // The isdeposit checkbox is shown only when enablemultisection is set, whichever
            // branch ran above.
            boolean isMulti = getView().getModel().getDataEntity(trueFlag).getBoolean("enablemultisection");
            getView().setVisible(isMulti,"isdeposit");
        }
		
	}
	
	/**
	 * The bid mode's bidpublish flag enables both bidding stages and its bidopen flag enables the
	 * opening stage; a null or empty map leaves only notstage. A non-empty map needs both keys,
	 * because their Boolean values are unboxed directly.
	 */
	public void setDesiByChargingstage() {
		DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
		DynamicObject bidModel = dataEntity.getDynamicObject("bidmode");
		Map<String, Boolean> stringBooleanMap = BidModeHelper.hasPublicOrOpen(bidModel);
		if (stringBooleanMap == null || stringBooleanMap.size() == 0) {
			makeCombByFlag(false, false, false);
		} else {
			if (stringBooleanMap.get("bidpublish")) {
				if (stringBooleanMap.get("bidopen")) {
					makeCombByFlag(true, true, true);
				} else {
					makeCombByFlag(true, true, false);
				}
			} else {
				if (stringBooleanMap.get("bidopen")) {
					makeCombByFlag(false, false, true);
				} else {
					makeCombByFlag(false, false, false);
				}
			}
		}
	}

	/**
	 * notstage always comes first, then each enabled stage in fixed order. index is the position
	 * of the item just appended, and tempIndex keeps the position of the stored stage, or 0 if it
	 * is not offered. Example: flags (true, true, false) give [notstage, backproject, backbook]; a
	 * stored "backbook" keeps position 2, while a stored "openproject" falls back to 0 and becomes
	 * notstage.
	 */
	public List<ComboItem> makeCombByFlag(boolean backprojectFlag, boolean backbookFlag, boolean openprojectFlag) {
		List<ComboItem> list = new ArrayList<>(8);
		int index = 0;
		int tempIndex = 0;
		DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
		String charge = dataEntity.getString("chargingstage");
		ComboItem item1 = new ComboItem();
		item1.setCaption(new LocaleString(ResManager.loadKDString("不收取", "BidProjectProcessUI_69", "scm-bid-formplugin")));
		item1.setValue("notstage");
		list.add(item1);
		if (backprojectFlag) {
			ComboItem item2 = new ComboItem();
			item2.setCaption(new LocaleString(ResManager.loadKDString("投标", "BidProjectProcessUI_70", "scm-bid-formplugin")));
			item2.setValue("backproject");
			list.add(item2);
			index++;
			if (StringUtils.equals(charge, "backproject")) {
				tempIndex = index;
			}
		}
		if (backbookFlag) {
			ComboItem item3 = new ComboItem();
			item3.setCaption(new LocaleString(ResManager.loadKDString("投标+标书下载", "BidProjectProcessUI_71", "scm-bid-formplugin")));
			item3.setValue("backbook");
			list.add(item3);
			index++;
			if (StringUtils.equals(charge, "backbook")) {
				tempIndex = index;
			}
		}
		if (openprojectFlag) {
			ComboItem item4 = new ComboItem();
			item4.setCaption(new LocaleString(ResManager.loadKDString("开标", "BidProjectProcessUI_72", "scm-bid-formplugin")));
			item4.setValue("openproject");
			list.add(item4);
			index++;
			if (StringUtils.equals(charge, "openproject")) {
				tempIndex = index;
			}
		}
		ComboEdit mce = (ComboEdit) this.getView().getControl("chargingstage");
		// The list always holds at least notstage, so the combo is always replaced and
		// chargingstage always rewritten.
		if (list != null && list.size() > 0) {
			mce.setComboItems(list);
			this.getView().getModel().getDataEntity(true).set("chargingstage", list.get(tempIndex).getValue());
		}
		return list;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String ctrlName = e.getProperty().getName();
		// Only the first change in the set is examined.
		ChangeData changeData = e.getChangeSet()[0];
		Object newValue = changeData.getNewValue();
		Object oldValue = changeData.getOldValue();
		// Skips edits that leave a non-null value unchanged; a null new value is always handled.
		if (newValue != null && newValue.equals(oldValue)) {
			return;
		}
		boolean falseFlag = false;
		boolean trueFlag = true;
		// Ticking issupplierget locks the amount and isdeposit and shows only the supplier column.
		// Unticking reopens the amount, and for multi-section projects also isdeposit with its
		// section column. Every case zeroes all entry deposits.
		if (StringUtils.equals(ctrlName, "issupplierget")) {
			boolean aBoolean = this.getView().getModel().getDataEntity(trueFlag).getBoolean("issupplierget");
			if (aBoolean) {
				setChargeEnable(falseFlag,falseFlag,falseFlag,trueFlag);
			} else {
				boolean isMulti = this.getView().getModel().getDataEntity(trueFlag).getBoolean("enablemultisection");
				if(isMulti) {
				    setChargeEnable(trueFlag,trueFlag,trueFlag,falseFlag);
				}else {
				    setChargeEnable(trueFlag,falseFlag,falseFlag,falseFlag);
				}
			}
		} else if (StringUtils.equals(ctrlName, "isdeposit")) {
			// Any change to isdeposit unticks issupplierget and resets the amount to 0; both stay
			// editable only while isdeposit is off.
			boolean newFlag = (boolean) newValue;
			this.getView().getModel().getDataEntity(trueFlag).set("issupplierget", false);
			this.getView().getModel().getDataEntity(trueFlag).set("deposit", 0);
			this.getView().setEnable(!newFlag, "issupplierget","deposit");
			if (newFlag == true) {
				this.getView().getModel().getDataEntity(trueFlag).set("issupplierget", falseFlag);
				this.getView().setEnable(falseFlag, "issupplierget");
				this.getView().updateView("issupplierget");
			}
			// Zeroes both entry levels and shows the section deposit column only when isdeposit
			// was just ticked.
			this.cleanEntryOfDeposit("",newFlag,falseFlag);
		} else if (StringUtils.equals(ctrlName, "chargingstage")) {

			// Choosing notstage disables every deposit control and issupplierget; any other stage
			// reopens them as an unticked issupplierget does.
			if (newValue != null && StringUtils.equals(newValue.toString(), "notstage")) {
				setChargeEnable(falseFlag,falseFlag,falseFlag,falseFlag);
				this.getView().getModel().getDataEntity(trueFlag).set("issupplierget", false);
				this.getView().setEnable(falseFlag, "issupplierget");
			} else {
			    boolean isMulti = this.getView().getModel().getDataEntity(true).getBoolean("enablemultisection");
                if(isMulti) {
                    setChargeEnable(trueFlag,trueFlag,trueFlag,falseFlag);
                }else {
                    setChargeEnable(trueFlag,falseFlag,falseFlag,falseFlag);
                }
		    this.getView().setEnable(Boolean.TRUE, "issupplierget");
			}
			// Whatever stage is chosen, issupplierget ends up false and is redrawn.
			this.getView().getModel().getDataEntity(true).set("issupplierget", falseFlag);
			this.getView().updateView("issupplierget");
		}
	}

	/**
	 * Uses a blank target, so both entry levels are zeroed.
	 */
	protected void setChargeEnable(boolean deposit ,boolean isDeposit,boolean isP,boolean isRe) {
	    this.setChargeEnable(deposit, isDeposit, "",isP,isRe);
	}
	
	/**
	 * deposit enables the amount and zeroes it when false; isDeposit enables the isdeposit
	 * checkbox; isP and isRe set the visibility of the section and supplier deposit columns.
	 * isdeposit is unticked on every call, before the entries are cleaned.
	 */
	protected void setChargeEnable(boolean deposit ,boolean isDeposit,String target,boolean isP,boolean isRe) {
		this.getView().setEnable(isDeposit, "isdeposit");
		this.getView().getModel().getDataEntity(true).set("isdeposit", false);
		if (deposit == false) {
			this.getView().getModel().getDataEntity(true).set("deposit", 0);
		}
		this.getView().setEnable(deposit, "deposit");
		this.cleanEntryOfDeposit(target,isP,isRe);
		this.getView().updateView("deposit");
		this.getView().updateView("isdeposit");
	}

	/**
	 * A blank target means "default", which zeroes bidsection secdeposit and the
	 * suppliersecdeposit of each supplierentry row under bidrollsection. "purdet" zeroes only the
	 * first, "recosupplier" only the second, and any other target zeroes nothing. Column
	 * visibility and the grid refresh happen for every target.
	 */
	protected void cleanEntryOfDeposit(String target,boolean isPuerdet,boolean isRecos) {
	    String t = target;
	    if(StringUtils.isBlank(t)) {
	        t = "default";
	    }
	    if(StringUtils.equals("default", t) || StringUtils.equals("purdet", t)) {
    		DynamicObjectCollection sectionCollect = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("bidsection");
    
    		Iterator<DynamicObject> sectionIter = sectionCollect.iterator();
    		while(sectionIter.hasNext()) {
    			DynamicObject section = sectionIter.next();
    			section.set("secdeposit", 0);
    		}
	    }
		
		
	    if(StringUtils.equals("default", t) || StringUtils.equals("recosupplier", t)) {
	     // 供应商投标报名deposit
            DynamicObjectCollection sectionCollect = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("bidrollsection");
        
            Iterator<DynamicObject> sectionIter = sectionCollect.iterator();
            while(sectionIter.hasNext()) {
                DynamicObject section = sectionIter.next();
                DynamicObjectCollection supplierColl = section.getDynamicObjectCollection("supplierentry");
                Iterator<DynamicObject> supplierIter = supplierColl.iterator();
                while(supplierIter.hasNext()) {
                    DynamicObject row = supplierIter.next();
                    row.set("suppliersecdeposit", 0);
                }
            }
	    }
		
	    this.getView().setVisible(isPuerdet, "secdeposit");
	    this.getView().setVisible(isRecos, "suppliersecdeposit");
		this.getView().updateView("bidsection");
		this.getView().updateView("supplierentry");
	}

}
