// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity.property;

/** A check box field. */
public class BooleanProp extends FieldProp {

	public BooleanProp() {
		setPropertyType(Boolean.class);
	}
}
