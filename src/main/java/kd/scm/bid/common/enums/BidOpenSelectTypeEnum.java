/*
 * Lists the bid-opening orders a project may choose. Each constant stores a code string equal to
 * its own name, and getValue returns that code.
 */
package kd.scm.bid.common.enums;

/**
 * 开标方式（立项 bidopentype 的取值）
 */
public enum BidOpenSelectTypeEnum {

	/** 先技术后商务 */
	TECHBUSINESS("TECHBUSINESS"),
	/** 先商务后技术 */
	BUSSINESSTECH("BUSSINESSTECH"),
	/** 联合开标 */
	UNIONOPEN("UNIONOPEN");

	private final String value;

	BidOpenSelectTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
