/*
 * Tests for base-price bills (bid_bottom_make), plus the shared run helper that the other bill
 * test classes use to read their jobs. Each test runs a job through Launcher. The checks cover the
 * written bill's section entries and total, the list refusals that leave Store empty, and what the
 * form hides or locks when a bill is under audit.
 */
package kd.scm.bid.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.scm.bid.formplugin.JobRun;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.Launcher;
import standin.Log;
import standin.Store;

/** J18: base price, from the base-price list into the bill, on its run files. */
class BidBottomMakeJobTest {

	/**
	 * Shared with the other bill test classes; returns the parsed job so it can be edited before
	 * the run.
	 */
	static JSONObject run(String name) throws Exception {
		return JobRun.read(name);
	}

	@Test
	void declaredAndAuditedPricesOfTwoSectionsMakeTheSubmittedTotal() throws Exception {
		Launcher.run(run("J18-base-price.json"));
		DynamicObject bill = Store.written().get("bid_bottom_make").get(0);
		// Status "B" is what the test name calls submitted.
		assertEquals("B", bill.getString("billstatus"));
		DynamicObjectCollection sections = bill.getDynamicObjectCollection("bidsection");
		DynamicObject first = sections.get(0).getDynamicObjectCollection("projectentry").get(1);
		// compareTo ignores scale where equals does not, so 80000 matches 80000.00.
		assertEquals(0, new BigDecimal("80000").compareTo(first.getBigDecimal("finalauditamount")));
		DynamicObject audited = sections.get(1).getDynamicObjectCollection("projectentry").get(0);
		assertEquals(0, new BigDecimal("250000").compareTo(audited.getBigDecimal("declareamount")));
		// For the audited entry the final amount, 240000, replaces the declared 250000.
		assertEquals(0, new BigDecimal("240000").compareTo(audited.getBigDecimal("finalauditamount")));
		// The bill total of 470000 is summed over both sections' entries.
		assertEquals(0, new BigDecimal("470000").compareTo(bill.getBigDecimal("bidbottomamount")));
	}

	@Test
	void onlyOneNotStartedOrSavedBillCanBeEdited() throws Exception {
		Launcher.run(run("J18-base-price-mistake.json"));
		assertTrue(Log.lines().contains("tip: 不允许对多条记录进行标底编制。"), Log.lines().toString());
		assertTrue(Log.lines().contains("tip: 仅允许对未开始或暂存的数据进行标底编制。"), Log.lines().toString());
		// Both refusals happen before anything is saved.
		assertTrue(Store.written().isEmpty());
	}

	@Test
	void billUnderAuditLocksItsPricesAndCollapsesSingleSection() throws Exception {
		JSONObject run = run("J18-base-price-mistake.json");
		// Sets the second bill in the data to status I, then opens bill 1812 in EDIT with no
		// actions, so only the form's opening logic runs.
		run.getJSONObject("data").getJSONArray("bid_bottom_make").getJSONObject(1).put("billstatus", "I");
		run.put("open", JSON.parseObject("{\"form\": \"bid_bottom_make\", \"status\": \"EDIT\", \"pkId\": 1812}"));
		run.remove("actions");
		Launcher.run(run);
		// Under that status the submit button is hidden and declareamount on row 1 is disabled.
		assertTrue(Log.lines().contains("visible: bar_submit=false"), Log.lines().toString());
		assertTrue(Log.lines().contains("enable: declareamount[1]=false"), Log.lines().toString());
		assertTrue(Log.lines().contains("visible: purentrycontent=false"), Log.lines().toString());
		// With a single section, the purchase-content column is hidden and the split container
		// folds its left side.
		assertTrue(Log.lines().contains("control: purdetailsplitcontainer.changeFlexStatus(left, true)"), Log.lines().toString());
	}
}
