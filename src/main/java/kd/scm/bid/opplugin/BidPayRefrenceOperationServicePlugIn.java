/*
 * Rebuilds the bill's refrenceentity rows inside the operation transaction, adding one row for
 * each supplier row in every section. For example, sections with 3 and 2 suppliers give 5 rows,
 * each pointing back to this bill with its cost type.
 */
package kd.scm.bid.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * @description 缴费确认、退费登记保存、提交、审核时写关联缴费记录（refrenceentity）：每个供应商分录一行，
 *              缴费计划为分录的缴费记录，关联类型为单据的记录类型（01缴费确认，02退费），记录为单据本身
 */
public class BidPayRefrenceOperationServicePlugIn extends AbstractOperationServicePlugIn {

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		for (DynamicObject bill : e.getDataEntities()) {
			DynamicObjectCollection refrences = bill.getDynamicObjectCollection("refrenceentity");
			// The entry is cleared first, so running save, submit and then audit does not pile up
			// duplicate rows.
			refrences.clear();
			for (DynamicObject section : bill.getDynamicObjectCollection("bidsection")) {
				for (DynamicObject row : section.getDynamicObjectCollection("supplierentry")) {
					DynamicObject refrence = refrences.addNew();
					refrence.set("playlistid", row.get("paylistid"));
					refrence.set("combofield", bill.get("costtype"));
					refrence.set("recordid", bill.getPkValue());
				}
			}
		}
	}
}
