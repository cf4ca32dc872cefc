// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ControlFilters;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * A list form: shows the bills of the listed entity that pass the filters of its show parameter, of the filter
 * panel and of its plug-ins' setFilter, through its list control "billlistap". It binds the list plug-ins of its
 * metadata, keeps the rows the user selected, runs operations on them and opens their bills.
 */
public class ListView extends kd.bos.mvc.list.ListView {

	/** The key of a list form's list control. */
	public static final String LIST_KEY = "billlistap";
	private static final String BILL_CLOSED = "standin.ListView.billClosed";

	private final BillList list;
	private final ControlFilters controlFilters = new ControlFilters();
	private final Set<CloseCallBack> billCallBacks = new LinkedHashSet<CloseCallBack>();
	private QFilter treeFilter;

	public ListView(FormMeta meta, FormShowParameter parameter, FormView parent) {
		super(meta, parameter, parent);
		String billFormId = parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId() : null;
		if (billFormId == null) {
			billFormId = meta.getEntity();
			if (parameter instanceof ListShowParameter) {
				((ListShowParameter) parameter).setBillFormId(billFormId);
			}
		}
		list = new BillList();
		list.setKey(LIST_KEY);
		list.setView(this);
		list.setBillFormId(billFormId);
		controls.put(LIST_KEY, list);
	}

	/**
	 * The metadata of the list a show parameter opens: its form's when that is a list, else (a list show parameter)
	 * the bill form's whose list it is; null when there is none.
	 */
	static FormMeta metaOf(FormShowParameter parameter) {
		FormMeta meta = FormMeta.get(parameter.getFormId());
		if (meta != null && "list".equals(meta.getKind())) {
			return meta;
		}
		if (parameter instanceof ListShowParameter) {
			FormMeta bill = FormMeta.get(((ListShowParameter) parameter).getBillFormId());
			if (bill != null) {
				return bill;
			}
			return meta;
		}
		return null;
	}

	/** A list of kind list binds its plug-ins and list plug-ins; the list of a bill form binds its list plug-ins. */
	@Override
	protected List<String> pluginClasses() {
		List<String> classes = new ArrayList<String>();
		if ("list".equals(meta.getKind())) {
			classes.addAll(meta.getPlugins());
		}
		classes.addAll(meta.getListPlugins());
		return classes;
	}

	/** The list's data: its columns and filter panel are built, then its rows are loaded. */
	@Override
	protected void loadData(final EventObject event) {
		model.createNewData();
		final BeforeCreateListColumnsArgs columnsArgs = new BeforeCreateListColumnsArgs(list, list.getListColumns());
		for (IListColumn column : columns()) {
			columnsArgs.getListColumns().add(column);
		}
		list.fireList("beforeCreateListColumns", new BillList.ListCall() {
			public void call(AbstractListPlugin p) {
				p.beforeCreateListColumns(columnsArgs);
			}
		});
		final FilterContainerInitArgs filterArgs = new FilterContainerInitArgs(this);
		JSONArray filterColumns = meta.raw().getJSONArray("filterColumns");
		if (filterColumns != null) {
			for (Object field : filterColumns) {
				filterArgs.getCommonFilterColumns().add(new CommonFilterColumn(field.toString()));
			}
		}
		filterArgs.getListColumns().addAll(list.getListColumns());
		list.fireList("filterContainerInit", new BillList.ListCall() {
			public void call(AbstractListPlugin p) {
				p.filterContainerInit(filterArgs);
			}
		});
		for (FilterColumn column : filterArgs.getCommonFilterColumns()) {
			if (column.getDefaultValue() != null && controlFilters.getFilter(column.getFieldName()) == null) {
				controlFilters.setFilter(column.getFieldName(), column.getDefaultValue());
			}
		}
		if (isTreeList()) {
			fireTree("initializeTree", new TreeCall() {
				public void call(StandardTreeListPlugin p) {
					p.initializeTree(event);
				}
			});
			fireTree("initTreeToolbar", new TreeCall() {
				public void call(StandardTreeListPlugin p) {
					p.initTreeToolbar(event);
				}
			});
			final RefreshNodeEvent refresh = new RefreshNodeEvent(list, TREE_ROOT);
			fireTree("refreshNode", new TreeCall() {
				public void call(StandardTreeListPlugin p) {
					p.refreshNode(refresh);
				}
			});
			Log.line("tree", "nodes " + refresh.getChildNodes());
			buildTreeFilter(TREE_ROOT);
		}
		load();
	}

