// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

/** An open list form as the plug-ins see it: the bills it lists and the rows the user selected. */
public interface IListView extends IFormView {

	String getBillFormId();

	ListSelectedRowCollection getSelectedRows();

	ListSelectedRow getCurrentSelectedRowInfo();

	Object getFocusRowPkId();

	void clearSelection();

	/** The values chosen in the list's filter panel. */
	ControlFilters getControlFilters();
}
