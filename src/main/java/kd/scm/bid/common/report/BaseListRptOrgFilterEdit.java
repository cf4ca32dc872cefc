/*
 * Base plugin for list reports. It limits the filter panel's organization pickers to permitted
 * organizations and listens for hyperlink clicks in the report list. registerListener attaches the
 * plugin to the report list and to the single- and multi-select org filters, each only when that
 * control exists on the form. beforeF7Select then filters every picker it opens by id against
 * RptFilterUtil.getHasPermOrgs, and hyperLinkClick has an empty body here.
 */
package kd.scm.bid.common.report;

import java.util.EventObject;

import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * 列表报表基类：过滤面板的组织（单选 orgfilter、多选 orgmultiplefilter）只能选当前用户有权限的组织；
 * 报表列表的超链接点击交给 hyperLinkClick
 */
public class BaseListRptOrgFilterEdit extends AbstractReportFormPlugin
		implements HyperLinkClickListener, BeforeF7SelectListener {

	private static final String REPORT_LIST = "reportlistap";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		ReportList reportList = (ReportList) this.getView().getControl(REPORT_LIST);
		if (reportList != null) {
			reportList.addHyperClickListener(this);
		}
		String[] orgFilterKeys = { RptFilterUtil.ROW_ORG + RptFilterUtil.FLAG_FILTER,
				RptFilterUtil.ROW_ORG + RptFilterUtil.FLAG_MULTIPLE + RptFilterUtil.FLAG_FILTER };
		for (String key : orgFilterKeys) {
			BasedataEdit orgEdit = (BasedataEdit) this.getView().getControl(key);
			if (orgEdit != null) {
				orgEdit.addBeforeF7SelectListener(this);
			}
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
		// The permitted organizations are fetched each time a picker opens, not once at
		// registration.
		showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", RptFilterUtil.getHasPermOrgs()));
	}

	/**
	 * 报表列表的超链接点击，由子类处理
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
	}
}
