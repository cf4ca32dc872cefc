/*
 * Runs the J31 expert-invitation run files and checks the saved invitation batch, the invitation
 * and extraction rows read back with Store.load, and the Log lines. Two tests reuse a run file
 * with its open form switched to a mobile one, so the desktop and mobile forms are held to the
 * same results; the shared decline checks sit in assertDeclineRecorded for this reason. The last
 * test calls Launcher twice on the same JSON, adding a permissions role before the second run, and
 * compares the two list filters.
 */
package kd.scm.bid.formplugin.bill.bidassinvite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.scm.bid.formplugin.JobRun;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.Launcher;
import standin.Log;
import standin.Store;

/** J31: expert invitation, through the launcher on its run files. */
class ExpertInvitationJobTest {

	@Test
	void batchForTheTwoExtractedExpertsGetsOneLetterEachFromTheTemplate() throws Exception {
		Launcher.run(JobRun.read("J31-invite-batch.json"));
		List<DynamicObject> saved = Store.written().get("bid_bidassinvitesum");
		// The batch may be written more than once, so the last written bid_bidassinvitesum row is
		// taken as its final state.
		DynamicObject batch = saved.get(saved.size() - 1);
		assertEquals("办公楼土建工程评标邀请", batch.getString("name"));
		assertEquals(6001L, batch.getDynamicObject("linkexpertextract").getLong("id"));
		DynamicObjectCollection letters = batch.getDynamicObjectCollection("invitecontent_entry");
		assertEquals(2, letters.size());
		assertEquals(4001L, letters.get(0).getDynamicObject("inviteexpert").getLong("id"));
		// Each letter is the template filled in per expert with the project name, opening time and
		// place, and contact and phone; letter 1 is addressed to the second expert.
		assertEquals("<p>尊敬的专家乙：</p><p>诚邀您参加办公楼土建工程的评标。开标时间：2026-12-22 09:30:00，开标地点：三楼会议室。联系人：采购员，电话：021-5555。</p>",
				letters.get(1).getString("invitecontent_tag"));
		List<String> lines = Log.lines();
		// The editor was set with the first letter's HTML.
		assertTrue(lines.contains("control: content.setConent(" + letters.get(0).getString("invitecontent_tag") + ")"), lines.toString());
		// The preview params carry number=1 and the second letter's HTML.
		assertTrue(lines.contains("showForm: bid_bidassinvitesum_pre (ADDNEW) params {number=1, inviteContent_tag="
				+ letters.get(1).getString("invitecontent_tag") + "}"), lines.toString());
	}

	@Test
	void sendingWhenEveryExpertIsInvitedIsRefused() throws Exception {
		Launcher.run(JobRun.read("J31-invite-none-left.json"));
		assertTrue(Log.lines().contains("tip: 无待邀请的评标专家，请您先抽取评标专家后再重试!"), Log.lines().toString());
		// With no expert left to invite, nothing is written and no batch form opens.
		assertTrue(Store.written().isEmpty());
		assertFalse(Log.lines().toString().contains("showForm: bid_bidassinvitesum"));
	}

	@Test
	void declineWithReasonIsRecordedOnTheInvitationAndTheExtraction() throws Exception {
		assertDeclineRecorded(JobRun.read("J31-invite-decline.json"));
	}

	@Test
	void declineOnTheMobileFormIsRecordedTheSameWay() throws Exception {
		JSONObject run = JobRun.read("J31-invite-decline.json");
		// Only the open form changes, so the same data and actions have to give the same records
		// on the mobile form.
		run.getJSONObject("open").put("form", "bid_bidassinvite_mob");
		assertDeclineRecorded(run);
	}

	private static void assertDeclineRecorded(JSONObject run) {
		Launcher.run(run);
		assertTrue(Log.lines().contains("success: 回避成功"), Log.lines().toString());
		// Store.load reads rows by id after the run, so these checks see what the decline saved.
		DynamicObject invitation = Store.load("bid_bidassinvite", 7001L);
		// The decline sets surestatus "3" and copies the reason. The first extraction result gets
		// the same receipt code and reason and stops joining evaluation, while the second result
		// still joins and invitation 7002 keeps surestatus "1".
		assertEquals("3", invitation.getString("surestatus"));
		assertEquals("与投标人存在利害关系", invitation.getString("avoidreason"));
		DynamicObjectCollection results = Store.load("bid_proficient_extract", 6001L).getDynamicObjectCollection("extractionresults");
		assertFalse(results.get(0).getBoolean("isjoinbidevaluation"));
		assertEquals("3", results.get(0).getString("invitereceipt"));
		assertEquals("与投标人存在利害关系", results.get(0).getString("avoidreason"));
		assertTrue(results.get(1).getBoolean("isjoinbidevaluation"));
		assertEquals("1", Store.load("bid_bidassinvite", 7002L).getString("surestatus"));
	}

	@Test
	void openingTheListMarksTheUnansweredOverdueInvitationAndShowsOnlyTheExpertsOwn() throws Exception {
		Launcher.run(JobRun.read("J31-invite-list.json"));
		// Opening the list moves 7002 to surestatus "4" while 7001 stays at "1", and the second
		// extraction result stops joining evaluation with bidevaluationinvite set to "4".
		assertEquals("4", Store.load("bid_bidassinvite", 7002L).getString("surestatus"));
		assertEquals("1", Store.load("bid_bidassinvite", 7001L).getString("surestatus"));
		DynamicObjectCollection results = Store.load("bid_proficient_extract", 6001L).getDynamicObjectCollection("extractionresults");
		assertFalse(results.get(1).getBoolean("isjoinbidevaluation"));
		assertEquals("4", results.get(1).getString("bidevaluationinvite"));
		assertTrue(results.get(0).getBoolean("isjoinbidevaluation"));
		// The list is filtered to expert 4002 and excludes billstatus X and XX.
		assertTrue(Log.lines().contains("list: bid_bidassinvite [7002 YQ-002 C] where [billstatus not in [X, XX], expertid = 4002]"),
				Log.lines().toString());
	}

	@Test
	void mobileListShowsTheExpertHisOwnAndTheAdministratorAll() throws Exception {
		JSONObject run = JobRun.read("J31-invite-list.json");
		run.getJSONObject("open").put("form", "bid_bidassinvite_moblist");
		// Switching the user to 2001 changes the filter to expertid = 4001, so only 7001 is
		// listed.
		run.getJSONObject("user").put("id", 2001);
		Launcher.run(run);
		assertTrue(Log.lines().contains("list: bid_bidassinvite [7001 YQ-001 C] where [billstatus not in [X, XX], expertid = 4001]"),
				Log.lines().toString());
		// With the role added, the expertid condition drops out of the filter and both invitations
		// are listed.
		run.put("permissions", JSON.parseObject("{\"roles\": [\"/FFXFSRKI73+\"]}"));
		Launcher.run(run);
		assertTrue(Log.lines().contains("list: bid_bidassinvite [7001 YQ-001 C, 7002 YQ-002 C] where [billstatus not in [X, XX]]"),
				Log.lines().toString());
	}
}
