/*
 * Orders the stages of a bidding process from project setup (1) to decision (10), so stages can be
 * compared by getIndex. getAlias returns the stage key kept in the project's current-step field,
 * which is the same text as the constant name.
 */
package kd.scm.bid.common.enums;

/**
 * 招标环节，按先后排序；alias 为立项 currentstep 中记录的环节标识
 */
public enum BidStepEnum {

	/** 招标立项 */
	BidProject(1, "BidProject"),
	/** 供应商入围 */
	SupplierInvitation(2, "SupplierInvitation"),
	/** 标书编制 */
	BidDocument(3, "BidDocument"),
	/** 澄清 */
	Clarificaiton(4, "Clarificaiton"),
	/** 发标 */
	BidPublish(5, "BidPublish"),
	/** 答疑 */
	BidAnswerQuestion(6, "BidAnswerQuestion"),
	/** 开标 */
	BidOpen(7, "BidOpen"),
	/** 评标 */
	BidEvaluation(8, "BidEvaluation"),
	/** 商务谈判 */
	BidBustalk(9, "BidBustalk"),
	/** 定标 */
	BidDecision(10, "BidDecision");

	private final int index;
	private final String alias;

	BidStepEnum(int index, String alias) {
		this.index = index;
		this.alias = alias;
	}

	public int getIndex() {
		return index;
	}

	public String getAlias() {
		return alias;
	}
}
