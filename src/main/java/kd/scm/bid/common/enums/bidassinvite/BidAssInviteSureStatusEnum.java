package kd.scm.bid.common.enums.bidassinvite;

/**
 * 评标专家邀请的确认状态（受邀专家 surestatus / sureresult，抽取明细 bidevaluationinvite；
 * 抽取明细未发出邀请时为 "0"）
 */
public enum BidAssInviteSureStatusEnum {

	/** 待确认 */
	StaySure("1"),
	/** 确认参加 */
	Sure("2"),
	/** 确认回避 */
	SureAvoid("3"),
	/** 超时未确认 */
	NoSure("4");

	private final String value;

	BidAssInviteSureStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
