// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package standin;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** The property object an event names a field by. */
final class Props {

	private Props() {
	}

	static IDataEntityProperty of(String key) {
		// Holds the key only; platform events pass the field's own property.
		return new DynamicProperty(key);
	}

	/** The property of a key in an entity type: its own, or that of an entry below it (entries included); else null. */
	static IDataEntityProperty find(DynamicObjectType type, String key) {
		IDataEntityProperty own = type.getProperty(key);
		if (own != null) {
			return own;
		}
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() != null) {
				IDataEntityProperty found = find(((DynamicCollectionProperty) p).getItemType(), key);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
