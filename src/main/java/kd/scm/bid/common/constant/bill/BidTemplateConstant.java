/*
 * Supplies, for each template type, the placeholder names that may appear in a template header,
 * together with the labels shown for them. Each getXxxValues method builds a new array. Its
 * getXxxLabels partner returns the same entries in the same order, which is what lets callers pair
 * them by index. The only pair that differs is the expert invitation, at index 0. Localized
 * entries are loaded through text, and project fields come from the enums' values.
 */
package kd.scm.bid.common.constant.bill;

import kd.bos.dataentity.resource.ResManager;
import kd.scm.bid.common.enums.BidProjectEnum;
import kd.scm.bid.common.enums.DecisionEnum;
import kd.scm.bid.common.enums.WinBidAnnouncementEnum;

/**
 * 模板管理：各模板类型抬头的标签与占位符名称（模板中写作 {名称}）。
 * 标签与占位符按下标一一对应，调用方按下标替换占位符。
 */
public class BidTemplateConstant {

	/** 质疑函模板类型 */
	public static final String QUERY = "query";

	/**
	 * Resource project under which every localized text of this class is looked up.
	 */
	private static final String PROJECT = "scm-bid-common";

	/**
	 * Looks up the localized string stored under key; text is the default passed along with it.
	 */
	private String text(String text, String key) {
		return ResManager.loadKDString(text, key, PROJECT, new Object[0]);
	}

	/** 项目名称 */
	public String getProjectName() {
		// Placeholder name taken from the project enum, not a localized text.
		return BidProjectEnum.NAME.getValue();
	}

	/** 中标通知书、感谢信抬头“致”的供应商 */
	public String getSupplierName() {
		return text("供应商名称", "BidTemplateConstant_0");
	}

	/** 邀请函抬头“致”的供应商 */
	public String getInviationSupplierName() {
		return text("受邀供应商", "BidTemplateConstant_1");
	}

	/** 质疑函抬头“致”的供应商 */
	public String getQuerySupplierName() {
		return text("质疑供应商", "BidTemplateConstant_2");
	}

	/** 谈判邀请抬头“致”的供应商 */
	public String getNegotiateSupplierName() {
		return text("谈判供应商", "BidTemplateConstant_3");
	}

	/**
	 * 招标公告：项目名称、采购类型、报名截止时间、采购内容、联系人、联系电话、邮箱、联系地址
	 */
	public String[] getBidProjectValues() {
		// Eight entries, in the order listed in the comment above; the label array and callers
		// rely on these index positions.
		return new String[] { BidProjectEnum.NAME.getValue(), BidProjectEnum.PURTYPE_NAME.getValue(),
				BidProjectEnum.ENDTIME.getValue(), BidProjectEnum.CONTENT.getValue(),
				BidProjectEnum.CONTACT.getValue(), BidProjectEnum.CONTACTTEL.getValue(),
				BidProjectEnum.EMAIL.getValue(), BidProjectEnum.ADDRESS.getValue() };
	}

	public String[] getBidProjectLabels() {
		// Returns the same contents as the values, so label i is placeholder i.
		return getBidProjectValues();
	}

	/**
	 * 邀请函：邀请函名称、采购类型、确认截止时间、采购内容、联系人、联系电话、邮箱、联系地址
	 */
	public String[] getInvitationValues() {
		// Indexes 0 and 2 are localized texts of this class; the other six are project fields in
		// the same slots as the announcement.
		return new String[] { text("邀请函名称", "BidTemplateConstant_4"), BidProjectEnum.PURTYPE_NAME.getValue(),
				text("确认截止时间", "BidTemplateConstant_5"), BidProjectEnum.CONTENT.getValue(),
				BidProjectEnum.CONTACT.getValue(), BidProjectEnum.CONTACTTEL.getValue(),
				BidProjectEnum.EMAIL.getValue(), BidProjectEnum.ADDRESS.getValue() };
	}

	public String[] getBidInvitationLabels() {
		return getInvitationValues();
	}

	/**
	 * 质疑函：项目名称、质疑标题、采购组织、回复截止时间、联系人、联系电话、邮箱、联系地址
	 */
	public String[] getQueryValues() {
		// Indexes 1 and 3 are localized texts; index 2 is the purchasing organization field
		// instead of a purchase type.
		return new String[] { BidProjectEnum.NAME.getValue(), text("质疑标题", "BidTemplateConstant_6"),
				BidProjectEnum.ORG.getValue(), text("回复截止时间", "BidTemplateConstant_7"),
				BidProjectEnum.CONTACT.getValue(), BidProjectEnum.CONTACTTEL.getValue(),
				BidProjectEnum.EMAIL.getValue(), BidProjectEnum.ADDRESS.getValue() };
	}

	public String[] getBidQueryLabels() {
		return getQueryValues();
	}

	/**
	 * 质疑函正文中的其他占位符：澄清类型、澄清截止时间
	 */
	public String[] getQueryOtherValues() {
		// These placeholders have no label partner; OptionalColumnConstant offers them as extra
		// columns for the query template.
		return new String[] { text("澄清类型", "BidTemplateConstant_8"), text("澄清截止时间", "BidTemplateConstant_9") };
	}

	/**
	 * 谈判邀请：项目名称、谈判标题、谈判截止时间、联系人、联系电话、邮箱、联系地址
	 */
	public String[] getBidNegotiateValues() {
		// Seven entries: unlike the announcement, there is no purchase type or content.
		return new String[] { BidProjectEnum.NAME.getValue(), text("谈判标题", "BidTemplateConstant_10"),
				text("谈判截止时间", "BidTemplateConstant_11"), BidProjectEnum.CONTACT.getValue(),
				BidProjectEnum.CONTACTTEL.getValue(), BidProjectEnum.EMAIL.getValue(),
				BidProjectEnum.ADDRESS.getValue() };
	}

	public String[] getBidNegotiateLabels() {
		return getBidNegotiateValues();
	}

	/**
	 * 中标公告：公告标题、投标项目、中标单位、中标金额
	 */
	public String[] getBidWinningValues() {
		// The title comes from the winning announcement enum, the other three from the decision
		// enum.
		return new String[] { WinBidAnnouncementEnum.DECISIONTITLE.getValue(), DecisionEnum.BIDPROJECT_NAME.getValue(),
				DecisionEnum.ISRECOMMENDED.getValue(), DecisionEnum.FINALPRICE.getValue() };
	}

	public String[] getBidWinningLabels() {
		return getBidWinningValues();
	}

	/**
	 * 评标专家邀请函：专家姓名、评标项目、开标时间、开标地点
	 */
	public String[] getBidAssInviteValues() {
		// The last three share resource keys _13 to _15 with the labels, so they have the same
		// text.
		return new String[] { text("专家姓名", "BidTemplateConstant_12"), text("评标项目", "BidTemplateConstant_13"),
				text("开标时间", "BidTemplateConstant_14"), text("开标地点", "BidTemplateConstant_15") };
	}

	/**
	 * 评标专家邀请函的标签：首个标签“评标专家”也作为抬头的占位符
	 */
	public String[] getBidAssInviteLabels() {
		// Index 0 uses key _16, so this label differs from placeholder 0 (_12); the other indexes
		// match.
		return new String[] { text("评标专家", "BidTemplateConstant_16"), text("评标项目", "BidTemplateConstant_13"),
				text("开标时间", "BidTemplateConstant_14"), text("开标地点", "BidTemplateConstant_15") };
	}
}
