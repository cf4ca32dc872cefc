/*
 * Creates project transfer bills through Launcher on JSON run files, from the bill form, its list
 * and the project list. It checks the saved bill in Store.written or the bill shown in a child
 * FormView. Log lines record the new member picker, the add-row form's parameters and the refusal
 * tips. Variants remove actions from the parsed JSON before launching.
 */
package kd.scm.bid.formplugin.bill.tranfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.scm.bid.formplugin.JobRun;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.FormView;
import standin.Launcher;
import standin.ListView;
import standin.Log;
import standin.Store;

/** J09: the transfer of projects from one member to another, through the launcher on its run files. */
class BidTransferJobTest {

	/**
	 * Returns the parsed run file for a test to launch or edit.
	 */
	static JSONObject run(String name) throws Exception {
		return JobRun.read(name);
	}

	@Test
	void twoProjectsOfTheMemberAreHandedOverAndAudited() throws Exception {
		Launcher.run(run("J09-project-transfer.json"));
		List<DynamicObject> saved = Store.written().get("bid_bidtransfer");
		assertEquals(1, saved.size());
		DynamicObject transfer = saved.get(0);
		assertEquals("C", transfer.getString("billstatus"));
		assertEquals(1001L, transfer.getDynamicObject("oldmenber").getLong("id"));
		assertEquals(1002L, transfer.getDynamicObject("newmenber").getLong("id"));
		// The transferee is user 1001, the same as the old member.
		assertEquals(1001L, transfer.getDynamicObject("transferee").getLong("id"));
		DynamicObjectCollection rows = transfer.getDynamicObjectCollection("transferentry");
		assertEquals(2, rows.size());
		assertEquals(501L, rows.get(0).getDynamicObject("entry_bidproject").getLong("id"));
		// respbusiness joins a project's duty codes with commas: "01,02" for 501 and "01" for 502.
		assertEquals("01,02", rows.get(0).getString("respbusiness"));
		assertEquals("物流园一期", rows.get(0).getString("entry_purproject"));
		assertEquals(502L, rows.get(1).getDynamicObject("entry_bidproject").getLong("id"));
		assertEquals("01", rows.get(1).getString("respbusiness"));
		List<String> lines = Log.lines();
		// The new member picker lists only user 1002.
		assertTrue(lines.contains("f7: newmenber lists bos_user [1002 U1002 招标专员]"), lines.toString());
		// The add-row form receives the chosen project ids and the old member's id as parameters.
		assertTrue(lines.contains("showForm: bid_bidtransfer_addrow (ADDNEW) params {bidProjects=[501, 502], oldMemberId=1001}"),
				lines.toString());
	}

	@Test
	void confirmWithoutSelectedRowsAddsNothing() throws Exception {
		JSONObject run = run("J09-project-transfer.json");
		// Removes every gridSelect action, so confirming the add-row form has no rows to add.
		run.getJSONArray("actions").removeIf(a -> ((JSONObject) a).containsKey("gridSelect"));
		FormView view = Launcher.run(run);
		assertTrue(Log.lines().contains("tip: 请先选择数据操作。"), Log.lines().toString());
		// The refused confirm leaves transferentry empty.
		assertTrue(view.getModel().getEntryEntity("transferentry").isEmpty());
	}

	@Test
	void listShowsOnlyTheUsersOwnTransfers() throws Exception {
		ListView list = (ListView) Launcher.run(run("J09-project-transfer-list.json"));
		assertEquals(1, list.getList().getRows().size());
		// The only row is the user's own transfer 801, which is opened read-only.
		assertEquals(801L, list.getList().getRows().get(0).getLong("id"));
		assertTrue(Log.lines().contains("showForm: bid_bidtransfer (VIEW) pk 801"), Log.lines().toString());
	}

	@Test
	void transferFromTheProjectListIsPrefilledOrRefusedWhileAdjusting() throws Exception {
		FormView list = Launcher.run(run("J09-project-transfer-from-list.json"));
		// The transfer bill opened from the project list is that list's last child.
		FormView transfer = (FormView) list.lastChild();
		DynamicObject bill = transfer.getModel().getDataEntity();
		// The bill is marked as started from a selected project and takes bid mode 21,
		// organization 100 and project 502.
		assertTrue(bill.getBoolean("isselectproject"));
		assertEquals(21L, bill.getDynamicObjectCollection("mulbidmode").get(0).getDynamicObject("fbasedataid").getLong("id"));
		assertEquals(100L, bill.getDynamicObjectCollection("mulpurorg").get(0).getDynamicObject("fbasedataid").getLong("id"));
		assertEquals(502L, bill.getDynamicObjectCollection("transferentry").get(0).getDynamicObject("entry_bidproject").getLong("id"));
		// The same run also logs the refusal for a project that has an unhandled adjustment bill.
		assertTrue(Log.lines().contains("tip: 该招标存在未处理的立项调整单，请处理后再转办。"), Log.lines().toString());
	}

	@Test
	void filterChangedOnATransferFromAProjectKeepsThePurchaseProjectsOfItsLines() throws Exception {
		FormView list = Launcher.run(run("J09-project-transfer-filter.json"));
		DynamicObject bill = ((FormView) list.lastChild()).getModel().getDataEntity();
		DynamicObjectCollection purProjects = bill.getDynamicObjectCollection("mulpurproject");
		// After the filter changes, the line's two purchase projects, 931 and 932, are both kept.
		assertEquals(2, purProjects.size());
		assertEquals(931L, purProjects.get(0).getDynamicObject("fbasedataid").getLong("id"));
		assertEquals(932L, purProjects.get(1).getDynamicObject("fbasedataid").getLong("id"));
		DynamicObjectCollection rows = bill.getDynamicObjectCollection("transferentry");
		assertEquals(1, rows.size());
		assertEquals(551L, rows.get(0).getDynamicObject("entry_bidproject").getLong("id"));
		// A line's purchase project names are joined with a comma.
		assertEquals("港区堆场,港区道路", rows.get(0).getString("entry_purproject"));
		assertEquals(1001L, bill.getDynamicObject("transferee").getLong("id"));
	}
}
