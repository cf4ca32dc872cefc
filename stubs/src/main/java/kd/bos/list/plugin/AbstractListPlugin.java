// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ControlFilters;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.list.events.ListRowClickEvent;

/** The base of a list form's plug-ins: besides the form events, the list calls each list event method in turn. */
public abstract class AbstractListPlugin extends AbstractFormPlugin {

	/** The rows selected in the list. */
	public ListSelectedRowCollection getSelectedRows() {
		return getView() instanceof IListView ? ((IListView) getView()).getSelectedRows() : new ListSelectedRowCollection();
	}

	/** The values chosen in the list's filter panel. */
	public ControlFilters getControlFilters() {
		return getView() instanceof IListView ? ((IListView) getView()).getControlFilters() : new ControlFilters();
	}

	/** The list's columns are about to be created: the plug-ins may hide or change them. */
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
	}

	/** The filter panel is built: the plug-ins may change its columns and their default values. */
	public void filterContainerInit(FilterContainerInitArgs args) {
	}

	/** The F7 of a filter panel field opens. */
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
	}

	/** The search button of the filter panel was clicked. */
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
	}

	/** A filter panel column asks for the filter of the values it offers. */
	public void filterColumnSetFilter(SetFilterEvent args) {
	}

	/** The list asks for its filter: the plug-ins add filters. */
	public void setFilter(SetFilterEvent e) {
	}

	/** The list is about to create its data provider: a plug-in may give its own. */
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
	}

	/** A hyperlink cell of the list was clicked, before the list opens the bill. */
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
	}

	/** A row of the list was clicked. */
	public void listRowClick(ListRowClickEvent evt) {
	}

	/** A row of the list was double-clicked. */
	public void listRowDoubleClick(ListRowClickEvent evt) {
	}

	/** The list is about to open a bill. */
	public void beforeShowBill(BeforeShowBillFormEvent e) {
	}

	/** A bill the list opened was closed. */
	public void billClosedCallBack(BillClosedCallBackEvent e) {
	}
}
