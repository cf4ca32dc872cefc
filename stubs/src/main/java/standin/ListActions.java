// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingMeta;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.plugin.BillStatsCardCustomFilter;
import kd.bos.portal.plugin.ICardCustomFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * The user's actions on lists, reports, Qing data and cards, as the run file names them:
 * <ul>
 * <li>{"selectRows": [n, ...]} or {"selectIds": [id, ...]}: rows selected in a list;</li>
 * <li>{"listRowClick": n}: a click on a row of a list;</li>
 * <li>{"hyperLink": "billlistap" or "reportlistap", "field": key, "row": n}: a hyperlink cell of a list (which
 * then opens the row's bill unless a plug-in cancels) or of a report;</li>
 * <li>{"treeNode": id}: a node chosen in a tree list's tree;</li>
 * <li>{"filter": {field: value, ...}}: values chosen in a list's filter panel, then its search;</li>
 * <li>{"query": {field: value, ...}, "items": [[property, compare, value], ...]?}: a report's filter panel is set
 * (with "items", conditions of its common filter area) and its query runs;</li>
 * <li>{"qing": true}: Qing analysis asks the form's plug-ins for their data;</li>
 * <li>{"cardFilter": class, "config": {...}}: a statistics card counts the bills its custom filter passes (with the
 * filters of its scheme, config "schemaFilter" {field: value}, unless the custom filter replaces them);</li>
 * <li>{"filterF7": field path}: the F7 of a filter panel field opens (a list's common filter column gets
 * filterColumnSetFilter, the list or report plug-ins filterContainerBeforeF7Select) and lists the rows that pass;</li>
 * <li>{"export": true}: a report's rows are exported (preProcessExportData, then the rows are printed).</li>
 * </ul>
 * The open section of a run may hold "filter" for a list: the filter panel's values when it opens.
 */
final class ListActions {

	private static final String[] KEYS = {"selectRows", "selectIds", "listRowClick", "filter", "query", "qing", "cardFilter", "treeNode",
			"filterF7", "export"};

	private ListActions() {
	}

	/** Whether a run opens the form as a list: mode "list", or metadata of kind list. */
	static boolean isList(JSONObject open, FormMeta meta) {
		return "list".equals(open.getString("mode")) || "list".equals(meta.getKind());
	}

	/** The show parameter of a list or a report a run opens, or null for other forms. */
	static FormShowParameter showParameter(JSONObject open, FormMeta meta) {
		if (isList(open, meta)) {
			return new ListShowParameter();
		}
		if ("report".equals(meta.getKind())) {
			return new ReportShowParameter();
		}
		return null;
	}

	/** The view of a list or report form, or null for other forms. */
	static FormView createView(FormShowParameter parameter, FormView parent) {
		FormMeta meta = FormMeta.get(parameter.getFormId());
		if (parameter instanceof ListShowParameter || (meta != null && "list".equals(meta.getKind()))) {
			FormMeta listMeta = ListView.metaOf(parameter);
			if (listMeta != null) {
				return new ListView(listMeta, parameter, parent);
			}
		}
		if (meta != null && "report".equals(meta.getKind())) {
			return new ReportView(meta, parameter, parent);
		}
		return null;
	}

	/** Before a run's form opens: a list gets the filter panel's values of "open". */
	static void prepare(FormView view, JSONObject open) {
		JSONObject filter = open.getJSONObject("filter");
		if (view instanceof ListView && filter != null) {
			for (Map.Entry<String, Object> e : filter.entrySet()) {
				((ListView) view).getControlFilters().setFilter(e.getKey(), e.getValue());
			}
		}
	}

	static boolean handles(FormView view, JSONObject action) {
		if (action.containsKey("hyperLink")) {
			Control control = view.getControl(action.getString("hyperLink"));
			return control instanceof BillList || control instanceof ReportList;
		}
		for (String key : KEYS) {
			if (action.containsKey(key)) {
				return true;
			}
		}
		return false;
	}

	static void play(FormView view, JSONObject action) {
		if (action.containsKey("hyperLink")) {
			int row = action.getIntValue("row");
			String field = action.getString("field");
			if (view instanceof ListView && ListView.LIST_KEY.equals(action.getString("hyperLink"))) {
				((ListView) view).hyperLinkClick(field, row);
			} else if (view instanceof ReportView && ReportView.LIST_KEY.equals(action.getString("hyperLink"))) {
				((ReportView) view).hyperLinkClick(field, row);
			} else {
				Control control = view.getControl(action.getString("hyperLink"));
				if (control instanceof BillList) {
					((BillList) control).hyperLinkClick(field, row);
				} else {
					((ReportList) control).hyperLinkClick(field, row);
				}
			}
		} else if (action.containsKey("selectRows")) {
			list(view).select(ints(action.getJSONArray("selectRows")));
		} else if (action.containsKey("selectIds")) {
			list(view).selectIds(new ArrayList<Object>(action.getJSONArray("selectIds")));
		} else if (action.containsKey("listRowClick")) {
			list(view).rowClick(action.getIntValue("listRowClick"));
		} else if (action.containsKey("filter")) {
			filter(view, action.getJSONObject("filter"));
		} else if (action.containsKey("query")) {
			if (!(view instanceof ReportView)) {
				throw new IllegalStateException(view.getFormShowParameter().getFormId() + " is not a report");
			}
			((ReportView) view).search(action.getJSONObject("query"), action.getJSONArray("items"));
		} else if (action.containsKey("qing")) {
			qing(view);
		} else if (action.containsKey("treeNode")) {
			if (!(view instanceof ListView)) {
				throw new IllegalStateException(view.getFormShowParameter().getFormId() + " is not a list");
			}
			((ListView) view).chooseNode(action.get("treeNode"));
		} else if (action.containsKey("cardFilter")) {
			cardFilter(view, action.getString("cardFilter"), action.getJSONObject("config"));
		} else if (action.containsKey("filterF7")) {
			filterF7(view, action.getString("filterF7"));
		} else if (action.containsKey("export")) {
			if (!(view instanceof ReportView)) {
				throw new IllegalStateException(view.getFormShowParameter().getFormId() + " is not a report");
			}
			((ReportView) view).export();
		}
	}

	/** The entity a filter field path lists: the path's references are followed up to its last part. */
	private static String f7Entity(FormMeta meta, String path) {
		String[] parts = path.split("\\.");
		String entity = null;
		for (int i = 0; i < Math.max(1, parts.length - 1); i++) {
			JSONObject field = meta == null ? null : meta.field(parts[i]);
			entity = field == null ? null : field.getString("entity");
			meta = entity == null ? null : FormMeta.get(entity);
		}
		return entity;
	}

	/** The F7 of a filter panel field: the plug-ins add their filters, the rows of its entity that pass are shown. */
	private static void filterF7(FormView view, final String fieldName) {
		FormMeta meta = view instanceof ListView ? FormMeta.ofEntity(((ListView) view).getBillFormId()) : view.getMeta();
		String entity = f7Entity(meta == null ? view.getMeta() : meta, fieldName);
		final List<QFilter> filters = new ArrayList<QFilter>();
		final BeforeFilterF7SelectEvent before = new BeforeFilterF7SelectEvent(view, fieldName);
		if (view instanceof ListView) {
			final CommonFilterColumn column = new CommonFilterColumn(fieldName);
			if (entity != null) {
				column.setBindBaseDataEntityType(FormMeta.entityType(entity));
			}
			final SetFilterEvent columnFilter = new SetFilterEvent(column, filters);
			BillList list = ((ListView) view).getList();
			list.fireList("filterColumnSetFilter " + fieldName, new BillList.ListCall() {
				public void call(AbstractListPlugin p) {
					p.filterColumnSetFilter(columnFilter);
				}
			});
			list.fireList("filterContainerBeforeF7Select " + fieldName, new BillList.ListCall() {
				public void call(AbstractListPlugin p) {
					p.filterContainerBeforeF7Select(before);
				}
			});
		} else {
			view.fire("filterContainerBeforeF7Select " + fieldName, new FormView.PluginCall() {
				public void call(AbstractFormPlugin p) {
					if (p instanceof AbstractReportFormPlugin) {
						((AbstractReportFormPlugin) p).filterContainerBeforeF7Select(before);
					}
				}
			});
		}
		if (before.getQfilters() != null) {
			filters.addAll(before.getQfilters());
		}
		if (entity == null) {
			Log.line("f7", fieldName + " filters " + filters);
			return;
		}
		Log.line("f7", fieldName + " lists " + entity + " " + Launcher.shown(Store.query(entity, filters.toArray(new QFilter[0])))
				+ " where " + filters);
	}

	private static BillList list(FormView view) {
		Control control = view.getControl(ListView.LIST_KEY);
		if (!(control instanceof BillList)) {
			throw new IllegalStateException(view.getFormShowParameter().getFormId() + " has no list " + ListView.LIST_KEY);
		}
		return (BillList) control;
	}

	private static List<Integer> ints(JSONArray array) {
		List<Integer> values = new ArrayList<Integer>();
		for (int i = 0; i < array.size(); i++) {
			values.add(array.getIntValue(i));
		}
		return values;
	}

	/** The user sets the filter panel and searches: the list plug-ins get filterContainerSearchClick, then it reloads. */
	private static void filter(FormView view, JSONObject values) {
		if (!(view instanceof ListView)) {
			throw new IllegalStateException(view.getFormShowParameter().getFormId() + " is not a list");
		}
		final ListView list = (ListView) view;
		for (Map.Entry<String, Object> e : values.entrySet()) {
			list.getControlFilters().setFilter(e.getKey(), e.getValue());
		}
		final FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(list);
		list.getList().fireList("filterContainerSearchClick", new BillList.ListCall() {
			public void call(AbstractListPlugin p) {
				p.filterContainerSearchClick(args);
			}
		});
		list.load();
	}

	/** Qing analysis asks each plug-in that gives it data for its meta and rows. */
	private static void qing(FormView view) {
		for (AbstractFormPlugin plugin : new ArrayList<AbstractFormPlugin>(view.getPlugins())) {
			if (!(plugin instanceof IQingDataProvider)) {
				continue;
			}
			IQingDataProvider provider = (IQingDataProvider) plugin;
			Log.line("event", "qing getMeta");
			QingMeta meta = provider.getMeta(view.getPageId());
			Log.line("qing", "columns " + meta.getColumns());
			Log.line("event", "qing getData");
			QingData data = provider.getData(view.getPageId(), 0, BillList.PAGE_SIZE);
			List<String> rows = new ArrayList<String>();
			for (Object[] row : data.getRows()) {
				rows.add(Arrays.toString(row));
			}
			Log.line("qing", "index " + data.getDataindex() + " rows " + rows);
		}
	}

	/** A statistics card builds its custom filter and counts the bills of its entity ("entityid") that pass it. */
	private static void cardFilter(FormView view, String className, JSONObject config) {
		ICardCustomFilter filter;
		try {
			filter = (ICardCustomFilter) Class.forName(className).newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot create card filter " + className, e);
		}
		filter.setFormView(view);
		filter.setDataModel(view.getModel());
		filter.setPageCache(view.getPageCache());
		List<QFilter> schema = new ArrayList<QFilter>();
		JSONObject schemaValues = config == null ? null : config.getJSONObject("schemaFilter");
		if (schemaValues != null) {
			for (Map.Entry<String, Object> e : schemaValues.entrySet()) {
				schema.add(new QFilter(e.getKey(), e.getValue() instanceof List ? "in" : "=", e.getValue()));
			}
		}
		String schemaText = schema.toString();
		if (filter instanceof BillStatsCardCustomFilter && config != null) {
			((BillStatsCardCustomFilter) filter).getConfigMap().putAll(config);
		}
		filter.setSchemaFilter(new ArrayList<QFilter>(schema));
		List<QFilter> filters = filter.getCustomFilterList();
		if (filters == null || filters.isEmpty()) {
			QFilter one = filter.getCustomFilter();
			filters = new ArrayList<QFilter>();
			if (one != null) {
				filters.add(one);
			}
		}
		Log.line("card", className + " filter " + filters);
		if (!filter.isReplaceSchemaFilter()) {
			filters.addAll(schema);
		}
		Log.line("card", (filter.isReplaceSchemaFilter() ? "replaces" : "adds to") + " the scheme filter " + schemaText);
		String entity = config == null ? null : config.getString("entityid");
		if (entity != null) {
			List<DynamicObject> rows = Store.query(entity, filters.toArray(new QFilter[0]));
			Log.line("card", entity + " count " + rows.size());
		}
	}
}
