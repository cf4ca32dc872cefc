// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package standin;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** The property object an event names a field by. */
final class Props {

	private Props() {
	}

	static IDataEntityProperty of(String key) {
		return new DynamicProperty(key);
	}
}
