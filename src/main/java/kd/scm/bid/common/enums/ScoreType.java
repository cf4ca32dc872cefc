/*
 * Total-score mode codes as returned by getVal: SUM is 1 and PART is 2.
 */
package kd.scm.bid.common.enums;

/**
 * 总得分方式：技术标加商务标汇总、技术标和商务标分别计分
 */
public enum ScoreType {

	SUM("1"),
	PART("2");

	private final String val;

	ScoreType(String val) {
		this.val = val;
	}

	public String getVal() {
		return val;
	}
}
