/*
 * Runs the J41 winning-history and award run files, read through BidDecisionJobTest.run, and
 * checks the Log lines and the forms that were opened. The lines helper collects every Log line
 * with a given prefix in log order, so a test can pick the nth list or form shown. The award test
 * walks from the returned FormView's children down to the award form and its purchase-detail form.
 */
package kd.scm.bid.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.FormView;
import standin.Launcher;
import standin.Log;

/** J41: the awards a supplier won, opened from a bill's won quantity. */
class WinningHistoryJobTest {

	/**
	 * Returns the matching lines in log order, or an empty list when none match, so get(n) on an
	 * unmatched prefix throws IndexOutOfBoundsException.
	 */
	private static List<String> lines(String prefix) {
		List<String> found = new ArrayList<String>();
		for (String line : Log.lines()) {
			if (line.startsWith(prefix)) {
				found.add(line);
			}
		}
		return found;
	}

	@Test
	void listsTheAuditedOrSignedAwardsOfTheSupplierOnly() throws Exception {
		Launcher.run(BidDecisionJobTest.run("J41-winning-history.json"));
		assertTrue(lines("showForm: bos_list").get(0).contains("supperid=302"));
		// Index 1 is the second bid_decisionwinning list line, the one after the supplier filter:
		// it has to hold awards 700 and 710, not 720, and no other supplier's name.
		String filtered = lines("list: bid_decisionwinning").get(1);
		assertTrue(filtered.contains("700 ZB-2026-07 C bidproject.name=厂区改造 bidsection.sectionname=一标段 土建"), filtered);
		assertTrue(filtered.contains("710 ZB-2026-09 S"), filtered);
		assertFalse(filtered.contains("720"), filtered);
		assertFalse(filtered.contains("甲建材公司"), filtered);
		// The final tax rate is shown with two decimals, as 9.00.
		assertTrue(filtered.contains("bidsection.supplierentry.finaltaxrate=9.00"), filtered);
	}

	@Test
	void noWinsAndNoProjectRightAreRefused() throws Exception {
		Launcher.run(BidDecisionJobTest.run("J41-winning-history.json"));
		// The no-wins tip has to come earlier in the log than the list opened for supplier 302 in
		// org 100.
		assertTrue(Log.lines().indexOf("tip: 暂无中标信息") < Log.lines().indexOf("showForm: bos_list (ADDNEW) params {supperid=302, orgid=100}"));
		assertTrue(Log.lines().contains("showForm: bid_decisionwinning (VIEW) pk 700"));
		assertTrue(Log.lines().contains("error: 当前用户没有招标立项的业务经办权限，不允许查看。"));
	}

	@Test
	void awardOpenedFromTheListShowsTheDecisionAndItsPurchaseDetail() throws Exception {
		FormView decision = Launcher.run(BidDecisionJobTest.run("J41-winning-award.json"));
		// The decision's last child is the list, and the list's last bid_decisionwinning child is
		// the award opened from it.
		FormView award = ((FormView) decision.lastChild()).lastChild("bid_decisionwinning");
		assertEquals(710L, award.getModel().getDataEntity().getLong("id"));
		assertEquals("仓库扩建", award.getModel().getDataEntity().getDynamicObject("bidproject").getString("name"));
		assertTrue(Log.lines().contains("showForm: bid_decisionwinning (VIEW) pk 710"));
		DynamicObjectCollection lines = award.lastChild("bid_decision_purdetail").getModel().getEntryEntity("supfinaldetail");
		assertEquals(2, lines.size());
		assertEquals("钢结构货架", lines.get(0).getString("lpurentrycontent"));
		assertEquals(302L, lines.get(1).getDynamicObject("lpursupplier").getLong("id"));
		// The two lines' tax-inclusive amounts must add up to 420000; compareTo ignores scale, so
		// a sum of 420000.00 matches too.
		assertEquals(0, new BigDecimal("420000").compareTo(lines.get(0).getBigDecimal("linclutaxamount").add(lines.get(1).getBigDecimal("linclutaxamount"))));
	}
}
