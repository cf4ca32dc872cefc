// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity.property;

/** A date and time field. */
public class DateTimeProp extends DateProp {

	public DateTimeProp() {
		setPropertyType(java.util.Date.class);
	}
}
