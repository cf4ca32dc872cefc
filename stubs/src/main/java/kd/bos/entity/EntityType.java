// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** An entity (bill, base data or entry) type. */
public class EntityType extends DynamicObjectType {

	private String displayName;

	public EntityType(String name) {
		super(name);
	}

	public String getAppId() {
		String name = getName();
		return name != null && name.indexOf('_') > 0 ? name.substring(0, name.indexOf('_')) : name;
	}

	public void setDisplayName(Object displayName) {
		this.displayName = displayName == null ? null : displayName.toString();
	}

	public String getDisplayNameText() {
		return displayName;
	}
}
