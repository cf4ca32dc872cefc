// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

/** A combo (drop-down) field: its items map stored values to captions. */
public class ComboProp extends FieldProp {

	private List<ValueMapItem> comboItems = new ArrayList<ValueMapItem>();
	private String defValue;

	public ComboProp() {
		setPropertyType(String.class);
	}

	public List<ValueMapItem> getComboItems() {
		return comboItems;
	}

	public void setComboItems(List<ValueMapItem> comboItems) {
		this.comboItems = comboItems == null ? new ArrayList<ValueMapItem>() : comboItems;
	}

	public void setDefValue(String defValue) {
		this.defValue = defValue;
	}

	/** The caption of the item that holds this value; the value itself when no item does. */
	public String getItemByName(String value) {
		for (ValueMapItem item : comboItems) {
			if (item.getValue() != null && item.getValue().equals(value)) {
				return item.getName() == null ? value : item.getName().getLocaleValue();
			}
		}
		return value;
	}
}
