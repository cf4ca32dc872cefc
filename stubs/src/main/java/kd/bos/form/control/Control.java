// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.control;

import kd.bos.entity.datamodel.IDataModel;
import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import standin.Log;

/** A control of a form: what a plug-in tells it is recorded and printed. */
public class Control {

	protected String key;
	protected String entryKey;
	protected IFormView view;
	protected final List<ClickListener> clickListeners = new ArrayList<ClickListener>();

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getEntryKey() {
		return entryKey;
	}

	public void setEntryKey(String entryKey) {
		this.entryKey = entryKey;
	}

	public IFormView getView() {
		return view;
	}

	public void setView(IFormView view) {
		this.view = view;
	}

	public IDataModel getModel() {
		return view.getModel();
	}

	public void addClickListener(ClickListener listener) {
		clickListeners.add(listener);
	}

	public List<ClickListener> getClickListeners() {
		return clickListeners;
	}

	public void setVisible(String tag, boolean visible) {
		record("setVisible(" + visible + ")");
	}

	/** Records what a plug-in did to this control. */
	protected void record(String what) {
		Log.line("control", key + "." + what);
	}
}
