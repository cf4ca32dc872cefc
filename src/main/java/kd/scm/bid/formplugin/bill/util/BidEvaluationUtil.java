/*
 * Helpers used during bid evaluation. getIsBussiness decides whether only the business bid counts.
 * saveSupplierScoreDetail turns cached expert score grids into score detail rows and per-supplier
 * totals, then saves both through the evaluation service. createPriceClarify makes and saves a
 * draft price clarification from an evaluation's project, org, sections and suppliers.
 */
package kd.scm.bid.formplugin.bill.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidEvaluationService;
import kd.scm.bid.business.bill.serviceImpl.BidEvaluationServiceImpl;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 * 评标工具：商务包判断、专家评分明细回写、价格澄清单生成
 */
public class BidEvaluationUtil {

	/**
	 * Column name prefixes in the grid JSON; the suffix is the supplier code, for example
	 * supplierid_S01, technical_S01 and commercial_S01.
	 */
	private static final String SUPPLIERID_PREFIX = "supplierid_";
	private static final String TECHNICAL_PREFIX = "technical_";
	private static final String COMMERCIAL_PREFIX = "commercial_";

	protected IBidEvaluationService bidEvaluationService = new BidEvaluationServiceImpl();

	/**
	 * 评审结果是否只看商务标：商务标评标，或项目只有商务标文件。
	 * （仅在有合格/不合格结果的定性、定量加定性评标方法下使用）
	 *
	 * @param evalMethod 评标方法
	 * @param evaltype 评标类型
	 * @param bidEvaluation 评标单
	 */
	public static boolean getIsBussiness(String evalMethod, String evaltype, DynamicObject bidEvaluation) {
		// The project's doc type is checked only when the evaluation type is not business; a null
		// evaluation or project gives false.
		if (BidOpenTypeEnum.BUSSINESS.getValue().equals(evaltype)) {
			return true;
		}
		DynamicObject bidProject = bidEvaluation == null ? null : bidEvaluation.getDynamicObject("bidproject");
		return bidProject != null && BidOpenTypeEnum.BUSSINESS.getValue().equals(bidProject.getString("doctype"));
	}

