// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

/** Builds show parameters for common forms. */
public final class ShowFormHelper {

	private ShowFormHelper() {
	}

	/** The parameter of an F7 list of a bill form, single or multiple selection, shown modal. */
	public static ListShowParameter createShowListForm(String billFormId, boolean multiSelect) {
		ListShowParameter parameter = new ListShowParameter();
		parameter.setFormId("bos_listf7");
		parameter.setBillFormId(billFormId);
		parameter.setLookUp(true);
		parameter.setMultiSelect(multiSelect);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		return parameter;
	}
}
