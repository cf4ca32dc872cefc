/*
 * Tests for importing audited system projects (bd_project) into the purchase-project tree. Each
 * test runs a JSON job through Launcher and checks Log lines and the bid_purproject rows that
 * Store wrote or loads. Imported rows keep their source project in bdproject and have
 * projectsource "sys". A sub-project is linked to the purchase-project row made from its parent,
 * even when the child is picked first. Adding a child under an imported node is refused, and the
 * import needs a permission item in the job data.
 */
package kd.scm.bid.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.scm.bid.formplugin.JobRun;
import kd.bos.dataentity.entity.DynamicObject;
import standin.Launcher;
import standin.Log;
import standin.Store;

/** J04: purchase projects: audited system projects imported into the purchase-project tree. */
class PurchaseProjectJobTest {

	/**
	 * Returns the parsed job so a test can change its actions or data before Launcher.run.
	 */
	static JSONObject run(String name) throws Exception {
		return JobRun.read(name);
	}

	@Test
	void twoSystemProjectsAreImportedTheSubProjectUnderItsParent() throws Exception {
		Launcher.run(run("J04-import-projects.json"));
		// The picker query excludes 503 and 504 through the id not in filter, so only 501 and its
		// sub-project 502 are offered.
		assertTrue(Log.lines().contains("list: bd_project [501 XM-01 滨江花园, 502 XM-01-01 滨江花园一期] where [id not in [503, 504]]"),
				Log.lines().toString());
		List<DynamicObject> imported = Store.written().get("bid_purproject");
		assertEquals(2, imported.size());
		// Relies on the written order: the parent comes first and the child second.
		DynamicObject parent = imported.get(0);
		DynamicObject child = imported.get(1);
		assertEquals("滨江花园", parent.getString("name"));
		assertEquals(501L, parent.getDynamicObject("bdproject").getLong("id"));
		assertEquals("sys", parent.getString("projectsource"));
		assertNull(parent.getDynamicObject("parent"));
		assertEquals("XM-01-01", child.getString("number"));
		// The child's parent is the new purchase-project row, not source project 501.
		assertEquals(parent.getLong("id"), child.getDynamicObject("parent").getLong("id"));
		assertEquals(100L, child.getDynamicObject("org").getLong("id"));
	}

	@Test
	void noSubProjectIsAddedUnderAnImportedProject() throws Exception {
		Launcher.run(run("J04-new-under-imported-mistake.json"));
		assertTrue(Log.lines().contains("tip: 该项目由系统云项目同步，请通过源单维护下级。"));
		assertTrue(Log.lines().contains("operation: new cancelled"));
	}

	@Test
	void aSubProjectOfAnAddedProjectOpensTheNewFormUnderIt() throws Exception {
		JSONObject run = run("J04-new-under-imported-mistake.json");
		// Replaces the first action with a selection of 601, which the test name calls an added
		// project; new is then allowed and opens ADDNEW with parentId=601.
		run.getJSONArray("actions").set(0, JSON.parseObject("{\"selectIds\": [601]}"));
		Launcher.run(run);
		assertTrue(Log.lines().contains("showForm: bid_purproject (ADDNEW) params {parentId=601}"), Log.lines().toString());
	}

	@Test
	void importNeedsThePermissionItem() throws Exception {
		JSONObject run = run("J04-import-projects.json");
		// Without the permission item the import is cancelled with an error before anything is
		// written.
		run.getJSONObject("data").remove("perm_permitem");
		Launcher.run(run);
		assertTrue(Log.lines().contains("error: 没有引入系统项目的权限。"));
		assertTrue(Log.lines().contains("operation: importsysproject cancelled"));
		assertTrue(Store.written().isEmpty());
	}

	@Test
	void childPickedBeforeItsParentIsLinkedToIt() throws Exception {
		Launcher.run(JobRun.read("J04-import-child-first.json"));
		// Child 100000 was picked before its parent, yet it still gets parent 100001, and 100002
		// gets the same parent.
		JobRun.assertShown("row: 100000 number=XM-21-01 name=临港产业园一期 parent=bid_purproject(id=100001) projectsource=sys enable=1");
		JobRun.assertShown("row: 100002 number=XM-21-02 name=临港产业园二期 parent=bid_purproject(id=100001) projectsource=sys enable=1");
		// 100001 is the purchase project made from source project 522.
		assertEquals(522L, Store.load("bid_purproject", 100001L).getDynamicObject("bdproject").getLong("id"));
	}
}