	/**
	 * 把页面缓存中的专家评分（按评标标段，值为专家评分分录的 JSON）写入供应商评分明细，
	 * 并以“合计”行（评分表最后一行，已按评分方法算好）回写供应商得分。
	 * 技术标评标只写技术分，商务标评标只写商务分，综合评标两者都写。
	 *
	 * @param cacheExpertGradingData 评标标段 id -> 专家评分分录 JSON
	 * @param scoremethod 评分方法（合计行已按其计算）
	 * @param evaltype 评标类型
	 */
	@SuppressWarnings("unchecked")
	public void saveSupplierScoreDetail(Map<Long, String> cacheExpertGradingData, String scoremethod, String evaltype) {
		if (cacheExpertGradingData == null || cacheExpertGradingData.isEmpty()) {
			return;
		}
		// Technical evaluation sets only saveTechnical, business evaluation sets only
		// saveCommercial, and any other type sets both.
		boolean saveTechnical = !BidOpenTypeEnum.BUSSINESS.getValue().equals(evaltype);
		boolean saveCommercial = !BidOpenTypeEnum.TECHNICAL.getValue().equals(evaltype);
		List<HashMap<String, Object>> scoreDetailDataList = new ArrayList<>();
		List<HashMap<String, Object>> entryDataList = new ArrayList<>();
		for (Map.Entry<Long, String> cacheEntry : cacheExpertGradingData.entrySet()) {
			Long sectionId = cacheEntry.getKey();
			List<Map<String, Object>> rows = (List<Map<String, Object>>) SerializationUtils
					.fromJsonString(cacheEntry.getValue(), Object.class);
			if (rows == null || rows.isEmpty()) {
				continue;
			}
			// 供应商编码（列标识后缀）-> 供应商 id
			Map<String, Object> supplierIds = new HashMap<>(16);
			// Supplier codes are read only from the first row's keys, so every row must use the
			// same columns.
			for (String key : rows.get(0).keySet()) {
				if (key.startsWith(SUPPLIERID_PREFIX)) {
					supplierIds.put(key.substring(SUPPLIERID_PREFIX.length()), null);
				}
			}
			for (Map<String, Object> row : rows) {
				for (Map.Entry<String, Object> supplier : supplierIds.entrySet()) {
					Object supplierId = row.get(SUPPLIERID_PREFIX + supplier.getKey());
					// Each supplier keeps the first non-null id found in any row; a supplier with
					// no id in any row is later skipped.
					if (supplier.getValue() == null && supplierId != null) {
						supplier.setValue(Long.valueOf(supplierId.toString()));
					}
				}
			}
			for (Map<String, Object> row : rows) {
				Object proficientId = row.get("proficientid");
				// Rows with no expert id, or with expert id 0, are summary rows and are not saved
				// as details.
				if (proficientId == null || Long.parseLong(proficientId.toString()) == 0L) {
					// 平均分、权重得分、合计行
					continue;
				}
				for (Map.Entry<String, Object> supplier : supplierIds.entrySet()) {
					if (supplier.getValue() == null) {
						continue;
					}
					HashMap<String, Object> detail = new HashMap<>(8);
					detail.put("section", sectionId);
					detail.put("proficientid", Long.valueOf(proficientId.toString()));
					// The trailing underscores are real field names on the detail record, not
					// prefixes.
					detail.put("supplierid_", supplier.getValue());
					detail.put("istechnical", Boolean.TRUE.equals(row.get("istechnical")));
					detail.put("iscommercial", Boolean.TRUE.equals(row.get("iscommercial")));
					if (saveTechnical) {
						detail.put("technical_", NumberUtil.toBigDecimal(row.get(TECHNICAL_PREFIX + supplier.getKey())));
					}
					if (saveCommercial) {
						detail.put("commercial_",
								NumberUtil.toBigDecimal(row.get(COMMERCIAL_PREFIX + supplier.getKey())));
					}
					scoreDetailDataList.add(detail);
				}
			}
			// 合计行：合计分写在商务标列
			Map<String, Object> totalRow = rows.get(rows.size() - 1);
			for (Map.Entry<String, Object> supplier : supplierIds.entrySet()) {
				if (supplier.getValue() == null) {
					continue;
				}
				HashMap<String, Object> entry = new HashMap<>(4);
				entry.put("section", sectionId);
				entry.put("supplierid_", supplier.getValue());
				entry.put("commercial_", NumberUtil.toBigDecimal(totalRow.get(COMMERCIAL_PREFIX + supplier.getKey())));
				entryDataList.add(entry);
			}
		}
		// Entries for all sections are saved in one call, and only when at least one expert detail
		// exists; totals alone are never saved.
		if (!scoreDetailDataList.isEmpty()) {
			bidEvaluationService.saveSupplierScoreDetail(scoreDetailDataList, entryDataList);
		}
	}

	/**
	 * 为评标单生成价格澄清单（暂存），带入评标的项目、组织与各标段的供应商
	 *
	 * @param bidEvaluationId 评标单 id
	 * @return 价格澄清单 id
	 */
	public Long createPriceClarify(Long bidEvaluationId) {
		DynamicObject bidEvaluation = bidEvaluationService.getBidEvaluation(bidEvaluationId);
		// The app prefix is the entity name up to the first underscore, for example
		// rebm_bidevaluation gives rebm, so the clarification lives in the same app.
		String appId = bidEvaluation.getDataEntityType().getName().split("_")[0];
		DynamicObject priceClarify = BusinessDataServiceHelper.newDynamicObject(appId + "_priceclarify");
		priceClarify.set("bidevaluation", bidEvaluation);
		priceClarify.set("bidproject", bidEvaluation.getDynamicObject("bidproject"));
		priceClarify.set("org", bidEvaluation.getDynamicObject("org"));
		// The new bill starts in saved (draft) status.
		priceClarify.set("billstatus", BillStatusEnum.SAVE.getVal());
		DynamicObjectCollection sections = priceClarify.getDynamicObjectCollection("bidsection");
		for (DynamicObject evalSection : bidEvaluation.getDynamicObjectCollection("bidsection")) {
			// Sections are matched by name only, and each supplier row copies only the supplier
			// reference.
			DynamicObject section = sections.addNew();
			section.set("sectionname", evalSection.getString("sectionname"));
			DynamicObjectCollection suppliers = section.getDynamicObjectCollection("supplierentry");
			for (DynamicObject evalSupplier : evalSection.getDynamicObjectCollection("supplierentry")) {
				DynamicObject supplier = suppliers.addNew();
				supplier.set("supplier", evalSupplier.getDynamicObject("supplier"));
			}
		}
		SaveServiceHelper.save(new DynamicObject[] { priceClarify });
		// The primary key is read after save, which fills it in.
		return (Long) priceClarify.getPkValue();
	}
}
