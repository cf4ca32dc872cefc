// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form;

/** Which plug-in and action id receive a child form's close. */
public class CloseCallBack {

	private final String className;
	private final String actionId;

	public CloseCallBack(Object plugin, String actionId) {
		this.className = plugin instanceof String ? (String) plugin : plugin.getClass().getName();
		this.actionId = actionId;
	}

	public CloseCallBack(String className, String actionId) {
		this.className = className;
		this.actionId = actionId;
	}

	public String getClassName() {
		return className;
	}

	public String getActionId() {
		return actionId;
	}
}
