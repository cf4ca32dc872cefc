/*
 * Holds the single placeholder of a thank-you letter template, the letter title. getValue resolves
 * its localized name from the default text and the resource key.
 */
package kd.scm.bid.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 模板占位符：感谢信
 */
public enum ThanksLetterEnum {

	/** 感谢信标题 */
	LETTERTITLE("感谢信标题", "ThanksLetterEnum_0");

	private final String value;
	private final String resKey;

	ThanksLetterEnum(String value, String resKey) {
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
