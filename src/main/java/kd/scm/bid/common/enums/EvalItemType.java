/*
 * Evaluation item type codes 0, 1 and 2. getAlias returns fixed Chinese text with no resource
 * lookup.
 */
package kd.scm.bid.common.enums;

/**
 * 评标因素类型：默认（总分）、技术标、商务标
 */
public enum EvalItemType {

	DEFAULT("0", "默认"),
	TECHNICAL("1", "技术标"),
	COMMERCIAL("2", "商务标");

	private final String val;
	private final String alias;

	EvalItemType(String val, String alias) {
		this.val = val;
		this.alias = alias;
	}

	public String getVal() {
		return val;
	}

	public String getAlias() {
		return alias;
	}
}
