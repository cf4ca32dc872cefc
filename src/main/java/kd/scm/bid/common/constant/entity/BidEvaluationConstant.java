/*
 * Returns the localized column headings of the generated expert grading entry, one getter per
 * column. Each heading is loaded from scm-bid-common under its own BidEvaluationConstant_n key,
 * with the Chinese text as default.
 */
package kd.scm.bid.common.constant.entity;

import kd.bos.dataentity.resource.ResManager;

/**
 * 专家评分表（动态生成的 expertgrading 分录）的列名称
 */
public class BidEvaluationConstant {

	/**
	 * Static and shared by all getters; the lookup runs on every call and nothing is cached here.
	 */
	private static String text(String text, String key) {
		return ResManager.loadKDString(text, key, "scm-bid-common", new Object[0]);
	}

	public String getColNameProficientId() {
		return text("专家ID", "BidEvaluationConstant_0");
	}

	public String getColNameProficientName() {
		return text("专家名称", "BidEvaluationConstant_1");
	}

	public String getColNameMagorType() {
		return text("专业类别", "BidEvaluationConstant_2");
	}

	public String getColNameIsTechnical() {
		return text("是否技术专家", "BidEvaluationConstant_3");
	}

	public String getColNameIsCommercial() {
		return text("是否商务专家", "BidEvaluationConstant_4");
	}

	public String getColNameSupplierId() {
		return text("供应商ID", "BidEvaluationConstant_5");
	}

	public String getColNameTechnical() {
		return text("技术标评标", "BidEvaluationConstant_6");
	}

	public String getColNameCommercial() {
		return text("商务标评标", "BidEvaluationConstant_7");
	}
}
