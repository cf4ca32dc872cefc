// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

/** A property holding a reference: a {@link DynamicObject} of its complex type. */
public class DynamicComplexProperty extends DynamicProperty {

	private DynamicObjectType complexType;

	public DynamicComplexProperty() {
		setPropertyType(DynamicObject.class);
	}

	public DynamicComplexProperty(String name, DynamicObjectType complexType) {
		super(name);
		setPropertyType(DynamicObject.class);
		this.complexType = complexType;
	}

	public DynamicObjectType getComplexType() {
		return complexType;
	}

	public void setComplexType(DynamicObjectType complexType) {
		this.complexType = complexType;
	}
}
