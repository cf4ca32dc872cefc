/*
 * Scoring-method codes 1 to 3 for averaging expert scores; getVal returns the code stored in the
 * evaluation's score method field.
 */
package kd.scm.bid.common.enums;

/**
 * 评分方法（评标 scoremethod）
 */
public enum ScoreMethod {

	/** 平均分法 */
	AVG_SCORE("1"),
	/** 截尾平均分法（去掉最高分和最低分） */
	TRUNC_AVG_SCORE("2"),
	/** 特殊评分（按平均分计算合计，分数可手工调整） */
	SPECIAL("3");

	private final String val;

	ScoreMethod(String val) {
		this.val = val;
	}

	public String getVal() {
		return val;
	}
}
