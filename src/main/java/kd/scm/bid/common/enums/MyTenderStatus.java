package kd.scm.bid.common.enums;

/**
 * “我的标书”（ten_mytender / resp_mytender）的投标状态与标段状态，取值即枚举名
 */
public enum MyTenderStatus {

	/** 未邀请 */
	UNINVITED,
	/** 已邀请 */
	INVITED,
	/** 已接受邀请 */
	ACCEPT_INVITED,
	/** 已报名 */
	APPLIED,
	/** 未中标 */
	UNDECIDED,
	/** 部分标段中标 */
	SECTIONAL_DECIDED,
	/** 已中标 */
	DECIDED,
	/** 部分签订 */
	SECTIONAL_SIGNED,
	/** 已签订 */
	SIGNED;

	public String getValue() {
		return name();
	}
}
