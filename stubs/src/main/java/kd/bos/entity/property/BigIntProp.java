// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity.property;

/** A long whole-number field (ids of other objects). */
public class BigIntProp extends FieldProp {

	public BigIntProp() {
		setPropertyType(Long.class);
	}
}
