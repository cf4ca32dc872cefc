// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.filter;

import kd.bos.entity.MainEntityType;

/** A column of a list's filter panel: the field it filters and the value it starts with. */
public class FilterColumn {

	private String fieldName;
	private String caption;
	private Object defaultValue;
	/** The entity of a base data field's filter (read by plug-ins through reflection). */
	private MainEntityType bindBaseDataEntityType;

	public FilterColumn() {
	}

	public FilterColumn(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
		standin.Log.line("filter", fieldName + " default=" + defaultValue);
	}

	public void setBindBaseDataEntityType(MainEntityType type) {
		this.bindBaseDataEntityType = type;
	}

	@Override
	public String toString() {
		return fieldName;
	}
}
