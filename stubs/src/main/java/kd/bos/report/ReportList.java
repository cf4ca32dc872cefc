// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.events.ListRowClickListener;

/** The grid of a report: holds the rows the last query gave and fires hyperlink clicks on them. */
public class ReportList extends Control {

	private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<HyperLinkClickListener>();
	private final List<ListRowClickListener> rowClickListeners = new ArrayList<ListRowClickListener>();
	private DynamicObjectCollection rows = new DynamicObjectCollection();

	private final IReportListModel model = new IReportListModel() {
		public int getRowCount() {
			return rows.size();
		}

		public DynamicObject getRowData(int row) {
			return row >= 0 && row < rows.size() ? rows.get(row) : null;
		}

		public DynamicObjectCollection getData() {
			return rows;
		}
	};

	public IReportListModel getReportModel() {
		return model;
	}

	/** The rows of the last query (set by the report). */
	public void setRows(DynamicObjectCollection rows) {
		this.rows = rows == null ? new DynamicObjectCollection() : rows;
	}

	public void addHyperClickListener(HyperLinkClickListener listener) {
		hyperClickListeners.add(listener);
	}

	public void addListRowClickListener(ListRowClickListener listener) {
		rowClickListeners.add(listener);
	}

	/** A hyperlink cell is clicked: the hyperlink listeners are told. */
	public void hyperLinkClick(String fieldName, int row) {
		HyperLinkClickEvent event = new HyperLinkClickEvent(this, fieldName, row);
		standin.Log.line("event", "hyperLinkClick " + fieldName + " " + row);
		for (HyperLinkClickListener listener : new ArrayList<HyperLinkClickListener>(hyperClickListeners)) {
			listener.hyperLinkClick(event);
		}
	}

	public void refresh() {
		record("refresh");
	}
}
