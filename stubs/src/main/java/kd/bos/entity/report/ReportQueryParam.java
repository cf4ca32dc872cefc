// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

/** What a report query runs with: the filter and the custom params. */
public class ReportQueryParam {

	private FilterInfo filter = new FilterInfo();
	private Map<String, Object> customParam = new HashMap<String, Object>();

	public FilterInfo getFilter() {
		return filter;
	}

	public void setFilter(FilterInfo filter) {
		this.filter = filter;
	}

	public Map<String, Object> getCustomParam() {
		return customParam;
	}

	public void setCustomParam(Map<String, Object> customParam) {
		this.customParam = customParam;
	}
}
