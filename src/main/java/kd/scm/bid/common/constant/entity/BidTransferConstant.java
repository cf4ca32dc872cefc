/*
 * Holds the fields read when a transfer entry loads a bid project.
 */
package kd.scm.bid.common.constant.entity;

/**
 * 招标转办（bidtransfer）
 */
public class BidTransferConstant {

	/**
	 * 转办分录加载招标立项时读取的字段
	 */
	public static String getBidProjectSelectFields() {
		// Joined with commas and no spaces; each entry field, such as bidsection.sectionname,
		// follows its entry key.
		return String.join(",", "id", "billno", "name", "org", "billstatus", "currentstep", "setupdate",
				"purprojectset", "bidsection", "bidsection.sectionname", "bidsection.projectentry",
				"bidsection.projectentry.purentryproject", "memberentity", "memberentity.user",
				"memberentity.respbusiness", "memberentity.isdirector", "memberleaderentity",
				"memberleaderentity.userleader", "memberleaderentity.respbusinessleader");
	}
}
