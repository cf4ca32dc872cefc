/*
 * Launches the project cancellation bill and its list through Launcher on JSON run files. It then
 * checks the saved bills in Store and the messages recorded by Log. Tests that vary a scenario
 * edit the parsed JSON before launching, so each edit stays inside that test.
 */
package kd.scm.bid.formplugin.bill.cancel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.scm.bid.formplugin.JobRun;
import kd.bos.dataentity.entity.DynamicObject;
import standin.Launcher;
import standin.ListView;
import standin.Log;
import standin.Store;

/** J08: the cancellation of a bid project, edit form and list, through the launcher on their run files. */
class BidProjectCancelJobTest {

	/**
	 * Returns the parsed run file unchanged, so a test can edit its actions or data before passing
	 * it to Launcher.run.
	 */
	static JSONObject run(String name) throws Exception {
		return JobRun.read(name);
	}

	@Test
	void cancellationWithReasonIsSubmittedAndAudited() throws Exception {
		Launcher.run(run("J08-project-cancel.json"));
		List<DynamicObject> saved = Store.written().get("bid_projectcancel");
		assertEquals(1, saved.size());
		DynamicObject cancel = saved.get(0);
		// "C" follows the audit here; the same file with the audit permission removed leaves "B".
		assertEquals("C", cancel.getString("billstatus"));
		assertEquals(501L, cancel.getDynamicObject("bidproject").getLong("id"));
		assertEquals(100L, cancel.getDynamicObject("org").getLong("id"));
		assertEquals("有效投标人不足三家，依法重新招标", cancel.getString("cause"));
		assertEquals("PROJECTCANCEL-0001", cancel.getString("number"));
		assertEquals(1001L, cancel.getDynamicObject("auditor").getLong("id"));
		// The refusal of an empty cancellation reason must also be logged, so the run exercises
		// that check as well as the save with a cause.
		assertTrue(Log.lines().contains("tip: 作废原因不能为空，请填写！"), Log.lines().toString());
	}

	@Test
	void listShowsTheProjectsCancellationsAndAuditsTheSelectedOne() throws Exception {
		ListView list = (ListView) Launcher.run(run("J08-project-cancel-list.json"));
		assertEquals(1, list.getList().getRows().size());
		// Row 701 is audited while 702 keeps "A", so the audit acted on the selected row only.
		assertEquals("C", Store.load("bid_projectcancel", 701L).getString("billstatus"));
		assertEquals("A", Store.load("bid_projectcancel", 702L).getString("billstatus"));
		assertTrue(Log.lines().contains("tip: 请选择一条数据。"), Log.lines().toString());
	}

	@Test
	void auditWithoutThePermissionItemIsRefused() throws Exception {
		JSONObject run = run("J08-project-cancel.json");
		// Drops only the permission item numbered QXX0006 and keeps the others, so the refusal is
		// tied to that one item.
		run.getJSONObject("data").getJSONArray("perm_permitem").removeIf(p -> "QXX0006".equals(((JSONObject) p).get("number")));
		Launcher.run(run);
		assertEquals("B", Store.written().get("bid_projectcancel").get(0).getString("billstatus"));
		assertTrue(Log.lines().contains("confirm: 该用户没有审核的权限，请联系管理员！ [OK]"), Log.lines().toString());
	}

	@Test
	void submitAndAuditStoresTheCancellationAudited() throws Exception {
		Launcher.run(run("J08-project-cancel-submitandaudit.json"));
		DynamicObject cancel = Store.written().get("bid_projectcancel").get(0);
		assertEquals("C", cancel.getString("billstatus"));
		assertEquals(502L, cancel.getDynamicObject("bidproject").getLong("id"));
		assertEquals(200L, cancel.getDynamicObject("org").getLong("id"));
		assertTrue(Log.lines().contains("operation: submitandauti succeeded"), Log.lines().toString());
		// The log must show both the successful submitandauti operation and the tip refusing it
		// for a bill no longer in the temporary-saved state.
		assertTrue(Log.lines().contains("tip: 非暂存状态，不能进行提交并审核！"), Log.lines().toString());
	}
}
