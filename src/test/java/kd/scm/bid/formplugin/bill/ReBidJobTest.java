/*
 * Runs the J26 re-bid files through Launcher and checks the re-bid bill saved in Store or the tips
 * and messages in Log. A re-bid can start from a confirmed opening or from an evaluation; the
 * tests check which source and source id the bill records, and what it copies. Several tests
 * change the run data first, for example the status of a related bill, and clear actions 2 to 4 so
 * the run ends at the check that refuses or allows the re-bid.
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

/** J26: a new bid round (re-bid) from a confirmed opening or from an evaluation. */
class ReBidJobTest {

	@Test
	void reBidFromOpeningCopiesSectionsSuppliersAndPrices() throws Exception {
		Launcher.run(JobRun.read("J26-rebid-from-opening.json"));
		DynamicObject rebid = Store.written().get("bid_rebackbid").get(0);
		assertEquals(2621L, rebid.getLong("sourceid"));
		assertEquals("OPEN", rebid.getString("source"));
		assertEquals("第一轮", rebid.getString("rounds"));
		assertEquals("MULTI", rebid.getString("type"));
		// The end time is formatted to text so the check compares date and time without depending
		// on how Date prints itself.
		assertEquals("2027-01-25 17:00:00", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(rebid.getDate("endtime")));
		DynamicObjectCollection sections = rebid.getDynamicObjectCollection("bidsection");
		assertEquals(2, sections.size());
		DynamicObjectCollection first = sections.get(0).getDynamicObjectCollection("supplierentry");
		assertEquals(2, first.size());
		// Row 1 of the first section is supplier 2612, with the price and tax rate copied from its
		// tender in the opening.
		assertEquals(2612L, first.get(1).getDynamicObject("supplier").getLong("id"));
		assertEquals(0, new BigDecimal("1315000").compareTo(first.get(1).getBigDecimal("supplier_tenderprice")));
		assertEquals(0, new BigDecimal("9").compareTo(first.get(1).getBigDecimal("supplier_taxrate")));
		// the supplier marked untendered in the opening is not asked again
		assertEquals(1, sections.get(1).getDynamicObjectCollection("supplierentry").size());
	}

	@Test
	void reBidFromEvaluationNamesItsSource() throws Exception {
		Launcher.run(JobRun.read("J26-rebid-from-evaluation.json"));
		DynamicObject rebid = Store.written().get("bid_rebackbid").get(0);
		assertEquals("EVAL", rebid.getString("source"));
		assertEquals(2621L, rebid.getLong("sourceid"));
		// The evaluation info string is compared as stored, with no further parsing.
		assertEquals("2631@@@C###", rebid.getString("evaltioninfo"));
	}

	@Test
	void evaluationEditFormOpensReBidAndItsHistory() throws Exception {
		Launcher.run(JobRun.read("J26-rebid-from-evaluation-edit.json"));
		JobRun.assertShown("tip: 该开标单不存在历史重新回标单。");
		// The edit form opens the re-bid with the opening id and the source EVAL as parameters,
		// and the bill saved from it carries that opening as its source id.
		JobRun.assertShown("showForm: bid_rebackbid (EDIT) params {bidOpenId=5001, source=EVAL}");
		DynamicObject rebid = Store.written().get("bid_rebackbid").get(0);
		assertEquals("EVAL", rebid.getString("source"));
		assertEquals(5001L, rebid.getLong("sourceid"));
		// The history list filters by the source id, and the expected row is built from the
		// primary key of the bill just saved.
		JobRun.assertShown("list: bid_rebackbid [" + rebid.getPkValue() + " REBACKBID-0001 A] where [sourceid = 5001]");
	}

	@Test
	void unconfirmedOpeningIsRefused() throws Exception {
		Launcher.run(JobRun.read("J26-rebid-unconfirmed.json"));
		assertTrue(Log.lines().contains("tip: 仅支持对已确认开标的开标单进行重新回标操作。"), Log.lines().toString());
		// An empty Store.written shows the refused run saved nothing.
		assertTrue(Store.written().isEmpty());
	}

	@Test
	void evaluationInProgressBlocksAndIsNamed() throws Exception {
		JSONObject run = JobRun.read("J26-rebid-from-evaluation.json");
		// Setting the evaluation to status B and clearing actions 2 to 4 stops the run at the
		// check for unfinished bills, whose message names the evaluation on a second line.
		run.getJSONObject("data").getJSONArray("bid_bidevaluation").getJSONObject(0).put("billstatus", "B");
		run.getJSONArray("actions").subList(2, 5).clear();
		Launcher.run(run);
		assertTrue(Log.lines().stream().anyMatch(l -> l.startsWith("message: 存在未办理完成的业务单据，请处理完成后再进行重新回标\n评标")),
				Log.lines().toString());
		assertTrue(Store.written().isEmpty());
	}

	@Test
	void originalTenderDocumentInDraftDoesNotBlock() throws Exception {
		JSONObject run = JobRun.read("J26-rebid-from-evaluation.json");
		// A tender document of the same project still in status A is added, and the
		// unfinished-bill message must not appear, so such a draft does not block a re-bid.
		run.getJSONObject("data").put("bid_biddocument_edit", JSON.parseArray(
				"[{\"id\": 2651, \"billstatus\": \"A\", \"bidproject\": {\"_entity\": \"bid_project\", \"id\": 2601}}]"));
		run.getJSONArray("actions").subList(2, 5).clear();
		Launcher.run(run);
		assertTrue(Log.lines().stream().noneMatch(l -> l.startsWith("message: 存在未办理完成的业务单据")), Log.lines().toString());
	}

	@Test
	void unauditedReBidBlocksAnother() throws Exception {
		JSONObject run = JobRun.read("J26-rebid-from-opening.json");
		// An earlier re-bid of the same opening 2621 in status B makes the new re-bid stop with a
		// tip.
		run.getJSONObject("data").put("bid_rebackbid", JSON.parseArray(
				"[{\"id\": 2641, \"billstatus\": \"B\", \"sourceid\": 2621, \"bidproject\": {\"_entity\": \"bidproject_f7\", \"id\": 2601}}]"));
		run.getJSONArray("actions").subList(2, 5).clear();
		Launcher.run(run);
		assertTrue(Log.lines().contains("tip: 在未审核的重新回标数据，请处理后再重新回标。"), Log.lines().toString());
	}

	@Test
	void historyListsOnlyTheOpeningsReBids() throws Exception {
		Launcher.run(JobRun.read("J26-rebid-history.json"));
		// The history list keeps only re-bids whose source id is opening 2621.
		assertTrue(Log.lines().contains("list: bid_rebackbid [2641 REBACKBID-2641 C] where [sourceid = 2621]"), Log.lines().toString());
	}
}
