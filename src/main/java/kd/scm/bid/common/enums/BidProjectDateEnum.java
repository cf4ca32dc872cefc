/*
 * Lists the planned-date fields of a bidding project, each with an ordering index used when dates
 * are checked against each other. For example, enrolldeadline (index 1) must be no later than
 * technicaldocenddate (index 2). enrolldeadline, invitationdeadline and designdrawingenddate share
 * index 1, so they are never compared with each other. The index can be read from the public final
 * field or through getIndex, and getAlias gives the localized field label.
 */
package kd.scm.bid.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 招标立项的计划时间字段（枚举名即字段标识），按 index 先后排列：
 * index 小的时间须早于等于 index 大的时间，index 相同的互不比较。
 * 6~11 为回标与开标时间（切换文件类型、招标方式时整段清空）。
 */
public enum BidProjectDateEnum {

	/** 供应商调研截止时间 */
	supplierinvienddate(0, "供应商调研截止时间", "BidProjectDateEnum_0"),
	/** 供应商报名截止时间 */
	enrolldeadline(1, "供应商报名截止时间", "BidProjectDateEnum_1"),
	/** 供应商邀请汇总截止时间 */
	invitationdeadline(1, "供应商邀请汇总截止时间", "BidProjectDateEnum_2"),
	/** 交货设计图纸提报截止时间 */
	designdrawingenddate(1, "交货设计图纸提报截止时间", "BidProjectDateEnum_3"),
	/** 技术标文件提交截止时间 */
	technicaldocenddate(2, "技术标文件提交截止时间", "BidProjectDateEnum_4"),
	/** 商务标文件提交截止时间 */
	commercialdocenddate(2, "商务标文件提交截止时间", "BidProjectDateEnum_5"),
	/** 招标公告发布时间 */
	bidpublishdate(3, "发标时间", "BidProjectDateEnum_6"),
	/** 答疑提问时间 */
	answerquestiontime(4, "答疑提问截止时间", "BidProjectDateEnum_7"),
	/** 答疑完成时间 */
	answercomplete(5, "答疑完成时间", "BidProjectDateEnum_8"),
	/** 澄清时间 */
	clarificaitondate(5, "澄清时间", "BidProjectDateEnum_9"),
	/** 综合标底编制完成时间 */
	bidbottommakedate(5, "综合标底编制完成时间", "BidProjectDateEnum_10"),
	/** 开标截止时间（统一回标） */
	bidopendeadline(6, "回标截止时间", "BidProjectDateEnum_11"),
	/** 技术标回标时间 */
	techbackbidtime(7, "技术标回标时间", "BidProjectDateEnum_12"),
	/** 商务标回标时间 */
	busbackbidtime(8, "商务标回标时间", "BidProjectDateEnum_13"),
	/** 开标时间 */
	bidopentime(9, "开标时间", "BidProjectDateEnum_14"),
	/** 技术标开标时间 */
	techopenbidtime(10, "技术标开标时间", "BidProjectDateEnum_15"),
	/** 商务标开标时间 */
	busopenbidtime(11, "商务标开标时间", "BidProjectDateEnum_16"),
	/** 评标完成时间 */
	bidevaluationdate(12, "评标完成时间", "BidProjectDateEnum_17"),
	/** 议标完成时间 */
	bidbustalkdate(13, "商务谈判完成时间", "BidProjectDateEnum_18"),
	/** 决标时间 */
	biddecisiondate(14, "定标时间", "BidProjectDateEnum_19"),
	/** 进场时间 */
	approachdate(15, "进场时间", "BidProjectDateEnum_20");

	/** 先后序号 */
	public final int index;
	private final String alias;
	private final String resKey;

	BidProjectDateEnum(int index, String alias, String resKey) {
		this.index = index;
		this.alias = alias;
		this.resKey = resKey;
	}

	public int getIndex() {
		return index;
	}

	public String getAlias() {
		// The alias is only the default text for resKey in the scm-bid-common project, so a label
		// can differ from the constant comment; for example, bidpublishdate's alias is 发标时间.
		return ResManager.loadKDString(alias, resKey, "scm-bid-common", new Object[0]);
	}
}
