package kd.scm.bid.common.constant.entity;

/**
 * 缴费（pay / pay_list）
 */
public class BidPayConstant {

	/**
	 * 缴费状态字体颜色，按状态值下标：0 未缴费、1 已缴费待确认、2 已缴费已确认、3 已退费、4 已打回
	 */
	public static String[] colorFields() {
		return new String[] { "#999999", "#FF991C", "#1BA854", "#3D7EFF", "#FB2323" };
	}
}
