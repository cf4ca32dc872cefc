// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

/** The grid of an entry: row selection and row clicks, column properties. */
public class EntryGrid extends Control {

	private final List<RowClickEventListener> rowClickListeners = new ArrayList<RowClickEventListener>();
	private int[] selectRows = new int[0];

	public IDataModel getModel() {
		return view.getModel();
	}

	public void addRowClickListener(RowClickEventListener listener) {
		rowClickListeners.add(listener);
	}

	public List<RowClickEventListener> getRowClickListeners() {
		return rowClickListeners;
	}

	public int[] getSelectRows() {
		return selectRows;
	}

	public void selectRows(int row) {
		selectRows(new int[] {row});
	}

	/** Selects a row and makes it the current row; with fireRowClick the row-click listeners are told. */
	public void selectRows(int row, boolean fireRowClick) {
		selectRows(new int[] {row});
		if (fireRowClick) {
			fireRowClick(row);
		}
	}

	public void selectRows(int[] rows) {
		selectRows = rows;
		record("selectRows(" + Arrays.toString(rows) + ")");
		if (rows.length > 0) {
			getModel().setEntryCurrentRowIndex(key, rows[0]);
		}
	}

	/** A user clicks a row: it becomes the current row and the listeners are told. */
	public void fireRowClick(int row) {
		selectRows = new int[] {row};
		getModel().setEntryCurrentRowIndex(key, row);
		for (RowClickEventListener listener : new ArrayList<RowClickEventListener>(rowClickListeners)) {
			listener.entryRowClick(new RowClickEvent(this, row));
		}
	}

	public void setColumnProperty(String column, String property, Object value) {
		record("setColumnProperty(" + column + ", " + property + ", " + value + ")");
	}

	public void setRowBackcolor(String color, int[] rows) {
		record("setRowBackcolor(" + color + ", " + Arrays.toString(rows) + ")");
	}
}
