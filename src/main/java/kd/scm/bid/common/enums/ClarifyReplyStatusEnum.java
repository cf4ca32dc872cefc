/*
 * Holds the single reply-status code A, meaning a supplier has not yet answered a clarification;
 * getValue returns it.
 */
package kd.scm.bid.common.enums;

/**
 * 质疑澄清的供应商回复状态（replystatus）
 */
public enum ClarifyReplyStatusEnum {

	/** 未回复 */
	A("A");

	private final String value;

	ClarifyReplyStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
