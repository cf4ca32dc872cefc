// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import standin.FormView;
import standin.Log;

/**
 * The list control of a list form (or a card): lists the bills of one entity that pass its filters. When it loads,
 * its listeners and the form's list plug-ins get setFilter and beforeCreateListDataProvider, and the data provider
 * gives the rows. It keeps the rows the user selected and fires row and hyperlink clicks.
 */
public class BillList extends Control {

	/** The rows the list asks its data provider for at once. */
	public static final int PAGE_SIZE = 10000;

	private String billFormId;
	private final List<QFilter> baseFilters = new ArrayList<QFilter>();
	private String baseOrderBy;
	private QFilter filter;
	private final List<IListColumn> columns = new ArrayList<IListColumn>();
	private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<HyperLinkClickListener>();
	private final List<SetFilterListener> setFilterListeners = new ArrayList<SetFilterListener>();
	private final List<CreateListDataProviderListener> providerListeners = new ArrayList<CreateListDataProviderListener>();
	private final List<ListRowClickListener> rowClickListeners = new ArrayList<ListRowClickListener>();
	private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
	private ListDataProvider provider;
	private List<QFilter> lastFilters = new ArrayList<QFilter>();
	private DynamicObjectCollection rows;
	private int focusRow = -1;

	// ---------------------------------------------------------------- what the list lists

	/** The bill form whose bills the list shows: the one set, else the entity of the form it is on. */
	public String getBillFormId() {
		if (billFormId == null && view != null) {
			return view.getEntityId();
		}
		return billFormId;
	}

	public void setBillFormId(String billFormId) {
		this.billFormId = billFormId;
	}

	/** The entity whose bills the list shows: the bill form's entity (a history form lists another form's bills). */
	private String listedEntity() {
		standin.FormMeta meta = standin.FormMeta.get(getBillFormId());
		return meta == null ? getBillFormId() : meta.getEntity();
	}

	public EntityType getEntityType() {
		String formId = getBillFormId();
		return formId == null ? null : EntityMetadataCache.getDataEntityType(formId);
	}

	/** The filters and order the list was opened with (its show parameter's). */
	public void setBaseFilters(List<QFilter> filters, String orderBy) {
		baseFilters.clear();
		if (filters != null) {
			baseFilters.addAll(filters);
		}
		baseOrderBy = orderBy;
	}

	/** A filter a plug-in gives the list itself (cards do): applied with the others on the next load. */
	public void setFilter(QFilter filter) {
		this.filter = filter;
		record("setFilter(" + filter + ")");
	}

	public List<IListColumn> getListColumns() {
		return columns;
	}

	public List<IListColumn> getShowListColumns() {
		List<IListColumn> shown = new ArrayList<IListColumn>();
		for (IListColumn column : columns) {
			if (column.isVisible()) {
				shown.add(column);
			}
		}
		return shown;
	}

	// ---------------------------------------------------------------- listeners

	public void addHyperClickListener(HyperLinkClickListener listener) {
		hyperClickListeners.add(listener);
	}

	public void addSetFilterListener(SetFilterListener listener) {
		setFilterListeners.add(listener);
	}

