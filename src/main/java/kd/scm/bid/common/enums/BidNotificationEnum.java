/*
 * Names the placeholders of a winning-bid notification template. Each constant pairs a default
 * text with a resource key, and getValue resolves the two into the localized placeholder name.
 */
package kd.scm.bid.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 模板占位符：中标通知书
 */
public enum BidNotificationEnum {

	/** 中标通知书标题 */
	NOTIFICATIONTITLE("中标通知书标题", "BidNotificationEnum_0"),
	/** 供应商名称（与 BidTemplateConstant.getSupplierName() 相同，通知书抬头的“致”） */
	SUPPLIER("供应商名称", "BidNotificationEnum_1");

	private final String value;
	private final String resKey;

	BidNotificationEnum(String value, String resKey) {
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
