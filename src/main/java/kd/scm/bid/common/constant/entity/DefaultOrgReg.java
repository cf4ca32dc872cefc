/*
 * Immutable holder of the lookup inputs for a default organization. The app and form are always
 * set, while the list filters and the organization field are optional.
 */
package kd.scm.bid.common.constant.entity;

import kd.bos.list.ControlFilters;

/**
 * 默认组织的取数条件：应用、表单，列表另带过滤条件和组织字段（调用方传入的组织职能不参与取数）
 */
public class DefaultOrgReg {

	private final String appId;
	private final String formId;
	private final ControlFilters controlFilters;
	private final String orgField;

	public DefaultOrgReg(String appId, String orgFunc, String formId) {
		// For forms with no list filters: controlFilters and orgField stay null.
		this(appId, orgFunc, formId, null, null);
	}

	/**
	 * orgFunc is accepted but not kept, so it never reaches any getter.
	 */
	public DefaultOrgReg(String appId, String orgFunc, String formId, ControlFilters controlFilters, String orgField) {
		this.appId = appId;
		this.formId = formId;
		this.controlFilters = controlFilters;
		this.orgField = orgField;
	}

	public String getAppId() {
		return appId;
	}

	public String getFormId() {
		return formId;
	}

	public ControlFilters getControlFilters() {
		return controlFilters;
	}

	public String getOrgField() {
		return orgField;
	}
}
