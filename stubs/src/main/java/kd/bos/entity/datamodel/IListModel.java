// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity.datamodel;

import kd.bos.mvc.list.ListDataProvider;

/** The model of a list: its row count and data provider. */
public interface IListModel {

	int getDataCount();

	ListDataProvider getProvider();
}
