// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import standin.Log;

/** The grid of an entry: row selection and row clicks, column properties. */
public class EntryGrid extends AbstractGrid {

	private final List<RowClickEventListener> rowClickListeners = new ArrayList<RowClickEventListener>();
	private final List<CellClickListener> cellClickListeners = new ArrayList<CellClickListener>();
	private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<HyperLinkClickListener>();
	private final List<Control> items = new ArrayList<Control>();
	private int[] selectRows = new int[0];

	public IDataModel getModel() {
		return view.getModel();
	}

	public void addRowClickListener(RowClickEventListener listener) {
		rowClickListeners.add(listener);
	}

	public int[] getSelectRows() {
		return selectRows;
	}

	public void selectRows(int row) {
		selectRows(new int[] {row});
	}

	/**
	 * Selects a row and makes it the current row; with fireRowClick the row-click listeners are told when the
	 * selection changed (the client sends no row click for the row already selected).
	 */
	public void selectRows(int row, boolean fireRowClick) {
		boolean changed = !(selectRows.length == 1 && selectRows[0] == row);
		selectRows(new int[] {row});
		if (fireRowClick && changed) {
			fireRowClick(row);
		}
	}

	/** Selects rows; the focus row becomes the current row. */
	public void selectRows(int[] rows, int focusRow) {
		selectRows(rows);
		if (focusRow >= 0 && focusRow < rows.length) {
			getModel().setEntryCurrentRowIndex(key, rows[focusRow]);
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

	/**
	 * Only records the call, unlike the platform, where the property changes the column shown in
	 * the client.
	 */
	public void setColumnProperty(String column, String property, Object value) {
		record("setColumnProperty(" + column + ", " + property + ", " + value + ")");
	}

	/** Colours cells (field, row, fore and back colour); the styles are recorded. */
	public void setCellStyle(List<kd.bos.entity.report.CellStyle> styles) {
		// Only records the styles; the platform colours the cells in the client.
		record("setCellStyle(" + styles + ")");
	}

	public void setRowBackcolor(String color, int... rows) {
		record("setRowBackcolor(" + color + ", " + Arrays.toString(rows) + ")");
	}

	public void addCellClickListener(CellClickListener listener) {
		cellClickListeners.add(listener);
	}

	public void addHyperClickListener(HyperLinkClickListener listener) {
		hyperClickListeners.add(listener);
	}

	/** A user clicks a cell (double-clicks with doubleClick): the row becomes current and the cell-click listeners are told. */
	public void fireCellClick(String fieldKey, int row, boolean doubleClick) {
		selectRows = new int[] {row};
		getModel().setEntryCurrentRowIndex(key, row);
		CellClickEvent event = new CellClickEvent(this, fieldKey, row);
		Log.line("event", (doubleClick ? "cellDoubleClick " : "cellClick ") + key + "." + fieldKey + "[" + row + "]");
		for (CellClickListener listener : new ArrayList<CellClickListener>(cellClickListeners)) {
			if (doubleClick) {
				listener.cellDoubleClick(event);
			} else {
				listener.cellClick(event);
			}
		}
	}

	/** A user clicks a hyperlink cell: the row becomes current and the hyperlink listeners are told. */
	public void fireHyperLinkClick(String fieldName, int row) {
		getModel().setEntryCurrentRowIndex(key, row);
		HyperLinkClickEvent event = new HyperLinkClickEvent(this, fieldName, row);
		Log.line("event", "hyperLinkClick " + key + "." + fieldName + "[" + row + "]");
		for (HyperLinkClickListener listener : new ArrayList<HyperLinkClickListener>(hyperClickListeners)) {
			listener.hyperLinkClick(event);
		}
	}

	/** The plug-in clicks a row itself: as a user's row click. */
	public void entryRowClick(int row) {
		fireRowClick(row);
	}

	/** The grid's state: the focus row is the entry's current row. */
	public GridState getEntryState() {
		GridState state = new GridState();
		state.setFocusRow(getModel().getEntryCurrentRowIndex(key));
		return state;
	}

	/** The controls of the grid's columns built at run time. */
	public List<Control> getItems() {
		return items;
	}

	public void setMustInput(String fieldKey, boolean mustInput) {
		record("setMustInput(" + fieldKey + ", " + mustInput + ")");
		if (view instanceof standin.FormView) {
			((standin.FormView) view).setMustInput(fieldKey, mustInput);
		}
	}

	/**
	 * Only records the index; the rows shown do not change, unlike the platform, which turns the
	 * grid to that page.
	 */
	public void setPageIndex(int pageIndex) {
		record("setPageIndex(" + pageIndex + ")");
	}

	/** The rows the grid shows. */
	public EntryData getEntryData() {
		DynamicObjectCollection rows = getModel().getEntryEntity(key);
		return new EntryData(rows.toArray(new DynamicObject[0]));
	}
}
