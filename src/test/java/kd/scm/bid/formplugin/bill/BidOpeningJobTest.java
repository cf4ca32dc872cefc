/*
 * Runs the bid opening run files and checks the bid_bidopen rows that are written: quoted totals
 * per supplier and section, deposit states, rates still stored as fractions, the expert rows and
 * the logged messages. Other tests change one field or the action list of a run file to reach a
 * refusal or to open the technical round for editing. One test checks rates after each step
 * through JobRun.assertRatesAfterEachStep. The expert adjustment is run from a separate listener
 * run file. row and price find a supplier row by the id of its supplier.
 */
package kd.scm.bid.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.scm.bid.formplugin.JobRun;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.Launcher;
import standin.Log;
import standin.Store;

/** J24: the bid opening, from quotes and experts to the confirmed opening and the expert adjustment. */
class BidOpeningJobTest {

	/**
	 * Throws an AssertionError naming the missing supplier id instead of returning null, so price
	 * never reads from an absent row.
	 */
	private static DynamicObject row(DynamicObjectCollection suppliers, long supplierId) {
		for (DynamicObject row : suppliers) {
			if (row.getDynamicObject("supplier").getLong("id") == supplierId) {
				return row;
			}
		}
		throw new AssertionError("no supplier " + supplierId);
	}

	private static BigDecimal price(DynamicObjectCollection suppliers, long supplierId) {
		return row(suppliers, supplierId).getBigDecimal("supplier_tenderprice");
	}

	@Test
	void openingIsConfirmedWithQuotedTotalsAndExperts() throws Exception {
		Launcher.run(JobRun.read("J24-bid-opening.json"));
		DynamicObject open = Store.written().get("bid_bidopen").get(0);
		assertEquals("O", open.getString("billstatus"));
		DynamicObjectCollection sections = open.getDynamicObjectCollection("bidsection");
		// 4 x 52000 + 2 x 38500 and 4 x 49800 + 2 x 40200; 6 x 37600 and 6 x 39100
		assertEquals(0, new BigDecimal("285000").compareTo(price(sections.get(0).getDynamicObjectCollection("supplierentry"), 2412L)));
		assertEquals(0, new BigDecimal("279600").compareTo(price(sections.get(0).getDynamicObjectCollection("supplierentry"), 2411L)));
		assertEquals(0, new BigDecimal("225600").compareTo(price(sections.get(1).getDynamicObjectCollection("supplierentry"), 2412L)));
		assertEquals(0, new BigDecimal("234600").compareTo(price(sections.get(1).getDynamicObjectCollection("supplierentry"), 2413L)));
		// deposits from the pay lists: paid with its sum, or unpaid
		DynamicObject paid = row(sections.get(1).getDynamicObjectCollection("supplierentry"), 2412L);
		assertEquals("PAID", paid.getString("supplier_deposittype"));
		assertEquals(0, new BigDecimal("15000").compareTo(paid.getBigDecimal("supplier_deposit")));
		// A supplier with no payment on the pay lists is marked UNPAY, while 2412 in the same
		// section is PAID with 15000.
		assertEquals("UNPAY", row(sections.get(1).getDynamicObjectCollection("supplierentry"), 2413L).getString("supplier_deposittype"));
		// the seeded rates (0.09, 0.13) are stored as they were, though the form shows them x100
		assertEquals(0, new BigDecimal("0.09").compareTo(row(sections.get(0).getDynamicObjectCollection("supplierentry"), 2411L).getBigDecimal("supplier_taxrate")));
		assertEquals(0, new BigDecimal("0.13").compareTo(sections.get(1).getDynamicObjectCollection("supplierdetail").get(0).getBigDecimal("taxrate")));
		DynamicObjectCollection experts = open.getDynamicObjectCollection("bidopen_proficient");
		assertEquals(2, experts.size());
		assertEquals(2491L, experts.get(0).getDynamicObject("proficient").getLong("id"));
		// The second expert row is the one added during the run, marked by its selection method
		// add.
		assertEquals("add", experts.get(1).getString("selectionmethod"));
		List<String> lines = Log.lines();
		// The recipients must appear in the order 2462, 2461, 2463, because the whole line is
		// matched.
		assertTrue(lines.contains("message: [confirmopen] 办公楼机电安装招标已完成开标。 -> [2462, 2461, 2463] (bid_bidopen 2441, confirmopen, email)"),
				lines.toString());
		// the expert adjustment regenerates the evaluation and tells the new expert
		DynamicObject evaluation = Store.written().get("bid_bidevaluation").get(0);
		// The regenerated evaluation points back to opening 2441 through bidopenid and is left in
		// status D.
		assertEquals(2441L, evaluation.getLong("bidopenid"));
		assertEquals("D", evaluation.getString("billstatus"));
		assertTrue(lines.contains("message: [comfiropenToExperter] 您好，您已成为办公楼机电安装招标的评标专家，请及时处理。 -> [2483] (bid_bidopen 2441, confirmopen, email)"),
				lines.toString());
	}

