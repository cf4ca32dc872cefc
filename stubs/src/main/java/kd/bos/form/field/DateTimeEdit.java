// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.field;

/** A date-time field. */
public class DateTimeEdit extends FieldEdit {
}
