/*
 * Tests for payment-list operations (confirm, reject, cancel a confirmation, refund) that launch
 * run files built by BidBottomMakeJobTest.run. They check pay list statuses, the bid_pay bills
 * Store.written() reports in write order, Log lines and the records list. assertLinks checks that
 * each saved pay bill carries one back-link row per pay list record it covers. Several tests edit
 * the run's data or replace its actions before launching so they can target a single refusal.
 */
package kd.scm.bid.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.bid.formplugin.JobRun;
import standin.FormView;
import standin.Launcher;
import standin.ListView;
import standin.Log;
import standin.Store;

/** J22: fees and deposits from the payment list: confirm, reject, cancel a confirmation, refund; the record lists. */
class BidPayJobTest {

	@Test
	void confirmRejectCancelAndRefundTwoSuppliersPayments() throws Exception {
		// The launched view is the payment list. Its last child, a ListView, is read at the end
		// for the displayed row.
		FormView list = Launcher.run(BidBottomMakeJobTest.run("J22-fees-deposits.json"));
		DynamicObject rejected = Store.load("bid_pay_list", 2212L);
		// Rejected record 2212 ends in status "4", and the rejection reason lands in its first
		// payback row.
		assertEquals("4", rejected.getString("status"));
		assertEquals("实付金额不足，请补缴后再确认。", rejected.getDynamicObjectCollection("payback").get(0).getString("freason"));
		assertEquals("1", Store.load("bid_pay_list", 2213L).getString("status"));
		assertTrue(Log.lines().contains("message: [bidpaybondrepulse] null -> [2262] (bid_pay_list 2212, repulse, message)"), Log.lines().toString());
		// Store.written() groups written objects by entity in write order. In this list the
		// confirmation bill comes first and the refund bill second.
		List<DynamicObject> pays = Store.written().get("bid_pay");
		// the refund bill opens read-only: its save is refused, its submit and audit store it
		JobRun.assertShown("operation: save failed");
		assertEquals(2, pays.size());
		DynamicObject confirm = pays.get(0);
		assertEquals("01", confirm.getString("costtype"));
		assertEquals("C", confirm.getString("billstatus"));
		// The first supplier row of the first section stores the source pay list id (2211) and
		// certificate 1.
		DynamicObject confirmed = confirm.getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierentry").get(0);
		assertEquals(2211L, confirmed.getLong("paylistid"));
		assertEquals(1, confirmed.getInt("certificate"));
		assertLinks(confirm, "01", 2211L);
		assertEquals("C", pays.get(1).getString("billstatus"));
		assertLinks(pays.get(1), "02", 2214L);
		DynamicObject shown = ((ListView) list.lastChild()).getList().getRows().get(0);
		assertEquals("一标段 道路", shown.getString("bidsectionstr"));
		assertEquals("华东路桥工程有限公司", shown.getString("suppleristr"));
		JSONObject run = BidBottomMakeJobTest.run("J22-fees-deposits.json");
		// subList's end index is exclusive, so actions 17 to 20 are removed. The refund form stays
		// as the last child of the launched view, and its unsaved data entity can be read.
		run.getJSONArray("actions").subList(17, 21).clear();
		DynamicObject refund = ((FormView) Launcher.run(run).lastChild()).getModel().getDataEntity();
		assertEquals("02", refund.getString("costtype"));
		assertEquals("二标段 隧道", refund.getDynamicObjectCollection("bidsection").get(0).getString("sectionname"));
		assertEquals(2252L, refund.getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierentry").get(0)
				.getDynamicObject("supplier").getLong("id"));
	}

	@Test
	void unauditAfterTheBidOpeningStartedIsRefused() throws Exception {
		// This run unaudits bill 2281 while its project's bid opening has started. The refusal
		// keeps the bill at status C.
		Launcher.run(BidBottomMakeJobTest.run("J22-fees-deposits-mistake.json"));
		assertTrue(Log.lines().contains("tip: 开标单状态不是未开始/暂存，不允许进行反审核！"), Log.lines().toString());
		assertEquals("C", Store.load("bid_pay", 2281L).getString("billstatus"));
	}

