// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;

/** Before an F7 list opens: its show parameter may be filtered, or the F7 cancelled. */
public class BeforeF7SelectEvent extends EventObject {

	private final IDataEntityProperty property;
	private final int row;
	private final FormShowParameter formShowParameter;
	private boolean cancel;
	private Object originalValue;
	private final java.util.List<kd.bos.orm.query.QFilter> customQFilters = new java.util.ArrayList<kd.bos.orm.query.QFilter>();

	public BeforeF7SelectEvent(Object source, IDataEntityProperty property, int row, FormShowParameter formShowParameter) {
		super(source);
		this.property = property;
		this.row = row;
		this.formShowParameter = formShowParameter;
	}

	public IDataEntityProperty getProperty() {
		return property;
	}

	public int getRow() {
		return row;
	}

	public FormShowParameter getFormShowParameter() {
		return formShowParameter;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	/** The field's value before the F7 opens. */
	public Object getOriginalValue() {
		return originalValue;
	}

	public void setOriginalValue(Object originalValue) {
		this.originalValue = originalValue;
	}

	/** Filters added to the F7 list besides those of its show parameter. */
	public java.util.List<kd.bos.orm.query.QFilter> getCustomQFilters() {
		return customQFilters;
	}

	public void addCustomQFilter(kd.bos.orm.query.QFilter filter) {
		customQFilters.add(filter);
	}
}
