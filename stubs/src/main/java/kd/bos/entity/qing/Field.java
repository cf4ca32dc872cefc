// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity.qing;

import kd.bos.dataentity.entity.LocaleString;

/** A field (column) of the data a form gives Qing analysis. */
public class Field {

	private String entity;
	private String key;
	private int fieldType;
	private LocaleString name;

	public String getEntity() {
		return entity;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public int getFieldType() {
		return fieldType;
	}

	public void setFieldType(int fieldType) {
		this.fieldType = fieldType;
	}

	public LocaleString getName() {
		return name;
	}

	public void setName(LocaleString name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return key;
	}
}
