/*
 * Drives the bid-publishing job through Launcher on JSON run files and checks the bills it leaves
 * in Store and the exact lines it prints to Log. Each test loads a run with
 * BidBottomMakeJobTest.run and may change its data, actions or opened form before calling
 * Launcher.run. It then asserts on saved bid_bidpublish records, form parameters, list queries,
 * tips and field visibility. The tests cover a successful submit with a re-published copy, refused
 * re-publishing, an operation-log entry for a failed re-publish, a missing tender file and a
 * hidden deposit column.
 */
package kd.scm.bid.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.Launcher;
import standin.Log;
import standin.Store;

/** J19: bid publishing from the publish list: submit, re-publish history, re-publish copy with the deposit setting. */
class BidPublishJobTest {

	@Test
	void submitAndRepublishCopyWithDepositsLockedByTheProject() throws Exception {
		// This run both submits the existing bill and re-publishes it as a copy, so two
		// bid_bidpublish records are written, with the submitted one first.
		Launcher.run(BidBottomMakeJobTest.run("J19-bid-publishing.json"));
		List<DynamicObject> saved = Store.written().get("bid_bidpublish");
		assertEquals(2, saved.size());
		assertEquals("B", saved.get(0).getString("billstatus"));
		DynamicObject copy = saved.get(1);
		// The copy must get a primary key of its own instead of the source bill's 1912, while
		// still pointing to project 1902.
		assertFalse(Long.valueOf(1912L).equals(copy.getPkValue()));
		assertEquals("A", copy.getString("billstatus"));
		assertEquals(1902L, copy.getDynamicObject("bidproject").getLong("id"));
		DynamicObjectCollection sections = copy.getDynamicObjectCollection("bidsection");
		assertEquals(2, sections.size());
		// Every supplier row in both sections must carry the deposit flag, because the copy takes
		// its deposit setting from the project.
		for (DynamicObject section : sections) {
			assertEquals(2, section.getDynamicObjectCollection("supplierentry").size());
			for (DynamicObject supplier : section.getDynamicObjectCollection("supplierentry")) {
				assertEquals("YES", supplier.getString("isdeposit"));
			}
		}
		// The check uses compareTo rather than equals, because BigDecimal.equals also compares
		// scale and would treat 20000.00 as different from 20000.
		assertEquals(0, new BigDecimal("20000").compareTo(
				sections.get(1).getDynamicObjectCollection("supplierentry").get(0).getBigDecimal("suppliersecdeposit")));
		// The exact showForm line fixes the copy parameters passed to the new form and the source
		// publish id 1912.
		assertTrue(Log.lines().contains("showForm: bid_bidpublish (ADDNEW) params {iscopy=true, isCopyRelateEntity=true, sourcePublishId=1912, isRePublish=true} pk 1912"), Log.lines().toString());
		// The history query leaves out source bills in status D and new bills, and it must return
		// only bill 1913.
		assertTrue(Log.lines().contains("list: bid_bidpublish_history [1913 FB-1913 X] where [bidproject.id = 1902, billstatus = 'X', sourcebillstatus != 'D', isnewbill != true]"), Log.lines().toString());
	}

	@Test
	void republishIsRefusedWhileClarificationIsPendingOrDecisionHasStarted() throws Exception {
		// The mistake file holds both a pending clarification and a decision that has already
		// started, so both refusals are logged and nothing is written.
		Launcher.run(BidBottomMakeJobTest.run("J19-bid-publishing-mistake.json"));
		assertTrue(Log.lines().contains("error: 存在处理中的澄清单，请处理完成后再进行操作。"), Log.lines().toString());
		assertTrue(Log.lines().contains("tip: ZB-1902：该招标立项已进入定标环节，不允许再次发标。"), Log.lines().toString());
		assertTrue(Store.written().isEmpty());
	}

	@Test
	void failedRepublishIsWrittenToTheOperationLog() throws Exception {
		// This test starts from the mistake file and edits it so that the only remaining blocker
		// is an unaudited tender-document edit.
		JSONObject run = BidBottomMakeJobTest.run("J19-bid-publishing-mistake.json");
		JSONObject data = run.getJSONObject("data");
		// Setting the decision's billstatus to D removes the block caused by a decision that has
		// started.
		data.getJSONArray("bid_decision").getJSONObject(0).put("billstatus", "D");
		data.put("bid_biddocument_edit", JSON.parseArray("[{\"id\": 1946, \"bidproject\": {\"_entity\": \"bid_project\", \"id\": 1902}, \"billstatus\": \"A\"}]"));
		// Removing index 0 twice drops the first two actions, because each removal shifts the
		// remaining actions down by one.
		run.getJSONArray("actions").remove(0);
		run.getJSONArray("actions").remove(0);
		Launcher.run(run);
		assertTrue(Log.lines().contains("tip: ZB-1902：存在未审批的标书编制，请审批后再再次发标。"), Log.lines().toString());
		// If no oplog line exists, orElse("") makes the contains checks below fail with that text
		// rather than throw an exception.
		String log = Log.lines().stream().filter(l -> l.startsWith("oplog: ")).findFirst().orElse("");
		assertTrue(log.contains("user=1001") && log.contains("entity=bid_bidpublish") && log.contains("重新发标失败"), log);
	}

	@Test
	void submitWithoutTenderFileIsRefused() throws Exception {
		JSONObject run = BidBottomMakeJobTest.run("J19-bid-publishing.json");
		// With the attachments removed the submit is refused, so only one bid_bidpublish record is
		// written instead of two.
		run.getJSONObject("data").remove("bos_attachment");
		Launcher.run(run);
		assertTrue(Log.lines().contains("tip: 请输入仓储物流中心施工的“招标文件附件”。"), Log.lines().toString());
		assertEquals(1, Store.written().get("bid_bidpublish").size());
	}

	@Test
	void depositColumnIsHiddenWhenTheProjectDoesNotCollectIt() throws Exception {
		JSONObject run = BidBottomMakeJobTest.run("J19-bid-publishing.json");
		// The actions are replaced by opening bill 1911 in edit mode, so only the form's load-time
		// visibility rule runs.
		run.put("open", JSON.parseObject("{\"form\": \"bid_bidpublish\", \"status\": \"EDIT\", \"pkId\": 1911}"));
		run.remove("actions");
		Launcher.run(run);
		assertTrue(Log.lines().contains("visible: suppliersecdeposit=false"), Log.lines().toString());
	}
}
