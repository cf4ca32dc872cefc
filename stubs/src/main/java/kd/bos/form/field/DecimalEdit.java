// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.field;

/** A decimal field. */
public class DecimalEdit extends FieldEdit {
}
