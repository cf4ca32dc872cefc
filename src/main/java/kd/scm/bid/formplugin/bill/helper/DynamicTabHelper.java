/*
 * Splits the suppliers of one section of a decision bill into recommended and not recommended
 * suppliers. Both methods walk the "bidsection" entries, keep only the entry whose id text equals
 * sectionId, and read its "supplierentry" rows. Each supplier appears at most once, in the order
 * it is first seen, and is tracked by id in a set.
 */
package kd.scm.bid.formplugin.bill.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicTabHelper {

	public static List<DynamicObject> listUnRecommendedSuppliers(final Object sectionId,
			final DynamicObject bidDecision) {

		final List<DynamicObject> listSuppliers = new ArrayList<DynamicObject>();
		if (bidDecision != null) {
			final DynamicObjectCollection bidSectionColl = (DynamicObjectCollection) bidDecision.get("bidsection");
			final Set<Long> supplierSet = new HashSet<Long>();
			for (final DynamicObject bidSectionItem : bidSectionColl) {
				// 根据标段id过滤本标段中的供应商
				if (sectionId.toString().equals(bidSectionItem.get("id").toString())) {
					// 取得该标段的供应商
					final DynamicObjectCollection supplierEntryColl = (DynamicObjectCollection) bidSectionItem
							.get("supplierentry");
					for (int i = 0; i < supplierEntryColl.size(); i++) {
						final DynamicObject supplierentry = supplierEntryColl.get(i);
						final DynamicObject supplier =
								supplierentry.getDynamicObject("supplier");

						// The cast to boolean unboxes the value, so every supplier row must have
						// isrecommended set.
						final boolean isrecommended = (boolean) supplierentry.get("isrecommended");
						// 若本供应商没在集合中，取出来
						if (!supplierSet.contains(supplier.getLong("id")) && !isrecommended) {
							listSuppliers.add(supplier);
							supplierSet.add(supplier.getLong("id"));
						}
					}
				}
			}
		}
		// The list is empty when bidDecision is null or when no section matches sectionId.
		return listSuppliers;
	}

	/**
	 *
	 * @param sectionId
	 *            标段id
	 * @param bidDecision
	 *            评标报告单
	 */
	public static List<DynamicObject> listRecommendedSuppliers(final Object sectionId, final DynamicObject bidDecision) {

		final List<DynamicObject> listSuppliers = new ArrayList<DynamicObject>();
		if (bidDecision != null) {
			final DynamicObjectCollection bidSectionColl = (DynamicObjectCollection) bidDecision.get("bidsection");
			final Set<Long> supplierSet = new HashSet<Long>();
			for (final DynamicObject bidSectionItem : bidSectionColl) {
				// 根据标段id过滤本标段中的供应商
				if (sectionId.toString().equals(bidSectionItem.get("id").toString())) {
					// 取得该标段的供应商 本标段推荐供应商
					final DynamicObjectCollection supplierEntryColl = (DynamicObjectCollection) bidSectionItem
							.get("supplierentry");
					for (int i = 0; i < supplierEntryColl.size(); i++) {
						final DynamicObject supplierentry = supplierEntryColl.get(i);
						final DynamicObject supplier =
								supplierentry.getDynamicObject("supplier");

						final boolean isrecommended = (boolean) supplierentry.get("isrecommended");
						// 若本供应商没在集合中，取出来
						if (!supplierSet.contains(supplier.getLong("id")) && isrecommended) {
							listSuppliers.add(supplier);
							supplierSet.add(supplier.getLong("id"));
						}
					}
				}
			}
		}
		// The list is empty, not null, when bidDecision is null or when no section matches
		// sectionId.
		return listSuppliers;
	}
}
