// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity.property;

/** A text field. */
public class TextProp extends FieldProp {

	public TextProp() {
		setPropertyType(String.class);
	}
}
