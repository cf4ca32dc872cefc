// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * A base data field: a reference to an object of the base entity. Its type is that entity's type
 * (looked up when first asked for, unless set); it shows the "name" property unless told otherwise.
 */
public class BasedataProp extends DynamicComplexProperty {

	private String baseEntityId;
	private String displayProp = "name";
	private DynamicProperty refIdProp;
	private String refIdPropName;

	public void setBaseEntityId(String baseEntityId) {
		this.baseEntityId = baseEntityId;
	}

	@Override
	public DynamicObjectType getComplexType() {
		DynamicObjectType type = super.getComplexType();
		if (type == null && baseEntityId != null) {
			type = EntityMetadataCache.getDataEntityType(baseEntityId);
			setComplexType(type);
		}
		return type;
	}

	public String getDisplayProp() {
		return displayProp;
	}

	public void setDisplayProp(String displayProp) {
		this.displayProp = displayProp;
	}

	public DynamicProperty getRefIdProp() {
		return refIdProp;
	}

	public void setRefIdProp(DynamicProperty refIdProp) {
		this.refIdProp = refIdProp;
	}

	public void setRefIdPropName(String refIdPropName) {
		this.refIdPropName = refIdPropName;
	}
}
