package kd.scm.bid.formplugin.bill;

import static kd.scm.bid.formplugin.JobRun.assertShown;
import static kd.scm.bid.formplugin.JobRun.lineStarting;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.scm.bid.formplugin.JobRun;
import standin.Launcher;
import standin.Log;

/** J10: the project's process chart, with separate technical and business opening, and its jump into the bid center. */
class ProgressMonitoringJobTest {

	/**
	 * Every test edits the object this returns before running it.
	 */
	static JSONObject run() throws Exception {
		return JobRun.read("J10-progress-monitoring.json");
	}

	@Test
	void timelineShowsEachStepsStatusAndDelayAndOpensTheBidCenter() throws Exception {
		Launcher.run(run());
		// set-up audited before its plan, shortlist audited five days late, documents still submitted past their plan
		assertShown("control: status4zblx.setText(已完成)");
		assertShown("control: image4zblx.setUrl(icons/pc/state/success_28_28.png)");
		assertShown("control: realtime4gfrw.setText(实际日期：2025-03-20)");
		assertShown("control: image4gfrw.setUrl(icons/pc/state/delay_finish.png)");
		assertShown("control: status4bsbz.setText(进行中)");
		assertShown("control: image4bsbz.setUrl(icons/pc/state/delay_progressed.png)");
		assertShown("visible: panel4fb=false");
		// separate opening: the technical opening is done, the business one is running; the joint node is hidden
		assertShown("control: status4jskb.setText(已完成)");
		assertShown("control: status4swkb.setText(进行中)");
		assertShown("visible: panel4kb=false");
		assertShown("visible: panel4swkb=true");
		// For this user the technical-evaluation node is never shown visible. The bid admin test
		// shows it.
		assertFalse(Log.lines().contains("visible: panel4jspb=true"));
		// the mistake, then the step the user handles
		assertShown("tip: 当前用户没有标书编制的业务经办权，不允许查看。");
		assertShown("showForm: bid_bidcenter (EDIT) params {opKeyFromList=supplierinvitation, bidProjectId=1010} pk 1010");
	}

	@Test
	void businessOpeningWaitsForTheTechnicalOpening() throws Exception {
		JSONObject run = run();
		// Status B on this opening means the technical opening is not finished. Clicking the
		// business-opening image is then refused.
		run.getJSONObject("data").getJSONArray("bid_bidopen").getJSONObject(0).put("billstatus", "B");
		run.put("actions", JSON.parseArray("[{\"click\": \"image4swkb\"}]"));
		Launcher.run(run);
		assertShown("tip: 技术标开标尚未完成，不允许查看商务标。");
	}

	@Test
	void withoutBidCenterPermissionTheStepIsNotOpened() throws Exception {
		JSONObject run = run();
		// With bid_bidcenter denied, the click only tips and no bid center form is shown.
		run.getJSONObject("permissions").put("denied", new JSONArray(java.util.Arrays.<Object>asList("bid_bidcenter")));
		Launcher.run(run);
		assertShown("tip: 当前用户没有招标中心的查看权限，不允许查看。");
		List<String> lines = Log.lines();
		assertFalse(lines.stream().anyMatch(l -> l.startsWith("showForm: bid_bidcenter")));
	}

	@Test
	void bidAdminSeesAllFourSeparateNodes() throws Exception {
		JSONObject run = run();
		// With this role and no actions, the loaded chart alone must show all four separate nodes.
		run.getJSONObject("permissions").put("roles", new JSONArray(java.util.Arrays.<Object>asList("/FFXFSRKI73+")));
		run.remove("actions");
		Launcher.run(run);
		assertShown("visible: panel4jspb=true");
		assertShown("visible: panel4swpb=true");
		assertShown("control: status4jspb.setText(未开始)");
	}

	@Test
	void aSeparateOpeningNodeOpensItsBillInTheSubCenter() throws Exception {
		JSONObject run = run();
		// Clicking the technical-opening image opens the bid center on techbidopen, then the
		// opening bill 1013 inside it.
		run.put("actions", JSON.parseArray("[{\"click\": \"image4jskb\"}]"));
		Launcher.run(run);
		assertShown("showForm: bid_bidcenter (EDIT) params {opKeyFromList=techbidopen, bidProjectId=1010} pk 1010");
		// the technical opening, opened: its node is the current one, the business node has a bill too
		assertTrue(lineStarting("showForm: bid_bidopen (").endsWith("pk 1013"), Log.lines().toString());
		assertShown("control: jskb.setUrl(/icons/pc/other/kb_40_40.png)");
		assertShown("control: swkb.setUrl(/icons/pc/other/kbxz_40_40.png)");
		assertShown("visible: flex_bidopen=false");
	}
}
