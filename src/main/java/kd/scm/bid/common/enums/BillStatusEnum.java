/*
 * Maps the one- or two-letter status codes of bidding documents to localized names. getVal returns
 * the stored code and getAlias the localized name. getAliasByVal finds the name for a code by
 * scanning every constant in declaration order.
 */
package kd.scm.bid.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 单据状态（billstatus / publishstatus 的取值）
 */
public enum BillStatusEnum {

	/** 暂存 */
	SAVE("A", "暂存", "BillStatusEnum_0"),
	/** 已提交 */
	SUBMIT("B", "已提交", "BillStatusEnum_1"),
	/** 已审核 */
	AUDITED("C", "已审核", "BillStatusEnum_2"),
	/** 未开始 */
	DISBEGIN("D", "未开始", "BillStatusEnum_3"),
	/** 已结束 */
	ENDED("E", "已结束", "BillStatusEnum_4"),
	/** 已完成 */
	COMPLETE("F", "已完成", "BillStatusEnum_5"),
	/** 审核中 */
	AUDITING("I", "审核中", "BillStatusEnum_6"),
	/** 调整中 */
	ADJUSTING("J", "调整中", "BillStatusEnum_7"),
	/** 已发布（公告发布状态） */
	RELEASED("L", "已发布", "BillStatusEnum_8"),
	/** 开标中 */
	INOPEN("N", "开标中", "BillStatusEnum_9"),
	/** 已开标 */
	OPEN("O", "已开标", "BillStatusEnum_10"),
	/** 已发标 */
	PUBLISHED("P", "已发标", "BillStatusEnum_11"),
	/** 答疑中 */
	QUESTIONING("Q", "答疑中", "BillStatusEnum_12"),
	/** 部分签订 */
	PARTSIGNED("R", "部分签订", "BillStatusEnum_13"),
	/** 已签订 */
	SIGNED("S", "已签订", "BillStatusEnum_14"),
	/** 未发布（公告发布状态） */
	UNRELEASED("U", "未发布", "BillStatusEnum_15"),
	/** 废标 */
	INVALID("X", "废标", "BillStatusEnum_16"),
	/** 已作废 */
	INVALIDXX("XX", "已作废", "BillStatusEnum_17");

	private final String val;
	private final String alias;
	private final String resKey;

	BillStatusEnum(String val, String alias, String resKey) {
		this.val = val;
		this.alias = alias;
		this.resKey = resKey;
	}

	public String getVal() {
		return val;
	}

	public String getAlias() {
		return ResManager.loadKDString(alias, resKey, "scm-bid-common", new Object[0]);
	}

	/**
	 * 按状态值取状态名称，未知的值返回空串
	 */
	public static String getAliasByVal(String val) {
		for (BillStatusEnum status : values()) {
			// Codes are compared exactly and case-sensitively, and because equals is called on the
			// constant's code, a null argument simply misses. X and XX are separate codes: XX
			// yields the cancelled name, not the invalid-bid one.
			if (status.val.equals(val)) {
				return status.getAlias();
			}
		}
		return "";
	}
}
