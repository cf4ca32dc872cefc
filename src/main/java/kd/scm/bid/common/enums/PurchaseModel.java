/*
 * Holds the one purchase mode, strategic sourcing, stored as the code STRATEGY that getVal
 * returns.
 */
package kd.scm.bid.common.enums;

/**
 * 采购模式（立项 purmodel）
 */
public enum PurchaseModel {

	/** 战略寻源 */
	StrategySourcing("STRATEGY");

	private final String val;

	PurchaseModel(String val) {
		this.val = val;
	}

	public String getVal() {
		return val;
	}
}