	/** The id of a tree list's root node. */
	private static final String TREE_ROOT = "0";

	/** Whether a plug-in of the list is a tree list's. */
	private boolean isTreeList() {
		for (AbstractFormPlugin plugin : plugins) {
			if (plugin instanceof StandardTreeListPlugin) {
				return true;
			}
		}
		return false;
	}

	/** One tree event call on one tree list plug-in. */
	interface TreeCall {
		void call(StandardTreeListPlugin plugin);
	}

	private void fireTree(String event, final TreeCall call) {
		fire(event, new PluginCall() {
			public void call(AbstractFormPlugin p) {
				if (p instanceof StandardTreeListPlugin) {
					call.call((StandardTreeListPlugin) p);
				}
			}
		});
	}

	/** The tree plug-ins build the list's filter of a node. */
	private void buildTreeFilter(final Object nodeId) {
		final BuildTreeListFilterEvent event = new BuildTreeListFilterEvent(list, nodeId);
		fireTree("buildTreeListFilter", new TreeCall() {
			public void call(StandardTreeListPlugin p) {
				p.getTreeModel().setCurrentNodeId(nodeId);
				p.buildTreeListFilter(event);
			}
		});
		treeFilter = event.getFilter();
	}

	/** The user chooses a node of the tree: the list shows the rows of its filter. */
	public void chooseNode(Object nodeId) {
		buildTreeFilter(nodeId);
		load();
	}

	/** The columns of the metadata ("columns"), else its header fields. */
	private List<IListColumn> columns() {
		List<IListColumn> columns = new ArrayList<IListColumn>();
		JSONArray keys = meta.raw().getJSONArray("columns");
		if (keys != null) {
			for (Object key : keys) {
				columns.add(new ListColumn(key.toString(), captionOf(key.toString())));
			}
			return columns;
		}
		JSONObject fields = meta.raw().getJSONObject("fields");
		if (fields != null) {
			for (String key : fields.keySet()) {
				columns.add(new ListColumn(key, captionOf(key)));
			}
		}
		return columns;
	}