	@Test
	void unauditOfTwoBillsChecksTheBidOpeningOfEach() throws Exception {
		JSONObject run = BidBottomMakeJobTest.run("J22-fees-deposits-mistake.json");
		JSONObject data = run.getJSONObject("data");
		// a second project whose bid opening has not started, listed first
		data.getJSONArray("bid_project").add(JSON.parseObject("{\"id\": 2202, \"billno\": \"ZB-2202\", \"name\": \"滨江大道绿化\", \"org\": {\"_entity\": \"bos_org\", \"id\": 100}}"));
		data.getJSONArray("bidproject_f7").add(JSON.parseObject("{\"id\": 2202, \"billno\": \"ZB-2202\", \"name\": \"滨江大道绿化\"}"));
		data.getJSONArray("bid_memberentity").add(JSON.parseObject("{\"id\": 22022, \"user\": {\"_entity\": \"bos_user\", \"id\": 1001},"
				+ " \"bidproject\": {\"_entity\": \"bid_project\", \"id\": 2202}, \"respbusiness\": \"15,16\"}"));
		data.getJSONArray("bid_bidopen").add(JSON.parseObject("{\"id\": 2232, \"bidproject\": {\"_entity\": \"bid_project\", \"id\": 2202}, \"billstatus\": \"D\"}"));
		// Inserting at index 0 makes bill 2280 the first list row. selectRows [0, 1] then picks
		// both bills, and 2281 must still be refused on its own opening.
		data.getJSONArray("bid_pay").add(0, JSON.parseObject("{\"id\": 2280, \"billno\": \"ZB-2202\", \"bidproject\": {\"_entity\": \"bidproject_f7\", \"id\": 2202},"
				+ " \"billstatus\": \"C\", \"costtype\": \"01\", \"entitytypeid\": \"bid_pay\"}"));
		run.put("actions", JSON.parseArray("[{\"selectRows\": [0, 1]}, {\"operation\": \"unaudit\"}]"));
		Launcher.run(run);
		assertTrue(Log.lines().contains("tip: 开标单状态不是未开始/暂存，不允许进行反审核！"), Log.lines().toString());
		assertEquals("C", Store.load("bid_pay", 2281L).getString("billstatus"));
	}

	@Test
	void confirmedPaymentIsNotConfirmedAgainAndRefundWaitsForTheAward() throws Exception {
		JSONObject run = BidBottomMakeJobTest.run("J22-fees-deposits.json");
		// A decision with status B is not audited, so the refund of 2214 is refused. Meanwhile
		// 2213 is not awaiting confirmation, so surepay is refused too.
		run.getJSONObject("data").getJSONArray("bid_decision").getJSONObject(0).put("billstatus", "B");
		run.put("actions", JSON.parseArray("[{\"selectIds\": [2213]}, {\"operation\": \"surepay\"},"
				+ " {\"selectIds\": [2214]}, {\"operation\": \"refund\"}]"));
		Launcher.run(run);
		assertTrue(Log.lines().contains("tip: 只有状态是已缴费待确认的才能点击缴费确认。"), Log.lines().toString());
		assertTrue(Log.lines().contains("tip: 只有已流标或者定标单已审核后才允许退费！"), Log.lines().toString());
	}

	@Test
	void rejectionWithoutUserShowsTheRecordsCreator() throws Exception {
		JSONObject run = BidBottomMakeJobTest.run("J22-fees-deposits.json");
		JSONObject rejected = run.getJSONObject("data").getJSONArray("bid_pay_list").getJSONObject(1);
		// The payback row has no backuser, so the form falls back to the record's creator, user
		// 1001. The expected name belongs to that user.
		rejected.put("creator", JSON.parseObject("{\"_entity\": \"bos_user\", \"id\": 1001}"));
		rejected.put("payback", JSON.parseArray("[{\"id\": 22121, \"freason\": \"金额不足\"}]"));
		run.put("open", JSON.parseObject("{\"form\": \"bid_pay_list\", \"status\": \"VIEW\", \"pkId\": 2212}"));
		// With actions removed the run only opens record 2212 in VIEW status.
		run.remove("actions");
		FormView view = Launcher.run(run);
		DynamicObject back = view.getModel().getDataEntity().getDynamicObjectCollection("payback").get(0);
		assertEquals("缴费专员", back.getDynamicObject("backuser").getString("name"));
	}

