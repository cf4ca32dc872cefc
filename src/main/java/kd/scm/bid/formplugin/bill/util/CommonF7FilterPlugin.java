/*
 * Bill plugin that attaches itself as before/after F7 listener to eight base-data fields of the
 * current form. Before the lookup opens, seven of those fields get their list restricted to the
 * shared entity-type filter for the current bill and app. The purtype field also drops one fixed
 * record. The projectpartner field is handed to a PartnerUserDealHelper both before and after
 * selection.
 */
package kd.scm.bid.formplugin.bill.util;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * <p> <strong>F7 Filter Plugin</strong></p>
 * 
 * 此插件用于本应用统一F7对应业务对象过滤
 */
public class CommonF7FilterPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener,AfterF7SelectListener{
	private PartnerUserDealHelper helper=new PartnerUserDealHelper();

	/**
	 * <p>注册F7对象名称</p>
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		registerF7Listener("bidmode");
		registerF7Listener("purtype");
		registerF7Listener("bidvaluation");
		registerF7Listener("purentryproject");
		registerF7Listener("evaluatedecideway");
		registerF7Listener("majortype");
		registerF7Listener("parent");
		registerF7Listener("projectpartner");
	}
	
	/**
	 * <p>注册F7相应特性</p>
	 * 
	 * @param f7Name F7标识
	 */
	private void registerF7Listener(String f7Name){
		// Fields absent from the form, or whose control is not a BasedataEdit, are skipped
		// silently.
		Control control = this.getView().getControl(f7Name);
		if (control != null) {
			if (BasedataEdit.class.isInstance(control)) {
				((BasedataEdit) control).addBeforeF7SelectListener((BeforeF7SelectListener) this);
				((BasedataEdit) control).addAfterF7SelectListener((AfterF7SelectListener) this);
			}
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent paramBeforeF7SelectEvent) {
		String fieldKey = paramBeforeF7SelectEvent.getProperty().getName();
		//业务对象
		if(StringUtils.equals(fieldKey, "bidmode") || StringUtils.equals(fieldKey, "bidvaluation") || StringUtils.equals(fieldKey, "evaluatedecideway") || StringUtils.equals(fieldKey, "majortype") || StringUtils.equals(fieldKey, "purtype") || StringUtils.equals(fieldKey, "purentryproject") || StringUtils.equals(fieldKey, "parent")){
			ListShowParameter showParameter = (ListShowParameter)paramBeforeF7SelectEvent.getFormShowParameter();
			String formId = this.getView().getEntityId();
			String appId = this.getModel().getDataEntityType().getAppId();
			if(StringUtils.isNotBlank(formId)) {
				// This sets the list filter of the lookup's show parameter, separately from the
				// custom QFilters added below.
				showParameter.getListFilterParameter().setFilter(CommonFilterGenerator.genCommonFilter(formId, appId));
			}
		}
		// purtype gets both the shared entity-type filter above and this exclusion of one specific
		// id.
		if (StringUtils.equals(fieldKey, "purtype")) {
			QFilter filter=new QFilter("id", "not in",1010818617006240768L);
			//去除非标
			paramBeforeF7SelectEvent.addCustomQFilter(filter);
		}

		if (StringUtils.equals(fieldKey, "projectpartner")) {
			this.helper.dealBeforeF7Select(this,paramBeforeF7SelectEvent);
		}
	}

	@Override
	public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
		// The cast holds for events from registerF7Listener, which only attaches to BasedataEdit
		// controls.
		BasedataEdit source = (BasedataEdit)afterF7SelectEvent.getSource();
		String fieldKey = source.getFieldKey();
		if (StringUtils.equals(fieldKey, "projectpartner")) {
			this.helper.dealAfterF7Select(this,afterF7SelectEvent);
			// After the helper runs, the supplierentry control is redrawn from the model.
			this.getView().updateView("supplierentry");
		}
	}
	
}
