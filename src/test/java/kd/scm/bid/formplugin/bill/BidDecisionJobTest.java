/*
 * Tests for the bid decision: final prices entered in the purchase-detail dialog, tax rates
 * through save, submit and audit, submit-and-audit from the list, the block from an unaudited
 * supplier invalidation, the control-amount warning, one decision per project, and the
 * reply-detail and attachment dialogs. run is shared with AwardAnnouncementJobTest. logged checks
 * whether any line starts with a prefix. One test calls BidDecisionServiceImpl.createByLastStep
 * directly, twice, and queries Store between the calls.
 */
package kd.scm.bid.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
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
import kd.scm.bid.business.bill.serviceImpl.BidDecisionServiceImpl;
import standin.Launcher;
import standin.Log;
import standin.Store;

/** J37: the bid decision, its purchase-detail dialog and its submit and audit from the list. */
class BidDecisionJobTest {

	/**
	 * Returns the parsed job so a test can edit its actions before Launcher.run.
	 */
	static JSONObject run(String name) throws Exception {
		return JobRun.read(name);
	}

	/**
	 * Matches on a prefix, so only the start of a confirm line has to be spelled out.
	 */
	private static boolean logged(String prefix) {
		for (String line : Log.lines()) {
			if (line.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	@Test
	void finalPricesFromTheDialogRankAndTotalTheWinners() throws Exception {
		Launcher.run(run("J37-decision-award.json"));
		DynamicObject decision = Store.written().get("bid_decision").get(0);
		DynamicObject first = decision.getDynamicObjectCollection("bidsection").get(0);
		DynamicObject winner = first.getDynamicObjectCollection("supplierentry").get(0);
		assertEquals(302L, winner.getDynamicObject("supplier").getLong("id"));
		// Winner 302, at 91000, ranks 1 and is recommended, while the second supplier is not.
		assertEquals(0, new BigDecimal("91000").compareTo(winner.getBigDecimal("finalprice")));
		assertEquals(1, winner.getInt("range"));
		// Rates are kept as fractions: 9% is 0.09 and 13% is 0.13.
		assertEquals(0, new BigDecimal("0.09").compareTo(winner.getBigDecimal("finaltaxrate")));
		assertEquals(0, new BigDecimal("0.13").compareTo(decision.getDynamicObjectCollection("bidsection").get(1)
				.getDynamicObjectCollection("supfinaldetail").get(0).getBigDecimal("ltaxrate")));
		assertTrue(winner.getBoolean("isrecommended"));
		assertFalse(first.getDynamicObjectCollection("supplierentry").get(1).getBoolean("isrecommended"));
		// The winner's lines in supfinaldetail are all flagged as recommended and add up to its
		// final price of 91000.
		BigDecimal lines = BigDecimal.ZERO;
		for (DynamicObject line : first.getDynamicObjectCollection("supfinaldetail")) {
			if (line.getDynamicObject("lpursupplier").getLong("id") == 302L) {
				lines = lines.add(line.getBigDecimal("linclutaxamount"));
				assertTrue(line.getBoolean("recommendedflag"));
			}
		}
		assertEquals(0, new BigDecimal("91000").compareTo(lines));
		// The decision amount of 167000 totals the winners; with 91000 from the first section, the
		// rest make up 76000.
		assertEquals(0, new BigDecimal("167000").compareTo(decision.getBigDecimal("amount")));
		assertFalse(logged("confirm: 1、“一标段 土建场地平整”:定标金额大于采购控制金额;"), Log.lines().toString());
	}

	@Test
	void ratesStayFractionsThroughSaveSubmitAndAudit() throws Exception {
		// save (confirmed); submit (confirmed); audit
		JobRun.assertRatesAfterEachStep(run("J37-decision-rates.json"), "bid_decision", 700L, new int[] {8, 10, 11},
				"supplierentry", "finaltaxrate", "supplierentry", "tendertaxrate", "supfinaldetail", "ltaxrate",
				"supbackdetail", "taxrate");
		// After the three steps the bill ends audited.
		assertEquals("C", Store.load("bid_decision", 700L).getString("billstatus"));
	}

	@Test
	void submitAndAuditFromTheList() throws Exception {
		Launcher.run(run("J37-decision-list.json"));
		assertEquals("C", Store.written().get("bid_decision").get(0).getString("billstatus"));
		// The submit confirm is shown with OKCancel and the submit callback key, and the bill
		// still ends at C.
		assertTrue(Log.lines().contains("confirm: 存在未上传标书或“报价”为0的分录，请确认是否提交？ [OKCancel, submit]"));
	}

	@Test
	void unauditedSupplierInvalidationBlocksSave() throws Exception {
		Launcher.run(run("J37-decision-invalid-mistake.json"));
		assertTrue(Log.lines().contains("tip: 存在未处理的供应商淘汰单，请处理完成后再进行此操作"));
		assertTrue(Store.written().isEmpty());
	}

	@Test
	void dialogWarnsOfALineAboveTheControlAmount() throws Exception {
		JSONObject run = run("J37-decision-award.json");
		JSONArray actions = run.getJSONArray("actions");
		actions.getJSONObject(9).put("value", 65000);
		List<Object> head = actions.subList(0, 12);
		// subList is a view of the array that is being replaced, so it is copied into a new
		// JSONArray.
		run.put("actions", new JSONArray(head));
		Launcher.run(run);
		assertTrue(logged("confirm: 最终报价明细中第1行的含税价大于采购控制金额;是否保存？"), Log.lines().toString());
		// No save message is logged after the warning.
		assertFalse(logged("message: 定标明细保存成功！"));
	}

	@Test
	void aProjectKeepsOneDecision() throws Exception {
		// The run is refused, but it leaves the job's data, including project 500 and decision
		// 700, for the service calls below.
		Launcher.run(run("J37-decision-invalid-mistake.json"));
		DynamicObject project = Store.load("bid_project", 500L);
		BidDecisionServiceImpl service = new BidDecisionServiceImpl();
		QFilter ofProject = new QFilter("bidproject.id", "=", 500L);
		// Project 500 already has decision 700; createByLastStep leaves exactly one decision, with
		// a new id and two sections.
		service.createByLastStep(project, null);
		List<DynamicObject> decisions = Store.query("bid_decision", ofProject);
		assertEquals(1, decisions.size());
		DynamicObject renewed = decisions.get(0);
		assertNotEquals(700L, renewed.getLong("id"));
		assertEquals(2, renewed.getDynamicObjectCollection("bidsection").size());

		// After the renewed decision is saved at status A, a second call keeps it as it is, with
		// the same id and status A.
		renewed.set("billstatus", "A");
		Store.save(renewed);
		service.createByLastStep(project, null);
		decisions = Store.query("bid_decision", ofProject);
		assertEquals(1, decisions.size());
		assertEquals(renewed.getLong("id"), decisions.get(0).getLong("id"));
		assertEquals("A", decisions.get(0).getString("billstatus"));
	}

	@Test
	void replyDetailShowsTheSuppliersLinesOfItsSection() throws Exception {
		standin.FormView view = Launcher.run(run("J37-decision-reply-detail.json"));
		DynamicObjectCollection lines = view.getModel().getEntryEntity("supbackdetail");
		assertEquals(2, lines.size());
		assertEquals("土建施工", lines.get(0).getString("purentrycontent"));
		assertEquals(0, new BigDecimal("36000").compareTo(lines.get(1).getBigDecimal("inclutaxamount")));
		// Reply detail keeps the rate as a percent, 9, unlike the fractions stored in the
		// decision.
		assertEquals(0, new BigDecimal("9").compareTo(lines.get(1).getBigDecimal("taxrate")));
	}

	@Test
	void attachmentDialogCountsReachTheSupplierRows() throws Exception {
		standin.FormView view = Launcher.run(run("J37-decision-attachment.json"));
		// The dialog returns rowIndex 1 and size 2 for techfile, which becomes supplier row 1's
		// techfile count.
		JobRun.assertShown("returnData: {rowIndex=1, size=2, type=techfile}");
		DynamicObjectCollection suppliers = view.getModel().getDataEntity(true).getDynamicObjectCollection("bidsection").get(0)
				.getDynamicObjectCollection("supplierentry");
		assertEquals(2, suppliers.get(1).getInt("techfile"));
		// Row 0's commfile count of 1 is left unchanged.
		assertEquals(1, suppliers.get(0).getInt("commfile"));
	}
}
