// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.field;

/** A multi-select combo field. */
public class MulComboEdit extends ComboEdit {
}
