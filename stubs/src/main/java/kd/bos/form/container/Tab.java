// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectListener;

/** A tab control: tab pages are selected; selection reaches its listeners. */
public class Tab extends Container {

	private final List<TabSelectListener> tabSelectListeners = new ArrayList<TabSelectListener>();
	private String currentTab;

	public void addTabSelectListener(TabSelectListener listener) {
		tabSelectListeners.add(listener);
	}

	public void activeTab(String tabKey) {
		currentTab = tabKey;
		record("activeTab(" + tabKey + ")");
	}

	public void selectTab(String tabKey) {
		currentTab = tabKey;
		record("selectTab(" + tabKey + ")");
	}

	public String getCurrentTab() {
		return currentTab;
	}

	private final List<kd.bos.form.control.events.ItemClickListener> itemClickListeners =
			new ArrayList<kd.bos.form.control.events.ItemClickListener>();

	public void addItemClickListener(kd.bos.form.control.events.ItemClickListener listener) {
		itemClickListeners.add(listener);
	}

	/** Adds tab pages built at run time (their metadata maps). */
	public void addControls(List<java.util.Map<String, Object>> controls) {
		List<Object> keys = new ArrayList<Object>();
		for (java.util.Map<String, Object> control : controls) {
			keys.add(control.get("key") != null ? control.get("key") : control.get("id"));
		}
		record("addControls(" + keys + ")");
	}

	public void deleteControls(String... keys) {
		record("deleteControls(" + java.util.Arrays.toString(keys) + ")");
	}

	/** The user selects a tab page: it becomes current and the listeners are told. */
	public void fireTabSelected(String tabKey) {
		currentTab = tabKey;
		standin.Log.line("event", "tabSelected " + key + " " + tabKey);
		for (TabSelectListener listener : new ArrayList<TabSelectListener>(tabSelectListeners)) {
			listener.tabSelected(new kd.bos.form.control.events.TabSelectEvent(this, tabKey));
		}
	}
}
