// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/** An item of a combo field: the stored value and its caption. */
public class ValueMapItem {

	private String value;
	private LocaleString name;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public LocaleString getName() {
		return name;
	}

	public void setName(LocaleString name) {
		this.name = name;
	}
}
