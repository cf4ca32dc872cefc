// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity.qing;

import kd.bos.dataentity.entity.LocaleString;

/** An entity (table) of the data a form gives Qing analysis. */
public class EntryEntity {

	private String key;
	private LocaleString name;
	private String pkFieldName;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public LocaleString getName() {
		return name;
	}

	public void setName(LocaleString name) {
		this.name = name;
	}

	public void setPkFieldName(String pkFieldName) {
		this.pkFieldName = pkFieldName;
	}
}