	@Test
	void paidAmountWithoutVoucherCannotBeSaved() throws Exception {
		JSONObject run = BidBottomMakeJobTest.run("J22-fees-deposits.json");
		// The save runs on the child form opened by surepay. With a non-zero paid amount and no
		// voucher it is refused, so no bid_pay bill is written at all.
		run.put("actions", JSON.parseArray("[{\"selectIds\": [2212]}, {\"operation\": \"surepay\"}, {\"child\": true, \"operation\": \"save\"}]"));
		Launcher.run(run);
		assertTrue(Log.lines().contains("tip: 标段【一标段 道路】的【江南隧道工程有限公司】供应商，实付金额不为0，付款凭证不允许为空。"), Log.lines().toString());
		// Store.written() has no bid_pay key here, so get returns null rather than an empty list.
		assertEquals(null, Store.written().get("bid_pay"));
	}

	@Test
	void paymentMessageOpensTheConfirmationTheSavedBillsLinkToItsLine() throws Exception {
		FormView message = Launcher.run(BidBottomMakeJobTest.run("J22-payment-message.json"));
		JobRun.assertShown("showForm: bid_pay (EDIT) pk 2291");
		assertTrue(message.isClosed());
		JSONObject unconfirmed = BidBottomMakeJobTest.run("J22-payment-message.json");
		// Message 2291 opens the existing bill 2291 and closes itself. Message 2293 instead opens
		// a new bill that receives the pay list id, type and project as parameters.
		unconfirmed.getJSONObject("open").put("pkId", 2293);
		Launcher.run(unconfirmed);
		JobRun.assertShown("showForm: bid_pay (EDIT) params {paylistid=[2211], type=1, bidproject=2201}");
	}

	@Test
	void confirmedAndRefundedLinesAreLinkedToTheirRecords() throws Exception {
		Launcher.run(BidBottomMakeJobTest.run("J22-payment-records.json"));
		DynamicObject confirm = Store.written().get("bid_pay").get(0);
		assertLinks(confirm, "01", 2311L, 2312L);
		// A second confirm on records that already have one is refused, and the existing
		// confirmation bill is shown instead.
		JobRun.assertShown("tip: 缴费记录已经存在确认缴费或打回记录，不能再进行此操作！");
		JobRun.assertShown("showForm: bid_pay (EDIT) pk " + confirm.getPkValue());
		DynamicObject refund = Store.written().get("bid_pay").get(1);
		assertEquals("C", refund.getString("billstatus"));
		assertLinks(refund, "02", 2313L, 2314L);
		JobRun.assertShown("tip: 已经存在退费记录不能执行操作！");
		// The refund records list starts with the saved refund bill: its id, billno ZB-2301 and
		// status C.
		assertTrue(JobRun.lineStarting("list: bid_refund_pay [").startsWith("list: bid_refund_pay [" + refund.getPkValue() + " ZB-2301 C]"));
	}

	/** The bill's record type, and one link to the bill for each of the pay list records, of its supplier rows. */
	private static void assertLinks(DynamicObject bill, String costtype, Long... payListIds) {
		assertEquals(costtype, bill.getString("costtype"));
		Set<Long> linked = new TreeSet<Long>();
		for (DynamicObject link : bill.getDynamicObjectCollection("refrenceentity")) {
			// Links are keyed by the field "playlistid" as the entity spells it. Every link must
			// also carry the bill's cost type and the bill's own id.
			linked.add(link.getLong("playlistid"));
			assertEquals(costtype, link.getString("combofield"));
			assertEquals(bill.getLong("id"), link.getLong("recordid"));
		}
		assertEquals(new TreeSet<Long>(Arrays.asList(payListIds)), linked);
		// The set comparison would hide a duplicated id, so the row count must also equal the
		// number of ids passed.
		assertEquals(payListIds.length, bill.getDynamicObjectCollection("refrenceentity").size());
	}
}
