/*
 * Lists the invitation states of a shortlisted supplier, each with a code and a display text that
 * is localized on each call.
 */
package kd.scm.bid.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 邀请函状态（入围供应商分录 invitationstatus）
 */
public enum InvitationStatusEnum {

	/** 未发送 */
	UNSEND("UNSEND", "未发送", "InvitationStatusEnum_0"),
	/** 待确认 */
	UNCONFIRM("UNCONFIRM", "待确认", "InvitationStatusEnum_1"),
	/** 已接受 */
	ACCEPTED("ACCEPTED", "已接受", "InvitationStatusEnum_2"),
	/** 已拒绝 */
	REJECTED("REJECTED", "已拒绝", "InvitationStatusEnum_3");

	private final String code;
	private final String text;
	private final String resKey;

	InvitationStatusEnum(String code, String text, String resKey) {
		this.code = code;
		this.text = text;
		this.resKey = resKey;
	}

	/**
	 * The code equals the constant's name in every case, e.g. ACCEPTED.
	 */
	public String getCode() {
		return code;
	}

	public String getText() {
		// Looked up by resource key on every call, so the text follows the current language.
		return ResManager.loadKDString(text, resKey, "scm-bid-common", new Object[0]);
	}
}
