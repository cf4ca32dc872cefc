/*
 * Marks, on a decision bill, the suppliers found in a data bill's supplier entries by setting a
 * given boolean field to true, then saves the decision bill.
 */
package kd.scm.bid.formplugin.bill.util;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 通知决标结果工具类
 */
public class SendDecisionResultUtil {

	/**
	 * 更新决标商
	 */
	public static void updateDecisionSupEntryData(String appId, DynamicObject data, String fieldKey, DynamicObject decision) {
		DynamicObject bidproject = data.getDynamicObject("bidproject");
		long sectionId = data.getLong("decisionsectionid");
		DynamicObjectCollection supplierentry = data.getDynamicObjectCollection("supplierentry");

		// Returns without saving when the project, section id or supplier entries are missing or
		// empty.
		if (bidproject == null || sectionId == 0 || supplierentry.size() == 0) {
			return;
		}

		// Collects supplier keys, skipping rows with no supplier; matching below uses
		// List.contains, so keys compare by equals.
		List<Object> supplierIds = supplierentry.stream()
				.filter(e -> e.getDynamicObject("supplier") != null)
				.map(e -> e.getDynamicObject("supplier").getPkValue())
				.collect(Collectors.toList());

		if (supplierIds.size() == 0) {
			return;
		}

		DynamicObjectCollection bidsection = decision.getDynamicObjectCollection("bidsection");
		bidsection.forEach(e -> {
			long bidsectionId = (long) e.getPkValue();
			// Only the section whose key equals decisionsectionid is changed; with id 5, sections
			// 3 and 7 stay as they are.
			if (sectionId != bidsectionId) {
				return;
			}
			DynamicObjectCollection supEntry = e.getDynamicObjectCollection("supplierentry");
			supEntry.forEach(r -> {
				Object supplierId = r.getDynamicObject("supplier").getPkValue();
				if (supplierIds.contains(supplierId)) {
					r.set(fieldKey, Boolean.TRUE);
				}
			});
		});
		// 保存决标单
		SaveServiceHelper.save(new DynamicObject[]{decision});
	}

}
