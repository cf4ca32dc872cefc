/*
 * Tests for setting up a bid project, launched from the J05 run file or its variants. One run
 * fills sections, dates, an evaluation template and experts, and submits. The tests then check the
 * bid_project Store wrote, the view's current values and the Log lines for tips, F7 lists and
 * enable or visible changes. Replacing a run's actions isolates one form rule, such as the
 * back-bid way or date order.
 */
package kd.scm.bid.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.scm.bid.formplugin.JobRun;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.FormView;
import standin.Launcher;
import standin.Log;
import standin.Store;

/** J05: setting up a bid project, through the launcher on its run file. */
class BidProjectSetupJobTest {

	private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	static JSONObject run() throws Exception {
		return JobRun.read("J05-project-setup.json");
	}

	@Test
	void projectWithTwoSectionsPlanEvaluationAndDepositIsSubmitted() throws Exception {
		FormView view = Launcher.run(run());
		List<DynamicObject> saved = Store.written().get("bid_project");
		assertEquals(1, saved.size());
		DynamicObject project = saved.get(0);
		assertEquals("B", project.getString("billstatus"));
		DynamicObjectCollection sections = project.getDynamicObjectCollection("bidsection");
		assertEquals(2, sections.size());
		assertEquals("一标段：土建", sections.get(0).getString("sectionname"));
		assertEquals("二标段：安装", sections.get(1).getString("sectionname"));
		// compareTo matches 5000 against any scale the deposit was stored with.
		assertEquals(0, new BigDecimal("5000").compareTo(sections.get(0).getBigDecimal("secdeposit")));
		assertEquals(0, new BigDecimal("8000").compareTo(sections.get(1).getBigDecimal("secdeposit")));
		assertTrue(project.getBoolean("isdeposit"));
		assertEquals("backproject", project.getString("chargingstage"));
		// plan dates: end-type dates moved to the end of the day, the unified deadline copied to both back-bid times
		assertEquals("2027-01-10 23:59:59", TIME.format(project.getDate("bidevaluationdate")));
		assertEquals("2027-01-05 10:00:00", TIME.format(project.getDate("techbackbidtime")));
		assertEquals("2027-01-07 09:00:00", TIME.format(project.getDate("busopenbidtime")));
		// online evaluation from the template picked through F7: its items, and weights from their scores
		assertEquals(31L, project.getDynamicObject("bidevaltemplate").getLong("id"));
		DynamicObjectCollection items = project.getDynamicObjectCollection("bid_opentypeentry").get(0)
				.getDynamicObjectCollection("bid_openevalentry");
		assertEquals(2, items.size());
		assertEquals("施工方案", items.get(0).getString("item"));
		// The weights 0.6 and 0.4 come from the template's item scores.
		assertEquals(0, new BigDecimal("0.6").compareTo(project.getBigDecimal("techweight")));
		assertEquals(0, new BigDecimal("0.4").compareTo(project.getBigDecimal("comweight")));
		DynamicObjectCollection experts = project.getDynamicObjectCollection("bid_proficiententry");
		assertEquals(2, experts.size());
		assertEquals(41L, experts.get(0).getDynamicObject("proficient").getLong("id"));
		assertEquals(42L, experts.get(1).getDynamicObject("proficient").getLong("id"));
		List<String> lines = Log.lines();
		assertTrue(lines.contains("f7: bidmode lists bid_bidmode [21 YQZB 邀请招标]"), lines.toString());
		assertTrue(lines.contains("f7: bidevaltemplate lists bid_bidevaltemplate [31 PB-100 华东综合评分模板, 32 PB-GROUP 集团评分模板]"),
				lines.toString());
		// the last action puts the evaluation before the opening: refused and cleared, the stored date stays
		assertTrue(lines.contains("tip: 评标完成时间须晚于等于商务标开标时间！"), lines.toString());
		// After the refused last action, the form value is null but the stored project keeps
		// 23:59:59. The stored bill is read again from Store by its primary key.
		assertNull(view.getModel().getValue("bidevaluationdate"));
		assertEquals("2027-01-10 23:59:59", TIME.format(Store.load("bid_project", project.getPkValue()).getDate("bidevaluationdate")));
	}

	@Test
	void separateBackBidMakesTheOpeningTechnicalThenBusiness() throws Exception {
		JSONObject run = run();
		// Choosing the separate, technical-first back-bid way forces bidopentype to TECHBUSINESS.
		// It also disables that field and shows the technical back-bid time.
		run.put("actions", JSON.parseArray("[{\"set\": \"bidmode\", \"value\": 21},"
				+ " {\"set\": \"backbidway\", \"value\": \"firsttechnical\"}]"));
		FormView view = Launcher.run(run);
		assertEquals("TECHBUSINESS", view.getModel().getValue("bidopentype"));
		List<String> lines = Log.lines();
		assertTrue(lines.contains("enable: bidopentype=false"), lines.toString());
		assertTrue(lines.contains("visible: techbackbidtime=true"), lines.toString());
	}

	@Test
	void publishedAfterTheDocumentsDeadlineIsRequiredInOrder() throws Exception {
		JSONObject run = run();
		// The publish date is set before the documents deadline, so the order check runs when the
		// later deadline (12-22) is set and clears it.
		run.put("actions", JSON.parseArray("[{\"set\": \"biddocument\", \"value\": true}, {\"set\": \"bidpublish\", \"value\": true},"
				+ " {\"set\": \"bidpublishdate\", \"value\": \"2026-12-20 00:00:00\"},"
				+ " {\"set\": \"technicaldocenddate\", \"value\": \"2026-12-22 00:00:00\"}]"));
		FormView view = Launcher.run(run);
		assertTrue(Log.lines().contains("tip:  技术标文件提交截止时间须早于等于发标时间！"), Log.lines().toString());
		assertNull(view.getModel().getValue("technicaldocenddate"));
	}

	@Test
	void purchaseTypeF7ShowsThisAppsEnabledTypesAndTheListLeavesOut001() throws Exception {
		FormView view = Launcher.run(JobRun.read("J05-purtype-f7.json"));
		// The F7 lists types 001 to 003 and the run picks id 53.
		JobRun.assertShown("f7: purtype lists bid_purtype [51 001 通用, 52 002 工程, 53 003 物资]");
		assertEquals(53L, ((DynamicObject) view.getModel().getValue("purtype")).getLong("id"));
		Launcher.run(JobRun.read("J05-purtype-list.json"));
		// The plain list starts at 002, leaves out 001, and shows types 004 and 005 that the F7
		// did not list.
		assertTrue(JobRun.lineStarting("list: bid_purtype ").startsWith(
				"list: bid_purtype [52 002 工程, 53 003 物资, 54 004 服务, 1010818617006240768 005 非标]"), Log.lines().toString());
	}
}
