package kd.scm.bid.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 重新回标时检查的后续单据：单据状态（A/B/I）与单据名称
 */
public enum BidReBackBidEnum {

	/** 暂存 */
	A("A", "暂存", "BidReBackBidEnum_0"),
	/** 已提交 */
	B("B", "已提交", "BidReBackBidEnum_1"),
	/** 审核中 */
	I("I", "审核中", "BidReBackBidEnum_2"),
	/**
	 * From here on every value starts with an underscore, so none of them matches a bill status
	 * code.
	 */
	SUPPLIERINVITATION("_supplierinvitation", "供应商入围", "BidReBackBidEnum_3"),
	BIDOCUMENTEDIT("_biddocument_edit", "标书编制", "BidReBackBidEnum_4"),
	BIDPUBLISH("_bidpublish", "发标", "BidReBackBidEnum_5"),
	SUPPLIERINVALID("_supplierinvalid", "供应商无效申请", "BidReBackBidEnum_6"),
	ONLINEBIDEVAL("_onlinebideval", "在线评标", "BidReBackBidEnum_7"),
	BIDEVALUATION("_bidevaluation", "评标", "BidReBackBidEnum_8"),
	MULTIQUESTCLARIFY("_multiquestclarify", "质疑澄清", "BidReBackBidEnum_9"),
	BUSTALK("_bustalk", "商务谈判", "BidReBackBidEnum_10"),
	QUERYLETTERS("_query_letters", "质疑函", "BidReBackBidEnum_11"),
	BIDASSINITE("_bidassinvite", "评标专家邀请", "BidReBackBidEnum_12");

	private final String value;
	private final String alias;
	private final String resKey;

	BidReBackBidEnum(String value, String alias, String resKey) {
		this.value = value;
		this.alias = alias;
		this.resKey = resKey;
	}

	public String getValue() {
		return value;
	}

	public String getAlias() {
		return ResManager.loadKDString(alias, resKey, "scm-bid-common", new Object[0]);
	}
}
