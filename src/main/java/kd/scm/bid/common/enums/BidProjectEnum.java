/*
 * Lists the placeholders a bidding-project template may contain: mostly one per project field,
 * plus the purchase item list and a design-drawing date. Each constant keeps a default placeholder
 * text and a resource key, and getValue turns them into the localized name that a template writes
 * between braces. The constant name itself never appears in a template; for example, NAME stands
 * for {项目名称} when the default text applies.
 */
package kd.scm.bid.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 模板占位符：招标立项的字段
 */
public enum BidProjectEnum {

	/** 项目名称 */
	NAME("项目名称", "BidProjectEnum_0"),
	/** 采购类型 */
	PURTYPE_NAME("采购类型", "BidProjectEnum_1"),
	/** 报名截止时间 */
	ENDTIME("报名截止时间", "BidProjectEnum_2"),
	/** 采购内容 */
	CONTENT("采购内容", "BidProjectEnum_3"),
	/** 联系人 */
	CONTACT("联系人", "BidProjectEnum_4"),
	/** 联系电话 */
	CONTACTTEL("联系电话", "BidProjectEnum_5"),
	/** 邮箱 */
	EMAIL("邮箱", "BidProjectEnum_6"),
	/** 联系地址 */
	ADDRESS("联系地址", "BidProjectEnum_7"),
	/** 传真 */
	FAX("传真", "BidProjectEnum_8"),
	/** 招标方式 */
	BIDMODE("招标方式", "BidProjectEnum_9"),
	/** 采购组织 */
	ORG("采购组织", "BidProjectEnum_10"),
	/** 投标资质要求 */
	QUALIFICATIONREQUIRED("投标资质要求", "BidProjectEnum_11"),
	/** 详细采购内容 */
	PURDESCRIPTION("详细采购内容", "BidProjectEnum_12"),
	/** 采购项目清单 */
	PURENTRYPROJECT("采购项目", "BidProjectEnum_13"),
	/** 供应商调研截止时间 */
	SUPPLIERINVIENDDATE("供应商调研截止时间", "BidProjectEnum_14"),
	/** 技术标文件提交截止时间 */
	TECHNICALDOCENDDTAE("技术标编制完成时间", "BidProjectEnum_15"),
	/** 商务标文件提交截止时间 */
	COMMERCIALDOCENDDATE("商务标编制完成时间", "BidProjectEnum_16"),
	/** 发标时间 */
	BIDPUBLISHDATE("发标时间", "BidProjectEnum_17"),
	/** 答疑提问截止时间 */
	ANSWERQUESTIONTIME("答疑提问截止时间", "BidProjectEnum_18"),
	/** 答疑完成时间 */
	ANSWERCOMPLETE("答疑完成时间", "BidProjectEnum_19"),
	/** 回标截止时间 */
	BIDOPENDEADLINE("回标截止时间", "BidProjectEnum_20"),
	/** 评标完成时间 */
	BIDEVALUATIONDATE("评标完成时间", "BidProjectEnum_21"),
	/** 定标时间 */
	BIDDECISIONDATE("定标时间", "BidProjectEnum_22"),
	/** 进场时间 */
	APPROACHDATE("进场时间", "BidProjectEnum_23"),
	/** 设计图纸提报时间（立项无此日期字段，替换时清空） */
	DESIGNDATE("设计图纸提报时间", "BidProjectEnum_24");

	/**
	 * Default text and resource key, fixed per constant and read only by getValue.
	 */
	private final String value;
	private final String resKey;

	BidProjectEnum(String value, String resKey) {
		this.value = value;
		this.resKey = resKey;
	}

	/**
	 * 占位符名称（模板中写作 {名称}）
	 */
	public String getValue() {
		return ResManager.loadKDString(value, resKey, "scm-bid-common", new Object[0]);
	}
}