	public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
		providerListeners.add(listener);
	}

	public void addListRowClickListener(ListRowClickListener listener) {
		rowClickListeners.add(listener);
	}

	// ---------------------------------------------------------------- data

	/**
	 * Loads the rows: the listeners and list plug-ins set the filter and may give a data provider, which then gives
	 * the rows. The selection is cleared.
	 */
	public DynamicObjectCollection load() {
		final SetFilterEvent event = new SetFilterEvent(this, new ArrayList<QFilter>(baseFilters));
		if (baseOrderBy != null) {
			event.setOrderBy(baseOrderBy);
		}
		if (filter != null) {
			event.getQFilters().add(filter);
		}
		for (SetFilterListener listener : new ArrayList<SetFilterListener>(setFilterListeners)) {
			listener.setFilter(event);
		}
		fireList("setFilter", new ListCall() {
			public void call(AbstractListPlugin p) {
				p.setFilter(event);
			}
		});
		final BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
		fireList("beforeCreateListDataProvider", new ListCall() {
			public void call(AbstractListPlugin p) {
				p.beforeCreateListDataProvider(args);
			}
		});
		for (CreateListDataProviderListener listener : new ArrayList<CreateListDataProviderListener>(providerListeners)) {
			listener.createListDataProvider(args);
		}
		provider = args.getListDataProvider() != null ? args.getListDataProvider() : new ListDataProvider();
		lastFilters = new ArrayList<QFilter>();
		for (QFilter f : event.allFilters()) {
			if (f != null) {
				lastFilters.add(f);
			}
		}
		provider.setQuery(listedEntity(), lastFilters, event.getOrderBy());
		standin.FormMeta meta = standin.FormMeta.get(getBillFormId());
		com.alibaba.fastjson.JSONArray columns = meta == null ? null : meta.raw().getJSONArray("listColumns");
		if (columns != null && view != null && view.getFormShowParameter() instanceof ListShowParameter
				&& ((ListShowParameter) view.getFormShowParameter()).getListFilterParameter().getSelectEntity() != null) {
			// a list that selects an entry shows one row per entry row
			provider.setEntryFields(String.join(",", columns.toJavaList(String.class)));
		}
		String entry = meta == null ? null : meta.raw().getString("selectEntity");
		if (columns != null && entry != null) {
			// a list whose form names the entry it lists shows one row per entry row, of its columns in order
			provider.setEntryRows(entry, String.join(",", columns.toJavaList(String.class)));
		}
		// This stub reads at most PAGE_SIZE rows in a single call, so later rows are never listed
		// or selectable. The platform list pages through them instead.
		rows = provider.getData(0, PAGE_SIZE);
		selectedRows.clear();
		focusRow = -1;
		List<String> shown = new ArrayList<String>();
		for (DynamicObject row : rows) {
			String text = describe(row);
			// the list columns the form names show their values too
			for (int i = 0; columns != null && i < columns.size(); i++) {
				String key = ListDataProvider.columnKey(entry, columns.getString(i));
				text += " " + columns.getString(i) + "=" + (row.containsProperty(key) ? row.get(key) : null);
			}
			shown.add(text);
		}
		Log.line("list", getBillFormId() + " " + shown + (lastFilters.isEmpty() ? "" : " where " + lastFilters));
		for (DynamicObject row : rows) {
			StringBuilder cells = new StringBuilder(String.valueOf(row.getPkValue()));
			for (IListColumn column : getListColumns()) {
				String key = column.getListFieldKey();
				if (column.isVisible() && row.containsProperty(key) && row.get(key) != null) {
					cells.append(' ').append(key).append('=').append(row.get(key));
				}
			}
			Log.line("row", cells.toString());
		}
		return rows;
	}

	/** The rows shown (loaded on first use). */
	public DynamicObjectCollection getRows() {
		if (rows == null) {
			load();
		}
		return rows;
	}

	public ListDataProvider getProvider() {
		getRows();
		return provider;
	}

	public IListModel getListModel() {
		return new IListModel() {
			public int getDataCount() {
				return getRows().size();
			}

			public ListDataProvider getProvider() {
				return BillList.this.getProvider();
			}
		};
	}

	/** Reloads the rows; the selected rows that are still listed stay selected (plug-ins clear a selection themselves). */
	public void refresh() {
		record("refresh");
		List<Object> selectedIds = new ArrayList<Object>();
		for (ListSelectedRow row : selectedRows) {
			selectedIds.add(standin.Store.key(row.getPrimaryKeyValue()));
		}
		load();
		for (int i = 0; i < rows.size(); i++) {
			if (selectedIds.contains(standin.Store.key(rows.get(i).getPkValue()))) {
				selectedRows.add(selectedRow(i));
			}
		}
	}

	// ---------------------------------------------------------------- selection

	/** The user selects rows by their index in the list. */
	public void select(List<Integer> indexes) {
		selectedRows.clear();
		for (Integer index : indexes) {
			selectedRows.add(selectedRow(index));
			focusRow = index;
		}
		Log.line("select", getBillFormId() + " " + selectedRows);
	}

	/** The user selects the rows of the given primary keys. */
	public void selectIds(List<Object> ids) {
		List<Integer> indexes = new ArrayList<Integer>();
		DynamicObjectCollection all = getRows();
		for (Object id : ids) {
			for (int i = 0; i < all.size(); i++) {
				if (standin.Store.key(all.get(i).getPkValue()).equals(standin.Store.key(id))) {
					indexes.add(i);
				}
			}
		}
		select(indexes);
	}

	public void clearSelection() {
		selectedRows.clear();
	}

	ListSelectedRow selectedRow(int index) {
		if (index < 0 || index >= getRows().size()) {
			throw new IllegalArgumentException("the list " + getBillFormId() + " has no row " + index + " (it shows "
					+ getRows().size() + " rows)");
		}
		DynamicObject row = getRows().get(index);
		ListSelectedRow selected = new ListSelectedRow(row.getPkValue());
		selected.setRowKey(index);
		if (row.containsProperty("billno")) {
			selected.setBillNo(row.getString("billno"));
		}
		if (row.containsProperty("billstatus")) {
			selected.setBillStatus(row.getString("billstatus"));
		}
		Object org = row.containsProperty("org") ? row.get("org") : null;
		if (org instanceof DynamicObject && ((DynamicObject) org).getPkValue() != null) {
			selected.setMainOrgId(((DynamicObject) org).getLong("id"));
		}
		return selected;
	}

	public ListSelectedRowCollection getSelectedRows() {
		return selectedRows;
	}

	public ListSelectedRow getCurrentSelectedRowInfo() {
		if (focusRow >= 0 && focusRow < getRows().size()) {
			return selectedRow(focusRow);
		}
		return selectedRows.isEmpty() ? null : selectedRows.get(selectedRows.size() - 1);
	}

	public Object getFocusRowPkId() {
		ListSelectedRow row = getCurrentSelectedRowInfo();
		return row == null ? null : row.getPrimaryKeyValue();
	}

	// ---------------------------------------------------------------- clicks

	/** A row is clicked: it becomes the selection, and the row click listeners and list plug-ins are told. */
	public void rowClick(int index) {
		select(java.util.Collections.singletonList(index));
		final ListRowClickEvent event = new ListRowClickEvent(this, index, selectedRow(index));
		if (!rowClickListeners.isEmpty()) {
			Log.line("event", "listRowClick " + index);
		}
		for (ListRowClickListener listener : new ArrayList<ListRowClickListener>(rowClickListeners)) {
			listener.listRowClick(event);
		}
		fireList("listRowClick", new ListCall() {
			public void call(AbstractListPlugin p) {
				p.listRowClick(event);
			}
		});
	}

	/**
	 * A hyperlink cell is clicked: the row gets the focus, the hyperlink listeners get hyperLinkClick and the list
	 * plug-ins billListHyperLinkClick. Returns false when a plug-in cancelled (the list then opens no bill).
	 */
	public boolean hyperLinkClick(String fieldName, int index) {
		focusRow = index;
		ListSelectedRow current = selectedRow(index);
		if (selectedRows.isEmpty()) {
			// the clicked row is the selected row when no other is ticked
			selectedRows.add(current);
		}
		HyperLinkClickEvent event = new BillListHyperLinkClickEvent(this, fieldName, index, current);
		if (!hyperClickListeners.isEmpty()) {
			Log.line("event", "hyperLinkClick " + fieldName + " " + index);
		}
		for (HyperLinkClickListener listener : new ArrayList<HyperLinkClickListener>(hyperClickListeners)) {
			listener.hyperLinkClick(event);
		}
		final HyperLinkClickArgs args = new HyperLinkClickArgs(event);
		fireList("billListHyperLinkClick " + fieldName, new ListCall() {
			public void call(AbstractListPlugin p) {
				p.billListHyperLinkClick(args);
			}
		});
		return !args.isCancel();
	}

	/** One list event call on one list plug-in. */
	public interface ListCall {
		void call(AbstractListPlugin plugin);
	}

	/** Calls a list event on the list plug-ins of the form this list is on. */
	public void fireList(String event, final ListCall call) {
		if (!(view instanceof FormView)) {
			return;
		}
		boolean any = false;
		for (AbstractFormPlugin plugin : ((FormView) view).getPlugins()) {
			any |= plugin instanceof AbstractListPlugin;
		}
		if (!any) {
			return;
		}
		((FormView) view).fire(event, new FormView.PluginCall() {
			public void call(AbstractFormPlugin plugin) {
				if (plugin instanceof AbstractListPlugin) {
					call.call((AbstractListPlugin) plugin);
				}
			}
		});
	}

	private static String describe(DynamicObject row) {
		StringBuilder text = new StringBuilder(String.valueOf(row.getPkValue()));
		for (String name : new String[] { "billno", "number", "name", "billstatus" }) {
			if (row.containsProperty(name) && row.get(name) != null) {
				text.append(' ').append(row.get(name));
			}
		}
		return text.toString();
	}
}
