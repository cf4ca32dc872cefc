// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/** The per-language rows of a multi-language text: each row holds a localeid and the text. */
public class LocaleDynamicObjectCollection extends DynamicObjectCollection {

	private static final long serialVersionUID = 1L;

	private final IDataEntityProperty localeIdProperty = new DynamicSimpleProperty("localeid", String.class);

	public LocaleDynamicObjectCollection() {
	}

	public LocaleDynamicObjectCollection(DynamicObjectType type, Object parent) {
		super(type, parent);
	}

	public IDataEntityProperty getLocaleIdProperty() {
		return localeIdProperty;
	}
}
