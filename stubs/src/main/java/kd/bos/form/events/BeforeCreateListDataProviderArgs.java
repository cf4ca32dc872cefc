// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.mvc.list.ListDataProvider;

/** A list is about to create its data provider: a plug-in may give its own. */
public class BeforeCreateListDataProviderArgs extends EventObject {

	private static final long serialVersionUID = 1L;

	private ListDataProvider listDataProvider;

	public BeforeCreateListDataProviderArgs(Object source) {
		super(source);
	}

	public ListDataProvider getListDataProvider() {
		return listDataProvider;
	}

	public void setListDataProvider(ListDataProvider listDataProvider) {
		this.listDataProvider = listDataProvider;
	}
}
