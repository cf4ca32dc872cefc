package kd.scm.bid.common.enums;

/**
 * 质疑澄清单状态（questionclarify 的 billstatus，取值即枚举名）
 */
public enum ClarifyStatusEnum {

	/** 已保存 */
	SAVED,
	/** 未发送 */
	UNSENT,
	/** 待澄清 */
	UNCLARIFIED,
	/** 已澄清 */
	CLARIFIED,
	/** 未澄清（逾期未回复） */
	NOCLARIFIED,
	/** 已作废 */
	INVALID;

	public String getValue() {
		return name();
	}
}
