// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity.report;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/** A column (or group of columns) of a report. */
public abstract class AbstractReportColumn {

	private String fieldKey;
	private LocaleString caption;
	private final Map<String, Object> column = new LinkedHashMap<String, Object>();

	public String getFieldKey() {
		return fieldKey;
	}

	public void setFieldKey(String fieldKey) {
		this.fieldKey = fieldKey;
	}

	public LocaleString getCaption() {
		return caption;
	}

	public void setCaption(LocaleString caption) {
		this.caption = caption;
	}

	/** The column as the client gets it: a map of its attributes, which the plug-ins may add to. */
	public Map<String, Object> createColumn() {
		column.put("dataIndex", fieldKey);
		column.put("header", caption == null ? null : caption.toString());
		return column;
	}

	@Override
	public String toString() {
		return fieldKey;
	}
}
