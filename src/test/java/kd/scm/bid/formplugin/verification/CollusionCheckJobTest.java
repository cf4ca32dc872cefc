/*
 * Runs project and shortlist submissions through Launcher and checks the collusion check on
 * supplier users. It looks at the bid_monument record written to Store, the status of the
 * submitted bill, and the tips, confirms and forms in Log. The first two tests share one run file;
 * the second removes a user record and three actions so the submit goes through with no check
 * form.
 */
package kd.scm.bid.formplugin.verification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.scm.bid.formplugin.JobRun;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.Launcher;
import standin.Log;
import standin.Store;

/** J28: the collusion check on supplier users when a project is submitted. */
class CollusionCheckJobTest {

	@Test
	void sharedUserStopsSubmitUntilAcknowledged() throws Exception {
		Launcher.run(JobRun.read("J28-collusion-check.json"));
		List<DynamicObject> monuments = Store.written().get("bid_monument");
		assertEquals(1, monuments.size());
		DynamicObject monument = monuments.get(0);
		// The record must be saved already acknowledged.
		assertTrue(monument.getBoolean("is_comfire"));
		assertEquals(2841L, monument.getLong("datasourceid"));
		DynamicObjectCollection rows = monument.getDynamicObjectCollection("lr_entry");
		// One entry row per supplier listed by the check, in this order, the second carrying its
		// user name.
		assertEquals(2, rows.size());
		assertEquals("宏达建设有限公司", rows.get(0).getString("en_supplier_name"));
		assertEquals("远景工程有限公司", rows.get(1).getString("en_supplier_name"));
		assertEquals("wangqiang", rows.get(1).getString("en_username"));
		// B: the project ends submitted once the finding is acknowledged.
		assertEquals("B", Store.written().get("bid_project").get(0).getString("billstatus"));
		assertTrue(Log.lines().contains("tip: 我已知悉上述情况"), Log.lines().toString());
	}

	@Test
	void suppliersWithOwnUsersSubmitWithoutCheck() throws Exception {
		JSONObject run = JobRun.read("J28-collusion-check.json");
		// Removes the second bos_bizpartneruser record and the actions at indices 1 to 3;
		// subList's end index is exclusive.
		run.getJSONObject("data").getJSONArray("bos_bizpartneruser").remove(1);
		run.getJSONArray("actions").subList(1, 4).clear();
		Launcher.run(run);
		assertFalse(Log.lines().stream().anyMatch(l -> l.startsWith("showForm: bid_monument")));
		assertEquals("B", Store.written().get("bid_project").get(0).getString("billstatus"));
	}

	@Test
	void batchSubmitFromListIsRefused() throws Exception {
		Launcher.run(JobRun.read("J28-collusion-batch-submit.json"));
		assertTrue(Log.lines().contains("tip: 不允许批量提交。"), Log.lines().toString());
		// Every project must stay at A, so no record of the batch was submitted.
		assertTrue(Store.query("bid_project").stream().allMatch(p -> "A".equals(p.getString("billstatus"))));
	}

	@Test
	void shortlistAsksAboutUnsentInvitationsBeforeTheCheck() throws Exception {
		Launcher.run(JobRun.read("J28-collusion-invitation.json"));
		List<String> lines = Log.lines();
		int asked = lines.indexOf("confirm: 无供应商接受邀请，请确认是否提交? [YesNo, submit]");
		int monument = lines.indexOf(lines.stream().filter(l -> l.startsWith("showForm: bid_monument")).findFirst().orElse(""));
		// The confirm must be logged, and the monument form must open only after the Yes answer.
		// indexOf gives -1 for a missing line, which fails these comparisons.
		assertTrue(asked >= 0 && monument > lines.indexOf("event: confirmCallBack submit Yes"), lines.toString());
		// Exactly one monument form may open, so the check must not run twice around the confirm.
		assertEquals(1, lines.stream().filter(l -> l.startsWith("showForm: bid_monument")).count());
		DynamicObject record = Store.written().get("bid_monument").get(0);
		assertEquals(6001L, record.getLong("datasourceid"));
		DynamicObjectCollection rows = record.getDynamicObjectCollection("lr_entry");
		assertEquals("东方建设", rows.get(0).getString("en_supplier_name"));
		assertEquals("西部机电", rows.get(1).getString("en_supplier_name"));
		// The shortlist itself must end submitted.
		assertEquals("B", Store.written().get("bid_supplierinvitation").get(0).getString("billstatus"));
	}
}
