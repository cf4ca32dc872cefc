// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;

/**
 * The design of an entry grid: its columns are its items (groups of columns hold columns). Its client
 * metadata lists them as "columns"; its run-time control is an {@link EntryGrid} holding the edit of
 * each column.
 */
public class EntryAp extends ContainerAp {

	public void setShowSeq(boolean showSeq) {
		meta.put("showSeq", Boolean.valueOf(showSeq));
	}

	public void setOrderAndFilter(int orderAndFilter) {
		meta.put("orderAndFilter", Integer.valueOf(orderAndFilter));
	}

	@Override
	public Map<String, Object> createControl() {
		Map<String, Object> control = super.createControl();
		control.put("columns", control.remove("items"));
		return control;
	}

	@Override
	public Control buildRuntimeControl() {
		EntryGrid grid = new EntryGrid();
		grid.setKey(getKey());
		for (ControlAp column : columns(getItems(), new ArrayList<ControlAp>())) {
			Control edit = column.buildRuntimeControl();
			edit.setEntryKey(getKey());
			grid.getItems().add(edit);
		}
		return grid;
	}

	private static List<ControlAp> columns(List<ControlAp> items, List<ControlAp> into) {
		for (ControlAp item : items) {
			if (item instanceof ContainerAp) {
				columns(((ContainerAp) item).getItems(), into);
			} else {
				into.add(item);
			}
		}
		return into;
	}
}
