/*
 * Lists the placeholders a bid-decision template may contain, covering the project, section,
 * winner, amounts, rate and evaluation method. getValue returns the localized placeholder name,
 * which the template writes inside braces; for example, FINALPRICE is {中标金额} when the default text
 * applies.
 */
package kd.scm.bid.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 模板占位符：定标单的字段
 */
public enum DecisionEnum {

	/** 投标项目 */
	BIDPROJECT_NAME("投标项目", "DecisionEnum_0"),
	/** 标段名称 */
	SECTIONNAME("标段名称", "DecisionEnum_1"),
	/** 中标单位 */
	ISRECOMMENDED("中标单位", "DecisionEnum_2"),
	/** 中标金额 */
	FINALPRICE("中标金额", "DecisionEnum_3"),
	/** 中标费率 */
	FINALRATE("中标费率", "DecisionEnum_4"),
	/** 控制金额 */
	CONTROLAMOUNT("控制金额", "DecisionEnum_5"),
	/** 评标办法 */
	EVALUATEDECIDEWAY("评标办法", "DecisionEnum_6"),
	/** 不含税金额 */
	EXCTAXAMOUNT("不含税金额", "DecisionEnum_7");

	private final String value;
	private final String resKey;

	DecisionEnum(String value, String resKey) {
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
