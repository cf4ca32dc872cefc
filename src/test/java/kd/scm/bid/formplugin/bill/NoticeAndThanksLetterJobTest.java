/*
 * Runs the J39 decision files through Launcher and checks the winner's notice, the loser's thanks
 * letter, and the flags these leave on the decision and the tenders. Each test starts from
 * BidDecisionJobTest.run; one test first strips the notice template and cuts the action list.
 * supplierRow finds a supplier's row in a decision section by supplier id.
 */
package kd.scm.bid.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Launcher;
import standin.Log;
import standin.Store;

/** J39: the winner's notice and the loser's thanks letter of a section, from templates, audited and sent. */
class NoticeAndThanksLetterJobTest {

	/**
	 * Scans the section's rows in order and returns the first whose supplier id matches, or null
	 * when none does, so a caller that reads a flag from a missing row fails with a
	 * NullPointerException.
	 */
	private static DynamicObject supplierRow(DynamicObject section, long supplierId) {
		for (DynamicObject row : section.getDynamicObjectCollection("supplierentry")) {
			if (row.getDynamicObject("supplier").getLong("id") == supplierId) {
				return row;
			}
		}
		return null;
	}

	@Test
	void eachSupplierOfTheSectionGetsItsLetterAndItsTenderIsDecided() throws Exception {
		Launcher.run(BidDecisionJobTest.run("J39-notice-and-letter.json"));
		DynamicObject notice = Store.written().get("bid_winnotice").get(0);
		// After the run the notice is audited (status C) and marked issued, with one row for the
		// single winner.
		assertEquals("C", notice.getString("status"));
		assertEquals("ISSUED", notice.getString("issuestatus"));
		assertEquals(1, notice.getDynamicObjectCollection("supplierentry").size());
		DynamicObject winner = notice.getDynamicObjectCollection("supplierentry").get(0);
		assertEquals(302L, winner.getDynamicObject("supplier").getLong("id"));
		assertTrue(winner.getString("content").contains("致乙建材公司：贵公司在厂区改造一标段 土建中被确定为中标单位，中标金额95000.00元。"));
		DynamicObject letter = Store.written().get("bid_thanksletter").get(0);
		DynamicObject loser = letter.getDynamicObjectCollection("supplierentry").get(0);
		assertEquals(301L, loser.getDynamicObject("supplier").getLong("id"));
		assertTrue(loser.getString("content").contains("本标段中标单位为乙建材公司"));

		// The first section of the saved decision holds the flags: winner 302 has the notice flag
		// but not the thanks flag, loser 301 has the thanks flag, and the section records that
		// both kinds were sent.
		DynamicObject section = Store.written().get("bid_decision").get(0).getDynamicObjectCollection("bidsection").get(0);
		assertTrue(supplierRow(section, 302L).getBoolean("sendnoticeflag"));
		assertFalse(supplierRow(section, 302L).getBoolean("sendthanksletterflag"));
		assertTrue(supplierRow(section, 301L).getBoolean("sendthanksletterflag"));
		assertTrue(section.getBoolean("issendwinnotice"));
		assertTrue(section.getBoolean("issendthanksletter"));

		// The first tender written stays UNDECIDED and the second becomes DECIDED; the check
		// depends on the order in which the tenders were written.
		List<DynamicObject> tenders = Store.written().get("ten_mytender");
		assertEquals("UNDECIDED", tenders.get(0).getString("tenderstatus"));
		assertEquals("DECIDED", tenders.get(1).getString("tenderstatus"));
		// Each message type goes to one user: the notice to 1402 and the thanks letter to 1401.
		assertTrue(Log.lines().stream().anyMatch(l -> l.startsWith("message: [bid_win_notice] null -> [1402]")));
		assertTrue(Log.lines().stream().anyMatch(l -> l.startsWith("message: [bid_thanks] null -> [1401]")));
		// the section's notice is sent: issuing it again is refused
		assertTrue(Log.lines().contains("tip: 该招标项不存在未发布中标通知书的供应商，不允许发布。"));
	}

	@Test
	void noticesOfAnUnauditedDecisionAreRefused() throws Exception {
		Launcher.run(BidDecisionJobTest.run("J39-notice-unaudited-mistake.json"));
		assertTrue(Log.lines().contains("tip: 仅支持对已审核的数据发布中标通知书。"));
		// A refused notice must not open any form, so no showForm line may appear at all.
		assertFalse(Log.lines().stream().anyMatch(l -> l.startsWith("showForm:")));
	}

	@Test
	void aNoticeWithoutTemplateIsNotSent() throws Exception {
		JSONObject run = BidDecisionJobTest.run("J39-notice-and-letter.json");
		// Removing the first template and keeping only the first nine actions runs the notice step
		// without its template, so it stops with the tip.
		run.getJSONObject("data").getJSONArray("bid_templatemanage").remove(0);
		JSONArray actions = run.getJSONArray("actions");
		run.put("actions", new JSONArray(actions.subList(0, 9)));
		Launcher.run(run);
		assertTrue(Log.lines().contains("tip: 中标通知书模板不允许为空。"));
		// No ten_mytender row was written, and Store.written gives null for an entity name it
		// never saw.
		assertNull(Store.written().get("ten_mytender"));
	}
}
