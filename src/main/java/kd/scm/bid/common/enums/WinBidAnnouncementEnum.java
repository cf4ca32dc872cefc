/*
 * Holds the single placeholder of a winning-bid announcement template, its title. getValue
 * resolves the localized name that the template writes inside braces.
 */
package kd.scm.bid.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 模板占位符：中标公告
 */
public enum WinBidAnnouncementEnum {

	/** 中标公告标题 */
	DECISIONTITLE("中标公告标题", "WinBidAnnouncementEnum_0");

	private final String value;
	private final String resKey;

	WinBidAnnouncementEnum(String value, String resKey) {
		this.value = value;
		this.resKey = resKey;
	}

	/**
	 * 占位符名称（模板中写作 {名称}）
	 */
	public String getValue() {
		return ResManager.loadKDString(value, resKey, "scm-bid-common", new Object[0]);
	}
}
