// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.dataentity.metadata.dynamicobject;

/** A property holding a plain value (text, number, date, boolean, ...). */
public class DynamicSimpleProperty extends DynamicProperty {

	private boolean primaryKey;

	public DynamicSimpleProperty() {
	}

	public DynamicSimpleProperty(String name) {
		super(name);
	}

	public DynamicSimpleProperty(String name, Class<?> propertyType) {
		super(name);
		setPropertyType(propertyType);
	}

	public void setPrimaryKey(boolean primaryKey) {
		this.primaryKey = primaryKey;
	}
}
