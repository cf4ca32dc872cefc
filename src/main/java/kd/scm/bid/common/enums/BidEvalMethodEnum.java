/*
 * Maps each evaluation method to the string code stored in evaluatedmethod; compare stored values
 * through getCode, not the constant name.
 */
package kd.scm.bid.common.enums;

/**
 * 评标方法（evaluatedmethod 的取值）
 */
public enum BidEvalMethodEnum {

	/** 定量（打分） */
	DL("0"),
	/** 定性（合格/不合格，无评分面板） */
	DX("1"),
	/** 定量加定性 */
	DL_DX("2");

	private final String code;

	BidEvalMethodEnum(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
