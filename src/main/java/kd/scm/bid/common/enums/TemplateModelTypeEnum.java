/*
 * Template type codes for invitations, winning-bid notices and thank-you letters; getValue returns
 * the lower-case code stored in the template type data.
 */
package kd.scm.bid.common.enums;

/**
 * 模板类型（模板类型基础资料 modeltype）
 */
public enum TemplateModelTypeEnum {

	/** 邀请函 */
	INVITATION("invitation"),
	/** 中标通知书 */
	BIDNOTIFICATION("bidnotification"),
	/** 感谢信 */
	THANKSLETTER("thanksletter");

	private final String value;

	TemplateModelTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
