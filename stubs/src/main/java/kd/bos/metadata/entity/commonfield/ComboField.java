// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The design of a combo field: its items. */
public class ComboField extends Field {

	private List<ComboItem> items = new ArrayList<ComboItem>();

	public List<ComboItem> getItems() {
		return items;
	}

	public void setItems(List<ComboItem> items) {
		this.items = items == null ? new ArrayList<ComboItem>() : items;
	}

	@Override
	public Map<String, Object> createMeta() {
		Map<String, Object> m = super.createMeta();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (ComboItem item : items) {
			Map<String, Object> i = new LinkedHashMap<String, Object>();
			i.put("value", item.getValue());
			i.put("caption", item.getCaption() == null ? null : item.getCaption().getLocaleValue());
			list.add(i);
		}
		m.put("items", list);
		return m;
	}
}
