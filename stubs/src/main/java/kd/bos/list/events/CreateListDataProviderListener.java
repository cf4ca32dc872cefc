// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;

/** Told when a list control creates its data provider: it may give its own. */
public interface CreateListDataProviderListener {

	void createListDataProvider(BeforeCreateListDataProviderArgs args);
}
