// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;

/** The data plug-in of a report: runs the query of the report's filter and may change its columns. */
public abstract class AbstractReportListDataPlugin {

	private ReportQueryParam queryParam;

	public ReportQueryParam getQueryParam() {
		return queryParam;
	}

	public void setQueryParam(ReportQueryParam queryParam) {
		this.queryParam = queryParam;
	}

	/** The report's rows for the query. */
	public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;

	/** The report's columns: by default those of the metadata, as given. */
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
		return columns;
	}
}
