/*
 * Holds the single publish-strategy code PLUS; getValue returns it as the text written when bids
 * are published again.
 */
package kd.scm.bid.common.enums;

/**
 * 发标策略（发标供应商分录 pubstrategy 的取值）
 */
public enum BidPubStrategyEnum {

	/** 追加发标：再次发标时写入 */
	PLUS("PLUS");

	private final String value;

	BidPubStrategyEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
