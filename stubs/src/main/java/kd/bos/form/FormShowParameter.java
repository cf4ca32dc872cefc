// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

/** What a form is opened with: form id, status, custom params, close callback. */
public class FormShowParameter {

	private String formId;
	private String parentFormId;
	private String pageId;
	private String parentPageId;
	private String caption;
	private String appId;
	private String serviceAppId;
	private OperationStatus status = OperationStatus.ADDNEW;
	private boolean statusSet;
	private OpenStyle openStyle = new OpenStyle();
	private CloseCallBack closeCallBack;
	private boolean hasRight;
	private final Map<String, Object> customParams = new LinkedHashMap<String, Object>();

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getFormName() {
		return caption;
	}

	public String getParentFormId() {
		return parentFormId;
	}

	public void setParentFormId(String parentFormId) {
		this.parentFormId = parentFormId;
	}

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public void setParentPageId(String parentPageId) {
		this.parentPageId = parentPageId;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	/** The app the form serves: the one set, else the prefix of the form id. */
	public String getServiceAppId() {
		if (serviceAppId != null) {
			return serviceAppId;
		}
		if (appId != null) {
			return appId;
		}
		return formId != null && formId.indexOf('_') > 0 ? formId.substring(0, formId.indexOf('_')) : null;
	}

	public void setServiceAppId(String serviceAppId) {
		this.serviceAppId = serviceAppId;
	}

	public OperationStatus getStatus() {
		return status;
	}

	public void setStatus(OperationStatus status) {
		this.status = status;
		this.statusSet = true;
	}

	public OpenStyle getOpenStyle() {
		return openStyle;
	}

	public void setOpenStyle(OpenStyle openStyle) {
		this.openStyle = openStyle;
	}

	public CloseCallBack getCloseCallBack() {
		return closeCallBack;
	}

	public void setCloseCallBack(CloseCallBack closeCallBack) {
		this.closeCallBack = closeCallBack;
	}

	public void setHasRight(boolean hasRight) {
		this.hasRight = hasRight;
	}

	@SuppressWarnings("unchecked")
	public <T> T getCustomParam(String key) {
		return (T) customParams.get(key);
	}

	public void setCustomParam(String key, Object value) {
		// the platform serializes custom params: a data entity reaches the form as JSON
		if (value instanceof kd.bos.dataentity.entity.DynamicObject || value instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
			value = standin.Store.serialized(value);
		}
		customParams.put(key, value);
	}

	public Map<String, Object> getCustomParams() {
		return customParams;
	}

	public void setCustomParams(Map<String, Object> params) {
		customParams.putAll(params);
	}

	/** Whether the caller named the status; a bill opened by id with none named is opened to edit. */
	public boolean isStatusSet() {
		return statusSet;
	}

	/**
	 * A show parameter from a map: "formId", and "pkId" (then it opens the bill to edit); "status" may name the status.
	 */
	public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
		kd.bos.bill.BillShowParameter parameter = new kd.bos.bill.BillShowParameter();
		parameter.setFormId((String) map.get("formId"));
		Object pkId = map.get("pkId");
		if (pkId != null) {
			parameter.setPkId(pkId);
			parameter.setStatus(OperationStatus.EDIT);
		}
		if (map.get("status") != null) {
			parameter.setStatus(OperationStatus.valueOf(map.get("status").toString()));
		}
		return parameter;
	}

	/** The configuration of the form opened: its entity from the form metadata. */
	public FormConfig getFormConfig() {
		standin.FormMeta meta = standin.FormMeta.get(formId);
		return new FormConfig(meta == null ? formId : meta.getEntity());
	}

	/** The parameter the form was shown with: this one. */
	public FormShowParameter getShowParameter() {
		return this;
	}
}
