// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/** The tip a control shows (content, trigger, type, icon). */
public class Tips {

	private LocaleString content;
	private String triggerType;
	private String type;
	private boolean showIcon;

	public LocaleString getContent() {
		return content;
	}

	public void setContent(LocaleString content) {
		this.content = content;
	}

	public String getTriggerType() {
		return triggerType;
	}

	public void setTriggerType(String triggerType) {
		this.triggerType = triggerType;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isShowIcon() {
		return showIcon;
	}

	public void setShowIcon(boolean showIcon) {
		this.showIcon = showIcon;
	}
}
