/*
 * Defines the two publicity scopes of an answer record. Each scope holds the value stored in the
 * isopen field and a default label with its resource key for display.
 */
package kd.scm.bid.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 答疑公示范围（答疑记录分录 isopen 的取值）
 */
public enum AnswerQuesOpenRange {

	/** 全部公开 */
	AnswerOpen("1", "全部公开", "AnswerQuesOpenRange_0"),
	/** 仅对提问单位公开 */
	AnswerPrivate("0", "仅提问单位可见", "AnswerQuesOpenRange_1");

	private final String val;
	private final String alias;
	private final String resKey;

	AnswerQuesOpenRange(String val, String alias, String resKey) {
		this.val = val;
		this.alias = alias;
		this.resKey = resKey;
	}

	/**
	 * The stored isopen value: 1 for all, 0 for the asking unit only.
	 */
	public String getVal() {
		return val;
	}

	public String getAlias() {
		// The label is loaded from scm-bid-common on each call; alias is only the default text.
		return ResManager.loadKDString(alias, resKey, "scm-bid-common", new Object[0]);
	}
}
