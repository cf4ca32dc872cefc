// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.IReportView;
import kd.bos.report.events.CellStyleRule;

/** The base of a report form's plug-ins: besides the form events, the report calls each query event in turn. */
public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {

	@Override
	public IReportView getView() {
		return (IReportView) super.getView();
	}

	/** The report's filter panel is built. */
	protected void filterContainerInit(FilterContainerInitEvent event, ReportQueryParam queryParam) {
	}

	/** The F7 of a filter panel field opens. */
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
	}

	/** Called by the report: the filter panel is built (the protected event, called from the stand-in). */
	public final void fireFilterContainerInit(FilterContainerInitEvent event, ReportQueryParam queryParam) {
		filterContainerInit(event, queryParam);
	}

	/** The query is about to run with the filter. */
	public void beforeQuery(ReportQueryParam queryParam) {
	}

	/** The query ran. */
	public void afterQuery(ReportQueryParam queryParam) {
	}

	/** The rows of a grid of the report were read: the plug-ins may change them. */
	public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
	}

	/** The rows are about to be exported. */
	public void preProcessExportData(List<AbstractReportColumn> exportColumns, DynamicObjectCollection data,
			NumberFormatProvider numberFormatProvider) {
	}

	/** The report asks for the rules that colour its cells. */
	public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
	}
}
