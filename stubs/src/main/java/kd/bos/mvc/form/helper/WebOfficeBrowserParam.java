// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.mvc.form.helper;

import java.util.LinkedHashMap;
import java.util.Map;

/** What a WebOffice browser page is opened with: the form, its params, whether the address bar shows. */
public class WebOfficeBrowserParam {

	private final String formId;
	private final Map<String, Object> params = new LinkedHashMap<String, Object>();
	private boolean hideAddressBar;

	public WebOfficeBrowserParam(String formId) {
		this.formId = formId;
	}

	public String getFormId() {
		return formId;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params.clear();
		this.params.putAll(params);
	}

	public boolean isHideAddressBar() {
		return hideAddressBar;
	}

	public void setHideAddressBar(boolean hideAddressBar) {
		this.hideAddressBar = hideAddressBar;
	}
}
