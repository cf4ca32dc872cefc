// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity.property;

/** A date field. */
public class DateProp extends FieldProp {

	public DateProp() {
		setPropertyType(java.util.Date.class);
	}
}
