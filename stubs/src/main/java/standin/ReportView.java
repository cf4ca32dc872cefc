// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CustomBaseDataFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * A report form: its model holds the filter panel's fields; a query builds the filter from them, runs the data
 * plug-in the metadata names ("dataPlugin"), turns the rows it gives into objects (references of "reportColumns"
 * of type basedata are loaded), lets the form plug-ins process them and shows them in the report list.
 */
public class ReportView extends FormView implements IReportView {

	/** The key of a report form's grid. */
	public static final String LIST_KEY = "reportlistap";

	private final ReportList list;
	private ReportQueryParam queryParam;

	public ReportView(FormMeta meta, FormShowParameter parameter, FormView parent) {
		super(meta, parameter, parent);
		list = new ReportList();
		list.setKey(LIST_KEY);
		list.setView(this);
		controls.put(LIST_KEY, list);
		if (parameter instanceof ReportShowParameter) {
			queryParam = ((ReportShowParameter) parameter).getQueryParam();
		}
	}

	/** Opens the report; one opened with a query runs it at once. */
	@Override
	public boolean open() {
		if (!super.open()) {
			return false;
		}
		final FilterContainerInitEvent event = new FilterContainerInitEvent(this);
		com.alibaba.fastjson.JSONArray filterColumns = meta.raw().getJSONArray("filterColumns");
		if (filterColumns != null) {
			for (Object field : filterColumns) {
				event.getCommonFilterColumns().add(new CustomBaseDataFilterColumn(field.toString()));
			}
		}
		final ReportQueryParam param = queryParam == null ? new ReportQueryParam() : queryParam;
		fire("filterContainerInit", new PluginCall() {
			public void call(AbstractFormPlugin p) {
				if (p instanceof AbstractReportFormPlugin) {
					((AbstractReportFormPlugin) p).fireFilterContainerInit(event, param);
				}
			}
		});
		if (queryParam != null) {
			query(queryParam);
		}
		return true;
	}

	/** The filter panel starts as a new data of the report's fields. */
	@Override
	protected void loadData(final EventObject event) {
		model.createNewData();
		fire("afterCreateNewData", new PluginCall() {
			public void call(AbstractFormPlugin p) {
				p.afterCreateNewData(event);
			}
		});
	}

	@Override
	public ReportQueryParam getQueryParam() {
		return queryParam;
	}

	/** The user runs the query with the filter panel's values. */
	public DynamicObjectCollection search() {
		ReportQueryParam param = new ReportQueryParam();
		FilterInfo filter = new FilterInfo();
		DynamicObject data = model.getDataEntity();
		JSONObject fields = meta.raw().getJSONObject("fields");
		if (data != null && fields != null) {
			for (String key : fields.keySet()) {
				Object value = data.get(key);
				if (!isEmptyValue(value)) {
					filter.getFilterItems().add(new FilterItemInfo(key, value, "="));
				}
			}
		}
		if (extraItems != null) {
			for (Object item : extraItems) {
				List<?> parts = (List<?>) item;
				filter.getFilterItems().add(new FilterItemInfo(String.valueOf(parts.get(0)), parts.get(2), String.valueOf(parts.get(1))));
			}
		}
		param.setFilter(filter);
		return query(param);
	}

	/** Runs a query: beforeQuery, the data plug-in, processRowData, the report list shows the rows, afterQuery. */
	public DynamicObjectCollection query(final ReportQueryParam param) {
		this.queryParam = param;
		Log.line("query", String.valueOf(param.getFilter()));
		fireReport("beforeQuery", new ReportCall() {
			public void call(AbstractReportFormPlugin p) {
				p.beforeQuery(param);
			}
		});
		final DynamicObjectCollection rows = new DynamicObjectCollection();
		String dataPlugin = meta.raw().getString("dataPlugin");
		if (dataPlugin != null) {
			try {
				AbstractReportListDataPlugin plugin = (AbstractReportListDataPlugin) Class.forName(dataPlugin).newInstance();
				plugin.setQueryParam(param);
				List<AbstractReportColumn> columns = plugin.getColumns(columns());
				Log.line("columns", String.valueOf(columns));
				DataSet data = plugin.query(param, null);
				if (data != null) {
					for (Row row : data) {
						rows.add(toObject(data.getFieldNames(), row));
					}
				}
			} catch (Throwable e) {
				throw new IllegalStateException("report query of " + dataPlugin + " failed", e);
			}
		}
		fireReport("processRowData", new ReportCall() {
			public void call(AbstractReportFormPlugin p) {
				p.processRowData(LIST_KEY, rows, param);
			}
		});
		list.setRows(rows);
		List<String> shown = new ArrayList<String>();
		for (DynamicObject row : rows) {
			shown.add(Store.toJson(row).toJSONString());
		}
		Log.line("report", rows.size() + " rows " + shown);
		fireReport("afterQuery", new ReportCall() {
			public void call(AbstractReportFormPlugin p) {
				p.afterQuery(param);
			}
		});
		// Style rules are only logged here; the platform applies them to the grid's cells.
		final List<CellStyleRule> rules = new ArrayList<CellStyleRule>();
		fireReport("setCellStyleRules", new ReportCall() {
			public void call(AbstractReportFormPlugin p) {
				p.setCellStyleRules(rules);
			}
		});
		if (!rules.isEmpty()) {
			Log.line("cellStyle", String.valueOf(rules));
		}
		return rows;
	}

