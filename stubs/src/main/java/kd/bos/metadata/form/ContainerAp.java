// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The design of a container: its child controls, listed in its client metadata as "items". */
public class ContainerAp extends ControlAp {

	private final List<ControlAp> items = new ArrayList<ControlAp>();

	public List<ControlAp> getItems() {
		return items;
	}

	public void setCollapsible(boolean collapsible) {
		meta.put("collapsible", Boolean.valueOf(collapsible));
	}

	@Override
	public Map<String, Object> createControl() {
		Map<String, Object> control = super.createControl();
		List<Map<String, Object>> children = new ArrayList<Map<String, Object>>();
		for (ControlAp item : items) {
			children.add(item.createControl());
		}
		control.put("items", children);
		return control;
	}
}
