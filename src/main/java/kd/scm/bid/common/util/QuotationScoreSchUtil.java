/*
 * Scores each valid bid price against a base price for every section of a bid opening, using a
 * scoring scheme. For each section, one pass collects the valid supplier entries together with
 * their lowest price and their sum. The base price is then chosen by the scheme type. A second
 * pass turns each price's percentage deviation into a score ratio. The results are keyed per
 * section name.
 */
package kd.scm.bid.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 报价评分方案（{app}_quotationscoresch）：按开标报价自动算分。
 * 方案字段：basepricetype 基准价取值（1 最低有效报价、2 有效报价平均值、3 标底价），
 * highdeduct 报价每高于基准价 1% 扣减的得分比例（%），lowdeduct 报价每低于基准价 1% 扣减的得分比例（%）。
 * 有效报价：已投标、未判无效、报价大于 0。
 */
public class QuotationScoreSchUtil {

	private static final String BASE_LOWEST = "1";
	private static final String BASE_AVERAGE = "2";
	private static final String BASE_BOTTOM = "3";

	/**
	 * Used both to turn a deviation into a percentage and to turn deduct percentages back into
	 * fractions.
	 */
	private static final BigDecimal HUNDRED = new BigDecimal(100);

	/**
	 * 各标段各供应商的得分比例。键为 "0_" + 标段名称（0 为开标报价这一轮），
	 * 值为供应商列表：suppliernumber 供应商编码，baseScoreRations 得分比例（满分为 1，可能为负，由调用方取 0）
	 *
	 * @param appId 应用
	 * @param bidOpenId 开标单 id
	 * @param quotationScoreSchId 报价评分方案 id
	 */
	@SuppressWarnings("rawtypes")
	public static Map<String, List> getSupplierCalScoreItem(String appId, long bidOpenId, Object quotationScoreSchId) {
		Map<String, List> result = new HashMap<>(16);
		DynamicObject scheme = BusinessDataServiceHelper.loadSingle(quotationScoreSchId, appId + "_quotationscoresch");
		DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle(bidOpenId, appId + "_bidopen");
		// A missing scheme or bid opening gives an empty map, not an error.
		if (scheme == null || bidOpen == null) {
			return result;
		}
		String basePriceType = scheme.getString("basepricetype");
		// Null deduct rates count as 0, which leaves every ratio at 1.
		BigDecimal highDeduct = toDecimal(scheme.getBigDecimal("highdeduct"));
		BigDecimal lowDeduct = toDecimal(scheme.getBigDecimal("lowdeduct"));

		for (DynamicObject section : bidOpen.getDynamicObjectCollection("bidsection")) {
			List<DynamicObject> validSuppliers = new ArrayList<>();
			BigDecimal lowest = null;
			BigDecimal sum = BigDecimal.ZERO;
			for (DynamicObject supplierEntry : section.getDynamicObjectCollection("supplierentry")) {
				BigDecimal price = toDecimal(supplierEntry.getBigDecimal("supplier_tenderprice"));
				// A null price becomes 0 and fails the positive check, so later passes can read
				// the price without a null check.
				if (!supplierEntry.getBoolean("supplier_istender") || supplierEntry.getBoolean("supplier_isinvalid")
						|| price.signum() <= 0 || supplierEntry.getDynamicObject("supplier") == null) {
					continue;
				}
				validSuppliers.add(supplierEntry);
				lowest = lowest == null || price.compareTo(lowest) < 0 ? price : lowest;
				sum = sum.add(price);
			}
			BigDecimal basePrice = null;
			// An unknown base type, or a null bottom price, leaves basePrice null and every valid
			// supplier gets ratio 1.
			if (BASE_LOWEST.equals(basePriceType)) {
				basePrice = lowest;
			} else if (BASE_AVERAGE.equals(basePriceType) && !validSuppliers.isEmpty()) {
				// The average is kept to 6 decimals, for example prices 100, 110 and 120 give a
				// base of 110.000000.
				basePrice = sum.divide(new BigDecimal(validSuppliers.size()), 6, RoundingMode.HALF_UP);
			} else if (BASE_BOTTOM.equals(basePriceType)) {
				basePrice = bidOpen.getBigDecimal("baseprice");
			}

			List<Map<String, Object>> supplierItems = new ArrayList<>(validSuppliers.size());
			for (DynamicObject supplierEntry : validSuppliers) {
				BigDecimal price = supplierEntry.getBigDecimal("supplier_tenderprice");
				BigDecimal ratio = BigDecimal.ONE;
				// A base of zero or less is skipped, since it would make the deviation divide
				// fail.
				if (basePrice != null && basePrice.signum() > 0) {
					// 偏离百分比
					BigDecimal deviation = price.subtract(basePrice).multiply(HUNDRED).divide(basePrice, 6,
							RoundingMode.HALF_UP);
					// A zero deviation takes lowDeduct, but the ratio stays 1 whatever that rate
					// is.
					BigDecimal deduct = deviation.signum() > 0 ? highDeduct : lowDeduct;
					// With base 100, price 110 and highdeduct 2, the deviation is 10 and the ratio
					// is 1 - 10*2/100 = 0.8; price 95 with lowdeduct 1 gives 0.95.
					ratio = BigDecimal.ONE.subtract(deviation.abs().multiply(deduct).divide(HUNDRED, 6,
							RoundingMode.HALF_UP));
				}
				Map<String, Object> item = new HashMap<>(4);
				item.put("suppliernumber", supplierEntry.getDynamicObject("supplier").getString("number"));
				item.put("baseScoreRations", ratio);
				supplierItems.add(item);
			}
			// Every section gets a key, even when it has no valid supplier (an empty list);
			// sections with the same name share a key, so the later one replaces the earlier.
			result.put("0_" + section.getString("sectionname"), supplierItems);
		}
		return result;
	}

	private static BigDecimal toDecimal(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}
}
