// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity.property;

/** A whole-number field. */
public class IntegerProp extends FieldProp {

	public IntegerProp() {
		setPropertyType(Integer.class);
	}
}
