/*
 * Runs the J27 invalidation files through Launcher and checks the bid_supplierinvalid bill saved
 * in Store, the tips and controls in Log, and SupplierInvalUtil's check for unaudited
 * invalidations on the project. One test clears actions 5 and 6 so the bill is saved but not
 * audited. The other tests cover a refused invalidation of every bidder, and the list and form of
 * a voided opening.
 */
package kd.scm.bid.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.scm.bid.formplugin.JobRun;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.bid.formplugin.bill.util.SupplierInvalUtil;
import standin.Launcher;
import standin.Log;
import standin.Store;

/** J27: a bidder of a section invalidated after the opening. */
class SupplierInvalidationJobTest {

	@Test
	void oneOfTwoBiddersIsInvalidatedAndAudited() throws Exception {
		Launcher.run(JobRun.read("J27-supplier-invalidation.json"));
		DynamicObject bill = Store.written().get("bid_supplierinvalid").get(0);
		assertEquals("C", bill.getString("billstatus"));
		assertEquals(2700000000011L, bill.getLong("bidopenid"));
		DynamicObjectCollection sections = bill.getDynamicObjectCollection("bidsection");
		assertEquals(2, sections.size());
		// Only the invalidated bidder is kept in the first section, with its reason and its tax
		// rate of 9; the second section keeps no rows.
		DynamicObjectCollection invalid = sections.get(0).getDynamicObjectCollection("supplierentry");
		assertEquals(1, invalid.size());
		assertEquals(2712L, invalid.get(0).getDynamicObject("supplier").getLong("id"));
		assertTrue(invalid.get(0).getBoolean("supplier_isinvalid"));
		assertEquals("投标保证金未按时缴纳", invalid.get(0).getString("supplier_invalidreason"));
		assertEquals(0, new java.math.BigDecimal("9").compareTo(invalid.get(0).getBigDecimal("supplier_taxrate")));
		assertTrue(sections.get(1).getDynamicObjectCollection("supplierentry").isEmpty());
		// once audited, the steps after the opening are no longer held up by it
		assertFalse(SupplierInvalUtil.checkExsitUnAuditSuppleirInvalBill(bill.getDynamicObject("bidproject"), "bid"));
	}

	@Test
	void unauditedInvalidationHoldsUpTheNextSteps() throws Exception {
		JSONObject run = JobRun.read("J27-supplier-invalidation.json");
		// Clearing actions 5 and 6 leaves the bill in status A, and the check then reports an
		// unaudited invalidation for the project.
		run.getJSONArray("actions").subList(5, 7).clear();
		Launcher.run(run);
		DynamicObject bill = Store.written().get("bid_supplierinvalid").get(0);
		assertEquals("A", bill.getString("billstatus"));
		assertTrue(SupplierInvalUtil.checkExsitUnAuditSuppleirInvalBill(bill.getDynamicObject("bidproject"), "bid"));
	}

	@Test
	void invalidatingEveryBidderOfASectionIsRefused() throws Exception {
		Launcher.run(JobRun.read("J27-supplier-invalidation-all.json"));
		// The tip names the section, and nothing is saved.
		assertTrue(Log.lines().contains("tip: 标段一 土建: 不允许淘汰全部供应商。"), Log.lines().toString());
		assertTrue(Store.written().isEmpty());
	}

	@Test
	void listOfAVoidedOpeningShowsItsProjectReadOnly() throws Exception {
		Launcher.run(JobRun.read("J27-supplier-invalidation-list.json"));
		// The list of a voided opening still shows both bills of its project, draft and audited,
		// but hides the submit button.
		assertTrue(Log.lines().contains("list: bid_supplierinvalid [2731 WX-2731 C, 2732 WX-2732 A] where [bidproject = 2700000000001]"),
				Log.lines().toString());
		assertTrue(Log.lines().contains("visible: tblsubmit=false"));
	}

	@Test
	void anInvalidationOfAVoidedOpeningIsLocked() throws Exception {
		Launcher.run(JobRun.read("J27-supplier-invalidation-voided.json"));
		// Each line must appear in Log: the save, submit and audit buttons are hidden, and adding
		// or deleting suppliers is disabled.
		for (String line : new String[] {"visible: bar_save=false", "visible: bar_submit=false", "visible: bar_audit=false",
				"enable: addsupplier=false", "enable: deletesupplier=false"}) {
			JobRun.assertShown(line);
		}
	}
}
