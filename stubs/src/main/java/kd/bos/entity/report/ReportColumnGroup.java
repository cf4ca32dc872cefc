// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

/** A group of report columns under one caption. */
public class ReportColumnGroup extends AbstractReportColumn {

	private final List<AbstractReportColumn> children = new ArrayList<AbstractReportColumn>();

	public List<AbstractReportColumn> getChildren() {
		return children;
	}

	@Override
	public String toString() {
		return getFieldKey() + children;
	}
}
