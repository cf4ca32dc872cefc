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
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.plugin.BillStatsCardCustomFilter;
import kd.bos.portal.plugin.ICardCustomFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;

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
 * <li>{"cardFilter": class, "config": {...}}: a statistics card counts the bills its custom filter passes.</li>
 * </ul>
 * The open section of a run may hold "filter" for a list: the filter panel's values when it opens.
 */
final class ListActions {

	private static final String[] KEYS = {"selectRows", "selectIds", "listRowClick", "filter", "query", "qing", "cardFilter", "treeNode"};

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
		}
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
		if (filter instanceof BillStatsCardCustomFilter && config != null) {
			((BillStatsCardCustomFilter) filter).getConfigMap().putAll(config);
		}
		List<QFilter> filters = filter.getCustomFilterList();
		if (filters == null || filters.isEmpty()) {
			QFilter one = filter.getCustomFilter();
			filters = new ArrayList<QFilter>();
			if (one != null) {
				filters.add(one);
			}
		}
		Log.line("card", className + " filter " + filters);
		String entity = config == null ? null : config.getString("entityid");
		if (entity != null) {
			List<DynamicObject> rows = Store.query(entity, filters.toArray(new QFilter[0]));
			Log.line("card", entity + " count " + rows.size());
		}
	}
}
