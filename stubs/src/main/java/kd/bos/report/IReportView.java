// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;

/** An open report form as its plug-ins see it: a form with the query it last ran. */
public interface IReportView extends IFormView {

	ReportQueryParam getQueryParam();
}
