/*
 * Lists the planned milestone dates of a bid project. Each constant has an integer code from 1 to
 * 7 and a multilingual label. getAlias(int) maps a code back to its localized label.
 */
package kd.scm.bid.formplugin.bill.util;

public enum Date4Project {

	/**计划发标日期*/
	planbidpublishdate1(1, new MultiLangEnumBridge("计划发标日期", "Date4Project_0", "scm-bid-formplugin")),
	/**计划答疑截止日期*/
	plananswerquestiontime(2, new MultiLangEnumBridge("答疑截止时间", "Date4Project_1", "scm-bid-formplugin")),
	/**计划答疑完成日期*/
	answeringendtime(3, new MultiLangEnumBridge("计划答疑完成日期", "Date4Project_2", "scm-bid-formplugin")),
	/**计划回标截止时间*/
	planbidopendeadline(4, new MultiLangEnumBridge("统一回标截止时间", "Date4Project_3", "scm-bid-formplugin")),
	/**计划评标完成日期*/
	planbidevaluationdate(5, new MultiLangEnumBridge("计划评标完成日期", "Date4Project_4", "scm-bid-formplugin")),
	/**计划商务谈判完成日期*/
	bidbustalkdate(6, new MultiLangEnumBridge("计划商务谈判完成日期", "Date4Project_6", "scm-bid-formplugin")),
    /**计划定标完成日期*/
    planbiddecisiondate(7, new MultiLangEnumBridge("计划定标完成日期", "Date4Project_5", "scm-bid-formplugin"));

	/**
	 * 代码项代码
	 */
	private int code;

	/**
	 * 代码项多语别名
	 */
	private MultiLangEnumBridge bridge = null;

	/**
	 * 构造
	 *
	 * @param code
	 * @param bridge
	 */
	Date4Project(int code, MultiLangEnumBridge bridge) {
		this.code = code;
		this.bridge = bridge;
	}

	/**
	 * <p>获取代码项代码<p>
	 *
	 * @return int
	 */
	public int getIndex() {
		return code;
	}

	/**
	 * <p>通过代码项代码获取代码项多语别名</p>
	 *
	 * @param index
	 * @return
	 */
	public static String getAlias(int index) {
		// Scans the constants in declaration order and returns the first one whose code matches.
		// An unknown code, such as 8, returns null.
		for (Date4Project ro : Date4Project.values()) {
			if (index == ro.getIndex()) {
				return ro.getAlias();
			}
		}
		return null;
	}
	/**
	 * <p>获取代码项别名</p>
	 *
	 * @return
	 */
	public String getAlias() {
		// The label is loaded through the bridge on every call rather than cached, so it follows
		// the current language.
		return bridge.loadKDString();
	}

}
