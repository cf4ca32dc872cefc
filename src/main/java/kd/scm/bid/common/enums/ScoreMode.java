/*
 * Score mode codes, standard full marks or weight, each a lower-case string returned by getVal.
 */
package kd.scm.bid.common.enums;

/**
 * 评分方式：标准分（满分）、权重
 */
public enum ScoreMode {

	STANDARD("standard"),
	WEIGHT("weight");

	private final String val;

	ScoreMode(String val) {
		this.val = val;
	}

	public String getVal() {
		return val;
	}
}
