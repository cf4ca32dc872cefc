// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.field;

import java.util.List;

/** A combo field: a plug-in may replace its items. */
public class ComboEdit extends FieldEdit {

	public void setComboItems(List<ComboItem> items) {
		record("setComboItems(" + items + ")");
	}
}
