/*
 * Returns the localized column headings of the generated online evaluation score entry, one getter
 * per column. Each heading is loaded from scm-bid-common under its own BidOnlineBidEvalConstant_n
 * key.
 */
package kd.scm.bid.common.constant.entity;

import kd.bos.dataentity.resource.ResManager;

/**
 * 在线评标打分表（动态生成的 onlinebidevalscore 分录）的列名称
 */
public class BidOnlineBidEvalConstant {

	/**
	 * The lookup runs on every call; nothing is cached.
	 */
	private static String text(String text, String key) {
		return ResManager.loadKDString(text, key, "scm-bid-common", new Object[0]);
	}

	public String getColNameEvalitemId() {
		return text("评标因素ID", "BidOnlineBidEvalConstant_0");
	}

	public String getColNameType() {
		return text("类型", "BidOnlineBidEvalConstant_1");
	}

	public String getColNameItem() {
		return text("评标内容", "BidOnlineBidEvalConstant_2");
	}

	public String getColNameStandard() {
		return text("评分标准", "BidOnlineBidEvalConstant_3");
	}

	public String getColNameScore() {
		return text("分值", "BidOnlineBidEvalConstant_4");
	}

	public String getColNameWeight() {
		return text("权重(%)", "BidOnlineBidEvalConstant_5");
	}

	/**
	 * Same default text as the supplier ID heading of the expert grading entry, but with its own
	 * resource key.
	 */
	public String getColNameSupplierId() {
		return text("供应商ID", "BidOnlineBidEvalConstant_6");
	}
}
