// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A multi-select base data field: an entry whose rows hold the chosen object in "fbasedataid"
 * (the property {@link #getRefBaseProp()}).
 */
public class MulBasedataProp extends DynamicCollectionProperty {

	private final BasedataProp refBaseProp;

	public MulBasedataProp(String name, BasedataProp refBaseProp) {
		super(name, rowType(name, refBaseProp));
		this.refBaseProp = refBaseProp;
	}

	private static DynamicObjectType rowType(String name, BasedataProp refBaseProp) {
		DynamicObjectType rows = new DynamicObjectType(name);
		rows.registerComplexProperty(refBaseProp);
		return rows;
	}

	public BasedataProp getRefBaseProp() {
		return refBaseProp;
	}
}
