// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

/** A column of the common filter area of a filter panel: may offer a list of values to choose from. */
public class CommonFilterColumn extends FilterColumn {

	private List<ComboItem> comboItems = new ArrayList<ComboItem>();
	private boolean multi = true;

	public CommonFilterColumn() {
	}

	public CommonFilterColumn(String fieldName) {
		super(fieldName);
	}

	public List<ComboItem> getComboItems() {
		return comboItems;
	}

	public void setComboItems(List<ComboItem> comboItems) {
		this.comboItems = comboItems;
		standin.Log.line("filter", getFieldName() + " items=" + comboItems);
	}

	public boolean isMulti() {
		return multi;
	}

	public void setMulti(boolean multi) {
		this.multi = multi;
	}
}