	/** Loads the rows with the filters of the show parameter and of the filter panel. */
	void load() {
		List<QFilter> base = new ArrayList<QFilter>();
		String orderBy = null;
		if (parameter instanceof ListShowParameter) {
			base.addAll(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
			orderBy = ((ListShowParameter) parameter).getListFilterParameter().getOrderBy();
		}
		for (Map.Entry<String, List<Object>> e : controlFilters.getFilters().entrySet()) {
			List<Object> values = e.getValue();
			if (values == null || values.isEmpty()) {
				continue;
			}
			base.add(values.size() == 1 ? new QFilter(e.getKey(), "=", values.get(0)) : new QFilter(e.getKey(), "in", values));
		}
		if (treeFilter != null) {
			base.add(treeFilter);
		}
		for (AbstractFormPlugin plugin : plugins) {
			if (plugin instanceof StandardTreeListPlugin) {
				// the tree's filters pick its nodes, which in a list of tree base data are its own rows
				base.addAll(((StandardTreeListPlugin) plugin).getTreeModel().getTreeFilter());
			}
		}
		list.setBaseFilters(base, orderBy);
		list.load();
	}

	/** The values chosen in the filter panel (the run's "filter"), applied on the next load. */
	@Override
	public ControlFilters getControlFilters() {
		return controlFilters;
	}

	public BillList getList() {
		return list;
	}

	// ---------------------------------------------------------------- IListView

	@Override
	public String getEntityId() {
		return list.getBillFormId();
	}

	@Override
	public String getBillFormId() {
		return list.getBillFormId();
	}

	@Override
	public ListSelectedRowCollection getSelectedRows() {
		return list.getSelectedRows();
	}

	@Override
	public ListSelectedRow getCurrentSelectedRowInfo() {
		return list.getCurrentSelectedRowInfo();
	}

	@Override
	public Object getFocusRowPkId() {
		return list.getFocusRowPkId();
	}

	@Override
	public void clearSelection() {
		list.clearSelection();
	}

	/** The organisations chosen in the filter panel under "org.id" or "org". */
	@Override
	public List<Long> getSelectedMainOrgIds() {
		List<Long> ids = new ArrayList<Long>();
		for (String key : new String[] { "org.id", "org" }) {
			List<Object> values = controlFilters.getFilter(key);
			if (values != null) {
				for (Object value : values) {
					ids.add(Store.Values.toLong(value));
				}
			}
		}
		return ids;
	}

	@Override
	public void refresh() {
		Log.line("refresh", getBillFormId());
		load();
	}

	// ---------------------------------------------------------------- operations on the selected rows

	/**
	 * Runs an operation on the selected rows: beforeDoOperation, then what the platform does for the standard
	 * types (new, modify and view open the bill; submit, audit, unsubmit, unaudit set the status of each bill and
	 * store it; delete removes them; refresh reloads), then afterDoOperation; a list whose bills changed reloads.
	 */
	@Override
	public OperationResult invokeOperation(String operateKey, OperateOption option) {
		JSONObject def = meta.operation(operateKey);
		final FormOperate operate = new FormOperate(this, operateKey, def.getString("type"));
		operate.setOption(option);
		ListSelectedRowCollection selected = new ListSelectedRowCollection();
		selected.addAll(list.getSelectedRows());
		operate.setListSelectedData(selected);
		final BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
		fire("beforeDoOperation " + operateKey, new PluginCall() {
			public void call(AbstractFormPlugin p) {
				p.beforeDoOperation(before);
			}
		});
		if (before.isCancel()) {
			Log.line("operation", operateKey + " cancelled");
			OperationResult cancelled = new OperationResult();
			cancelled.setSuccess(false);
			return cancelled;
		}
		final OperationResult result = new OperationResult();
		result.setSuccess(true);
		boolean changed = "statusconvert".equals(operate.getType()) ? convertRows(def, operate, selected, result)
				: "push".equals(operate.getType()) ? false : runOnRows(def, operate, selected, result);
		if ("push".equals(operate.getType())) {
			Convert.push(getBillFormId(), java.util.Arrays.asList(selected.getPrimaryKeyValues()), def);
		}
		Log.line("operation", operateKey + (result.isSuccess() ? " succeeded" : " failed"));
		fire("afterDoOperation " + operateKey, new PluginCall() {
			public void call(AbstractFormPlugin p) {
				p.afterDoOperation(new AfterDoOperationEventArgs(operate, operate.getOperateKey(), result));
			}
		});
		if (changed && !closed) {
			load();
		}
		return result;
	}

	private boolean runOnRows(JSONObject def, FormOperate operate, ListSelectedRowCollection selected, OperationResult result) {
		String type = operate.getType();
		String entity = getBillFormId();
		if ("new".equals(type) || "addnew".equals(type)) {
			showBill(null, OperationStatus.ADDNEW);
			return false;
		}
		if ("modify".equals(type) || "edit".equals(type) || "view".equals(type)) {
			Object pk = list.getFocusRowPkId();
			if (pk != null) {
				showBill(pk, "view".equals(type) ? OperationStatus.VIEW : OperationStatus.EDIT);
			}
			return false;
		}
		if ("refresh".equals(type)) {
			return true;
		}
		if ("close".equals(type)) {
			close();
			return false;
		}
		if ("delete".equals(type)) {
			for (ListSelectedRow row : selected) {
				Store.delete(entity, row.getPrimaryKeyValue());
				result.getSuccessPkIds().add(row.getPrimaryKeyValue());
			}
			return !selected.isEmpty();
		}
		String status = Operations.statusAfter(type);
		if (status == null) {
			return false;
		}
		for (ListSelectedRow row : selected) {
			DynamicObject bill = Store.load(entity, row.getPrimaryKeyValue());
			if (bill == null) {
				continue;
			}
			bill.set(meta.statusField(), status);
			OperationPlugIns.beginTransaction(def, operate, bill);
			Store.save(bill);
			result.getSuccessPkIds().add(row.getPrimaryKeyValue());
		}
		return !selected.isEmpty();
	}

	/** A status conversion: the field its definition names gets its value on each selected bill, which is stored. */
	private boolean convertRows(JSONObject def, FormOperate operate, ListSelectedRowCollection selected, OperationResult result) {
		for (ListSelectedRow row : selected) {
			DynamicObject bill = Store.load(getBillFormId(), row.getPrimaryKeyValue());
			if (bill != null) {
				bill.set(def.getString("field"), def.get("value"));
				OperationPlugIns.beginTransaction(def, operate, bill);
				Store.save(bill);
				result.getSuccessPkIds().add(row.getPrimaryKeyValue());
			}
		}
		return !selected.isEmpty();
	}

	// ---------------------------------------------------------------- opening bills

	/** Opens a bill of the list (a new one when pk is null): the list plug-ins get beforeShowBill first. */
	public void showBill(Object pk, OperationStatus status) {
		final BillShowParameter bill = new BillShowParameter();
		bill.setFormId(getBillFormId());
		bill.setStatus(status);
		if (pk != null) {
			bill.setPkId(pk);
		}
		final BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(list, bill);
		list.fireList("beforeShowBill", new BillList.ListCall() {
			public void call(AbstractListPlugin p) {
				p.beforeShowBill(event);
			}
		});
		if (event.isCancel()) {
			return;
		}
		if (bill.getCloseCallBack() == null) {
			CloseCallBack callBack = new CloseCallBack((String) null, BILL_CLOSED);
			billCallBacks.add(callBack);
			bill.setCloseCallBack(callBack);
		}
		showForm(bill);
	}

	/** A hyperlink cell is clicked: unless a plug-in cancels, the list opens the row's bill. */
	public void hyperLinkClick(String fieldName, int row) {
		if (list.hyperLinkClick(fieldName, row)) {
			DynamicObject bill = list.getRows().get(row);
			String status = bill.containsProperty("billstatus") ? bill.getString("billstatus") : null;
			showBill(bill.getPkValue(), status == null || "A".equals(status) ? OperationStatus.EDIT : OperationStatus.VIEW);
		}
	}

	/** A bill the list opened closed: the list plug-ins get billClosedCallBack and the list reloads. */
	@Override
	protected void childClosed(CloseCallBack callBack, final Object data) {
		if (callBack == null || !billCallBacks.remove(callBack)) {
			super.childClosed(callBack, data);
			return;
		}
		list.fireList("billClosedCallBack", new BillList.ListCall() {
			public void call(AbstractListPlugin p) {
				p.billClosedCallBack(new BillClosedCallBackEvent(list, data));
			}
		});
		load();
	}

	/** The list closes with rows chosen: those of the ids given (else those selected) go back, unless a plug-in returned data. */
	void returnSelection(Object ids) {
		if (ids instanceof List) {
			list.selectIds(new ArrayList<Object>((List<?>) ids));
		} else if (ids != null) {
			list.selectIds(Collections.singletonList(ids));
		}
		if (returnData == null && !list.getSelectedRows().isEmpty()) {
			ListSelectedRowCollection rows = new ListSelectedRowCollection();
			rows.addAll(list.getSelectedRows());
			returnData = rows;
		}
	}

	/** The user selects rows by index ("rows") or by bill id ("ids"). */
	public void select(List<Integer> rows, List<Object> ids) {
		if (ids != null) {
			list.selectIds(ids);
		} else {
			list.select(rows == null ? Collections.<Integer>emptyList() : rows);
		}
	}
}
