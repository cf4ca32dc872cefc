/*
 * Runs the J33 online-evaluation files through Launcher and reads the results back from Store.
 * supplierRow looks up a supplier's row on expert evaluation 9801, and detail looks up one stored
 * score by section, evaluation item and supplier. The tests check the submitted scores and totals,
 * the rejection of a score above an item's full marks, and the list filtered to each evaluator's
 * own bill. Decimal checks use compareTo against zero, so a value such as 18.00 still equals 18.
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
import kd.bos.orm.query.QFilter;
import standin.FormView;
import standin.Launcher;
import standin.Log;
import standin.Store;

/** J33: online evaluation, through the launcher on its run files. */
class OnlineEvaluationJobTest {

	/**
	 * Loads evaluation 9801 and takes the section, then the supplier, by position in their entry
	 * collections, not by id.
	 */
	private static DynamicObject supplierRow(int section, int supplier) {
		return Store.load("bid_onlinebideval", 9801L).getDynamicObjectCollection("bidsectionenroll").get(section)
				.getDynamicObjectCollection("supplierentry").get(supplier);
	}

	/**
	 * All three filters apply together, and the first matching row is taken; with no match, get(0)
	 * throws instead of returning zero.
	 */
	private static BigDecimal detail(long section, long item, long supplier) {
		List<DynamicObject> rows = Store.query("bid_onlinescoredetail", new QFilter("section", "=", section),
				new QFilter("evalItem", "=", item), new QFilter("supplier.id", "=", supplier));
		return rows.get(0).getBigDecimal("score");
	}

	@Test
	void submittedScoresAreStoredPerSectionItemAndSupplierWithTotals() throws Exception {
		Launcher.run(JobRun.read("J33-online-eval.json"));
		// Submitting sets the bill status to B.
		assertEquals("B", Store.load("bid_onlinebideval", 9801L).getString("billstatus"));
		assertEquals(0, new BigDecimal("18").compareTo(detail(98010L, 9000000008602L, 1101L)));
		assertEquals(0, new BigDecimal("19").compareTo(detail(98011L, 9000000008602L, 1102L)));
		// the price item scored from the quotes: 1200000 is 4.35% above the lowest, 2% off per 1% -> 40 * 0.913043
		assertEquals(0, new BigDecimal("36.52").compareTo(detail(98010L, 9000000008603L, 1101L).setScale(2, BigDecimal.ROUND_HALF_UP)));
		assertEquals(0, new BigDecimal("40").compareTo(detail(98010L, 9000000008603L, 1102L)));
		DynamicObject first = supplierRow(0, 0);
		assertEquals(0, new BigDecimal("53").compareTo(first.getBigDecimal("technicalscore")));
		// The expected total 89.52 equals the technical score of 53 plus the rounded price score
		// of 36.52.
		assertEquals(0, new BigDecimal("89.52").compareTo(first.getBigDecimal("totalscore")));
		assertEquals("方案完整，措施可行", first.getString("techevaladvice"));
		assertEquals(0, new BigDecimal("95").compareTo(supplierRow(1, 1).getBigDecimal("totalscore")));
		assertEquals("方案完整", supplierRow(1, 1).getString("techevaladvice"));
		// the other expert's evaluation is untouched
		assertEquals("D", Store.load("bid_onlinebideval", 9802L).getString("billstatus"));
	}

	@Test
	void submitWithASectionUnscoredAsksFirstAndStaysUnsubmitted() throws Exception {
		BidEvaluationJobTest.assertAskedBeforeSubmit("J33-online-eval-unscored.json", "bid_onlinebideval", 9801L);
	}

	@Test
	void aScoreAboveTheItemsFullScoreIsNotTaken() throws Exception {
		JSONObject run = JobRun.read("J33-online-eval.json");
		JSONArray actions = run.getJSONArray("actions");
		// Action 2 is the typed score; setting it to 25 and dropping every later action leaves the
		// form open on the score grid right after that entry.
		JSONObject tooHigh = actions.getJSONObject(2);
		tooHigh.put("value", 25);
		while (actions.size() > 3) {
			actions.remove(3);
		}
		FormView view = Launcher.run(run);
		DynamicObjectCollection grid = view.lastChild("bid_onlinebidevalscore").getModel().getEntryEntity("onlinebidevalscore");
		// technical measures are worth 20: the 25 typed is taken back
		assertEquals(0, BigDecimal.ZERO.compareTo(grid.get(1).getBigDecimal("suppscore_s001new")));
		assertEquals("技术部分合计", grid.get(2).getString("type"));
		// The technical subtotal row stays at 35 because the rejected 25 was reset to zero on grid
		// row 1.
		assertEquals(0, new BigDecimal("35").compareTo(grid.get(2).getBigDecimal("suppscore_s001new")));
	}

	@Test
	void eachEvaluatorsListShowsOnlyHisOwnEvaluation() throws Exception {
		Launcher.run(JobRun.read("J33-online-eval-list.json"));
		assertTrue(Log.lines().toString().contains("list: bid_onlinebideval [9802 ZXPB-9802 D]"), Log.lines().toString());
		JSONObject run = JobRun.read("J33-online-eval-list.json");
		// The same list run under user 2001 shows bill 9801 instead of 9802, so each user sees
		// only his own evaluation.
		run.getJSONObject("user").put("id", 2001);
		Launcher.run(run);
		assertTrue(Log.lines().toString().contains("list: bid_onlinebideval [9801 ZXPB-9801 D]"), Log.lines().toString());
	}
}
