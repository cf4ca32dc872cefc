/*
 * Lists the business tasks a bidding team member may handle. Each has a two-digit text code,
 * declared in order from 01 to 19 with none repeated, and a localized name. getVal returns the
 * code with its leading zero kept, so 01 and 1 are different values; getAlias returns the name.
 */
package kd.scm.bid.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 招标小组成员的经办业务（respbusiness / respbusinessleader 多选下拉的取值）
 */
public enum RespBusiness {

	/** 招标立项 */
	BidProject("01", "招标立项", "RespBusiness_0"),
	/** 供应商入围 */
	SupplierInvitation("02", "供应商入围", "RespBusiness_1"),
	/** 技术标编制 */
	TechnicalDoc("03", "技术标编制", "RespBusiness_2"),
	/** 商务标编制 */
	CommercialDoc("04", "商务标编制", "RespBusiness_3"),
	/** 发标 */
	BidPublish("05", "发标", "RespBusiness_4"),
	/** 开标 */
	BidOpen("06", "开标", "RespBusiness_5"),
	/** 评标 */
	BidEvaluation("07", "评标", "RespBusiness_6"),
	/** 定标 */
	BidDecision("08", "定标", "RespBusiness_7"),
	/** 标书编制 */
	RespCreateDoc("09", "标书编制", "RespBusiness_8"),
	/** 答疑 */
	BidAnswerQuestion("10", "答疑", "RespBusiness_9"),
	/** 技术标开标 */
	TechnicalOpen("11", "技术标开标", "RespBusiness_10"),
	/** 商务标开标 */
	BusinessOpen("12", "商务标开标", "RespBusiness_11"),
	/** 技术标评标 */
	TechnicalEval("13", "技术标评标", "RespBusiness_12"),
	/** 商务标评标 */
	BusinessEval("14", "商务标评标", "RespBusiness_13"),
	/** 商务谈判 */
	BidBustalk("15", "商务谈判", "RespBusiness_14"),
	/** 缴费 */
	BidPay("16", "缴费管理", "RespBusiness_15"),
	/** 智能清标 */
	BidClear("17", "智能清标", "RespBusiness_16"),
	/** 澄清 */
	Clarificaiton("18", "澄清", "RespBusiness_17"),
	/** 标底编制 */
	BidBottomMake("19", "标底编制", "RespBusiness_18");

	private final String val;
	private final String alias;
	private final String resKey;

	RespBusiness(String val, String alias, String resKey) {
		this.val = val;
		this.alias = alias;
		this.resKey = resKey;
	}

	public String getVal() {
		return val;
	}

	/**
	 * The default text may differ from the constant comment; for example, BidPay shows 缴费管理 when
	 * no translation replaces it.
	 */
	public String getAlias() {
		return ResManager.loadKDString(alias, resKey, "scm-bid-common", new Object[0]);
	}
}
