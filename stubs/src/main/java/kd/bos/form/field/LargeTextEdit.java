// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.field;

/** A large text field; its clicks reach the click listeners. */
public class LargeTextEdit extends FieldEdit {
}
