// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;

/** The base of a form's plug-ins: the platform calls each event method in turn. */
public abstract class AbstractFormPlugin implements ClickListener, ItemClickListener {

	protected IFormView view;

	public void setView(IFormView view) {
		this.view = view;
	}

	public IFormView getView() {
		return view;
	}

	public IDataModel getModel() {
		return view.getModel();
	}

	public <T extends Control> T getControl(String key) {
		return view.getControl(key);
	}

	public IPageCache getPageCache() {
		return view.getPageCache();
	}

	/** This plug-in listens to the clicks of these controls. */
	public void addClickListeners(String... keys) {
		for (String key : keys) {
			Control control = getControl(key);
			if (control != null) {
				control.addClickListener(this);
			}
		}
	}

	/** This plug-in listens to the item clicks of these toolbars. */
	public void addItemClickListeners(String... keys) {
		for (String key : keys) {
			Control control = getControl(key);
			if (control instanceof Toolbar) {
				((Toolbar) control).addItemClickListener(this);
			}
		}
	}

	public void initialize() {
	}

	public void registerListener(EventObject e) {
	}

	public void preOpenForm(PreOpenFormEventArgs e) {
	}

	public void afterCreateNewData(EventObject e) {
	}

	public void afterLoadData(EventObject e) {
	}

	public void beforeBindData(EventObject e) {
	}

	public void afterBindData(EventObject e) {
	}

	/** A field is about to change: told before the new value is set, with the old and new values. */
	public void beforePropertyChanged(PropertyChangedArgs e) {
	}

	public void propertyChanged(PropertyChangedArgs e) {
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
	}

	public void afterDoOperation(AfterDoOperationEventArgs args) {
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
	}

	@Override
	public void click(EventObject evt) {
	}

	public void closedCallBack(ClosedCallBackEvent e) {
	}

	public void confirmCallBack(MessageBoxClosedEvent e) {
	}

	public void beforeClosed(BeforeClosedEvent e) {
	}

	public void getEntityType(GetEntityTypeEventArgs e) {
	}

	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
	}

	public void onGetControl(OnGetControlArgs e) {
	}

	public void customEvent(CustomEventArgs e) {
	}

	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
	}
}