	@Test
	void businessRoundCannotBeEditedBeforeTechnicalIsOpened() throws Exception {
		Launcher.run(JobRun.read("J24-bid-opening-out-of-order.json"));
		assertTrue(Log.lines().contains("tip: 技术标未开标，不允许编辑。"), Log.lines().toString());
	}

	@Test
	void technicalRoundOpensForEditing() throws Exception {
		JSONObject run = JobRun.read("J24-bid-opening-out-of-order.json");
		// Selecting row 0 instead of the file's own choice picks the technical round, which opens
		// in EDIT status as bill 2442.
		run.getJSONArray("actions").getJSONObject(0).put("selectRows", new JSONArray(java.util.Arrays.<Object>asList(0)));
		Launcher.run(run);
		// Only the start and the end of the line are matched, so the parameters logged between
		// them may vary.
		assertTrue(Log.lines().stream().anyMatch(l -> l.startsWith("showForm: bid_bidopen (EDIT)") && l.endsWith("pk 2442")),
				Log.lines().toString());
	}

	@Test
	void confirmWaitsForThePublishedBid() throws Exception {
		JSONObject run = JobRun.read("J24-bid-opening.json");
		// With the published bid set back to status A and the last four actions removed, the run
		// stops at the refused confirm, and the opening stays in D.
		run.getJSONObject("data").getJSONArray("bid_bidpublish").getJSONObject(0).put("billstatus", "A");
		JSONArray actions = run.getJSONArray("actions");
		actions.subList(actions.size() - 4, actions.size()).clear();
		Launcher.run(run);
		assertTrue(Log.lines().contains("tip: 请先处理发标业务再确认开标。"), Log.lines().toString());
		assertEquals("D", Store.written().get("bid_bidopen").get(0).getString("billstatus"));
	}

	@Test
	void ratesStayFractionsThroughSaveSubmitAndAudit() throws Exception {
		JSONObject run = JobRun.read("J24-opening-rates.json");
		// save; submit (confirmed); audit
		JobRun.assertRatesAfterEachStep(run, "bid_bidopen", 2441L, new int[] {2, 4, 5},
				"supplierentry", "supplier_taxrate", "supplierdetail", "taxrate");
		// After the last step the stored opening is audited, status C, and its rates were checked
		// at each step along the way.
		assertEquals("C", Store.load("bid_bidopen", 2441L).getString("billstatus"));
	}

	@Test
	void savingTheExpertAdjustmentKeepsTheExtractionRecordOfTheOpening() throws Exception {
		JSONObject run = JobRun.read("platform-message-listener.json");
		// Seeds extraction record 7101 on opening 951 and checks that saving the adjustment keeps
		// it rather than clearing it.
		run.getJSONObject("data").getJSONArray("bid_bidopen").getJSONObject(0).put("extractrecoid", "7101");
		Launcher.run(run);
		assertEquals("7101", Store.load("bid_bidopen", 951L).getString("extractrecoid"));
	}

	@Test
	void savingTheExpertAdjustmentWithARowLackingAnExpertFinishesForAnOnlineEvaluation() throws Exception {
		JSONObject run = JobRun.read("platform-message-listener.json");
		JSONObject open = run.getJSONObject("data").getJSONArray("bid_bidopen").getJSONObject(0);
		open.put("isonlineeval", true);
		// The empty JSON object adds an expert row without an expert. With isonlineeval true, the
		// adjustment form must still close rather than stop on that row.
		open.getJSONArray("bidopen_proficient").add(new JSONObject());
		Launcher.run(run);
		assertTrue(Log.lines().contains("close: bid_bidopen_proadjust"), Log.lines().toString());
	}
}