	/** Refreshing a report runs its query again, with the query's parameters (the filter panel's values before the first query). */
	@Override
	public void refresh() {
		if (queryParam == null) {
			search();
		} else {
			query(queryParam);
		}
	}

	/** The columns of the metadata's "reportColumns". */
	private List<AbstractReportColumn> columns() {
		List<AbstractReportColumn> columns = new ArrayList<AbstractReportColumn>();
		JSONObject defs = meta.raw().getJSONObject("reportColumns");
		if (defs != null) {
			for (String key : defs.keySet()) {
				ReportColumn column = new ReportColumn();
				column.setFieldKey(key);
				column.setFieldType(defs.getJSONObject(key).getString("type"));
				columns.add(column);
			}
		}
		return columns;
	}

	/** A row of the data set as an object; a basedata column's id becomes the referenced object. */
	private DynamicObject toObject(List<String> fields, Row row) {
		DynamicObject obj = Store.newObject(meta.getEntity() + "_row");
		JSONObject defs = meta.raw().getJSONObject("reportColumns");
		for (String field : fields) {
			Object value = row.get(field);
			JSONObject def = defs == null ? null : defs.getJSONObject(field);
			if (def != null && "basedata".equals(def.getString("type")) && value != null && !(value instanceof DynamicObject)) {
				DynamicObject ref = Store.load(def.getString("entity"), value);
				if (ref == null) {
					ref = Store.newObject(def.getString("entity"));
					ref.set("id", value);
				}
				value = ref;
			}
			obj.set(field, value);
		}
		return obj;
	}

	/** The user exports the report's rows: the report plug-ins get preProcessExportData, then the rows are printed. */
	public DynamicObjectCollection export() {
		final DynamicObjectCollection rows = list.getReportModel().getData();
		final List<AbstractReportColumn> exportColumns = columns();
		final kd.bos.entity.NumberFormatProvider format = new kd.bos.entity.NumberFormatProvider();
		fireReport("preProcessExportData", new ReportCall() {
			public void call(AbstractReportFormPlugin p) {
				p.preProcessExportData(exportColumns, rows, format);
			}
		});
		List<String> shown = new ArrayList<String>();
		for (DynamicObject row : rows) {
			shown.add(Store.toJson(row).toJSONString());
		}
		Log.line("export", rows.size() + " rows " + shown);
		return rows;
	}

	/** The user clicks a hyperlink cell of the report list. */
	public void hyperLinkClick(String fieldName, int row) {
		list.hyperLinkClick(fieldName, row);
	}

	/** One report event call on one report plug-in. */
	interface ReportCall {
		void call(AbstractReportFormPlugin plugin);
	}

	private void fireReport(String event, final ReportCall call) {
		fire(event, new PluginCall() {
			public void call(AbstractFormPlugin p) {
				if (p instanceof AbstractReportFormPlugin) {
					call.call((AbstractReportFormPlugin) p);
				}
			}
		});
	}

	/** The values of a run's "query" action: field -> value, set on the filter panel before the query runs. */
	public DynamicObjectCollection search(Map<String, Object> values) {
		return search(values, null);
	}

	/**
	 * As {@link #search(Map)}, with conditions of the filter panel's common filter area besides:
	 * each [property, compare type, value] (a list value for "in").
	 */
	public DynamicObjectCollection search(Map<String, Object> values, List<?> items) {
		if (values != null) {
			for (Map.Entry<String, Object> e : values.entrySet()) {
				model.setValue(e.getKey(), e.getValue());
			}
		}
		extraItems = items;
		return search();
	}

	private List<?> extraItems;

}
