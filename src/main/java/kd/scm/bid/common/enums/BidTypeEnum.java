package kd.scm.bid.common.enums;

/**
 * 招标类型（立项 bidtype：0 资源项/非物料，1 物料）
 */
public enum BidTypeEnum {

	/** 物料型 */
	MATERIAL("1");

	private final String value;

	BidTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
