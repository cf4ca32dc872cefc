// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** The rows a report list shows. */
public interface IReportListModel {

	int getRowCount();

	DynamicObject getRowData(int row);

	DynamicObjectCollection getData();
}
