/*
 * Checks business-negotiation rounds end to end through Launcher on J36 run files. An audited
 * round writes its suppliers' prices, detail lines and tax rates into decision 700 and generates
 * the next round, which starts from the previous prices. Tax rates are checked at each step to
 * stay fractions such as 0.09, not percentages. Other tests check that a new round is refused
 * while one is still open, that a moved quotation deadline reaches the round, its invitation
 * letters and the suppliers' quote sheets, that a deadline in the past is refused, and how
 * invitation letters are submitted and audited from the list.
 */
package kd.scm.bid.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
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

/** J36: business negotiation rounds, their quotation deadline and their write-back into the decision. */
class BusinessNegotiationJobTest {

	/**
	 * Reads a named run file through JobRun.read, and other test classes in this package reuse it.
	 */
	static JSONObject run(String name) throws Exception {
		return JobRun.read(name);
	}

	@Test
	void auditedRoundGivesDecisionItsSuppliersAndPricesAndNextRoundStartsFromThem() throws Exception {
		Launcher.run(run("J36-bustalk-audit.json"));
		// Decision 700 is read back after the audit to see what the round wrote into it.
		DynamicObject decision = Store.load("bid_decision", 700L);
		DynamicObjectCollection sections = decision.getDynamicObjectCollection("bidsection");
		DynamicObjectCollection second = sections.get(1).getDynamicObjectCollection("supplierentry");
		// Each supplier's finalprice in the second section is the price that supplier quoted in
		// the audited round.
		assertEquals(0, new BigDecimal("480000").compareTo(second.get(0).getBigDecimal("finalprice")));
		assertEquals(0, new BigDecimal("470000").compareTo(second.get(1).getBigDecimal("finalprice")));
		assertEquals(2, sections.get(0).getDynamicObjectCollection("supfinaldetail").size());
		assertEquals("吊顶", sections.get(1).getDynamicObjectCollection("supfinaldetail").get(0).getString("lpurentrycontent"));
		// the rates stay fractions: the round's, the decision's and the next round's
		JobRun.assertOnSectionRows(Store.load("bid_bustalk", 800L), "supplierentry", "taxrate", "0.09");
		JobRun.assertOnSectionRows(decision, "supplierentry", "finaltaxrate", "0.09");
		JobRun.assertOnSectionRows(decision, "supfinaldetail", "ltaxrate", "0.09");

		assertTrue(Log.lines().contains("success: 成功生成下一轮谈判。"), Log.lines().toString());
		// The generated round is found by judge_num 2, and get() throws if no such round was
		// written.
		DynamicObject next = Store.query("bid_bustalk").stream().filter(b -> b.getInt("judge_num") == 2).findFirst().get();
		assertEquals("A", next.getString("billstatus"));
		DynamicObjectCollection nextSuppliers = next.getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierentry");
		assertEquals(0, new BigDecimal("950000").compareTo(nextSuppliers.get(0).getBigDecimal("up_price")));
		assertEquals(0, new BigDecimal("900000").compareTo(nextSuppliers.get(0).getBigDecimal("new_price")));
		// decline_back is the change from up_price to new_price relative to up_price: (950000 −
		// 900000) / 950000 = 5.26%, shown with a down arrow because the price fell.
		assertEquals("5.26% ↓", nextSuppliers.get(0).getString("decline_back"));
		assertEquals("2.08% ↑", nextSuppliers.get(1).getString("decline_back"));
	}

	@Test
	void ratesStayFractionsThroughSaveSubmitAndAuditAndReachTheDecision() throws Exception {
		JSONObject run = run("J36-bustalk-rates.json");
		// save; submit; audit
		JobRun.assertRatesAfterEachStep(run, "bid_bustalk", 800L, new int[] {2, 3, 4},
				"supplierentry", "taxrate", "supplierdetail", "staxrate");
		// The audit in the run must have carried the 0.13 fraction into the decision's supplier
		// rows and final detail rows.
		DynamicObject decision = Store.load("bid_decision", 700L);
		JobRun.assertOnSectionRows(decision, "supplierentry", "finaltaxrate", "0.13");
		JobRun.assertOnSectionRows(decision, "supfinaldetail", "ltaxrate", "0.13");
	}

	@Test
	void nextRoundIsRefusedWhileARoundIsStillOpen() throws Exception {
		JSONObject run = run("J36-bustalk-audit.json");
		// Replacing the actions with a single judge operation asks for a next round while round
		// 800 is still open, so only one bid_bustalk stays in Store.
		run.put("actions", JSON.parseArray("[{\"operation\": \"judge\"}]"));
		Launcher.run(run);
		assertTrue(Log.lines().contains("tip: 该招标项存在进行中的商务谈判单，请完成后再生成下一轮谈判单。"), Log.lines().toString());
		assertEquals(1, Store.query("bid_bustalk").size());
	}

	@Test
	void movedDeadlineReachesTheRoundItsLettersAndTheSuppliersQuoteSheets() throws Exception {
		Launcher.run(run("J36-bustalk-deadline.json"));
		// The format helper drops seconds, so the deadlines are compared to the minute.
		assertEquals("2099-01-15 17:00", format(Store.load("bid_bustalk", 810L).getDate("offerstoptime")));
		DynamicObject invite = Store.load("bid_negotiate_invite", 900L);
		assertEquals("2099-01-15 17:00", format(invite.getDate("offerstoptime")));
		// The letter text for the second supplier of the second section carries the new deadline,
		// with seconds included.
		assertEquals("请于2099-01-15 17:00:00前完成第2轮报价。", invite.getDynamicObjectCollection("bidsection").get(1)
				.getDynamicObjectCollection("supplierentry").get(1).getString("content"));
		// ten_onlie_bustalk 911 is a third record, besides the round and the letter, that must get
		// the same deadline.
		assertEquals("2099-01-15 17:00", format(Store.load("ten_onlie_bustalk", 911L).getDate("offerstoptime")));
	}

	@Test
	void deadlineInThePastIsRefusedAndNothingIsSaved() throws Exception {
		JSONObject run = run("J36-bustalk-deadline.json");
		// Action index 1 is the one that sets the new deadline, and giving it a time in the past
		// triggers the field tip.
		run.getJSONArray("actions").getJSONObject(1).put("value", "2020-01-15 17:00:00");
		Launcher.run(run);
		assertTrue(Log.lines().contains("fieldtip: Info newstoptime: 现报价截止时间不能晚于服务器时间!"), Log.lines().toString());
		// No invitation letter is written at all, and round 810 keeps its earlier deadline.
		assertNull(Store.written().get("bid_negotiate_invite"));
		assertEquals("2099-01-10 17:00", format(Store.load("bid_bustalk", 810L).getDate("offerstoptime")));
	}

	@Test
	void invitationLetterIsSubmittedAndAuditedFromTheListUnlessItsDeadlineHasPassed() throws Exception {
		Launcher.run(run("J36-negotiate-invite.json"));
		DynamicObject audited = Store.load("bid_negotiate_invite", 901L);
		// Letter 901 becomes status C with publishstatus "0", while letter 902, whose deadline has
		// passed, gets the tip and stays at status A.
		assertEquals("C", audited.getString("status"));
		assertEquals("0", audited.getString("publishstatus"));
		assertTrue(Log.lines().contains("tip: 报价截止时间不能晚于服务器时间"), Log.lines().toString());
		assertEquals("A", Store.load("bid_negotiate_invite", 902L).getString("status"));
	}

	/**
	 * A new SimpleDateFormat is built on each call because the class is not thread-safe, and it
	 * uses the default time zone.
	 */
	private static String format(java.util.Date date) {
		return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
	}
}
