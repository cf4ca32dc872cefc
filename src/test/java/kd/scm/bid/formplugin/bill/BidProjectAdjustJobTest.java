/*
 * Tests project adjustment through Launcher on JSON run files. The first test checks the audited
 * adjustment record, with its round, contents, plan rows and team rows, and the dates and members
 * carried onto project 501. Other tests change one value, the seeded data or the action list to
 * reach a refusal or a reopened form. The record-list tests follow ListView.lastChild down to the
 * form opened from a record. The deadline tests check project 502 and its announcements. action
 * finds a run-file action by the field it sets and, when given, its row.
 */
package kd.scm.bid.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.scm.bid.formplugin.JobRun;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.FormView;
import standin.Launcher;
import standin.ListView;
import standin.Log;
import standin.Store;

/** J07: project adjustment, its record list and the deadline change, through the launcher on their run files. */
class BidProjectAdjustJobTest {

	/**
	 * Formats to the second, so times are compared with hour and minutes, using the default time
	 * zone for both stored and expected values.
	 */
	private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	static JSONObject run(String name) throws Exception {
		return JobRun.read(name);
	}

	/**
	 * Returns the first action whose set key equals key and, when row is given, whose row equals
	 * it. An int such as 1 autoboxes to an Integer and matches the Integer the JSON parser
	 * produced. It throws with the key when nothing matches, so a changed run file fails at once.
	 */
	private static JSONObject action(JSONArray actions, String key, Object row) {
		for (Object a : actions) {
			JSONObject action = (JSONObject) a;
			if (key.equals(action.get("set")) && (row == null || row.equals(action.get("row")))) {
				return action;
			}
		}
		throw new IllegalArgumentException(key);
	}

	@Test
	void adjustmentIsRecordedAndTheAuditedDatesAndTeamReachTheProject() throws Exception {
		Launcher.run(run("J07-project-adjust.json"));
		List<DynamicObject> records = Store.written().get("bid_adjustmentrecord");
		assertEquals(1, records.size());
		DynamicObject record = records.get(0);
		assertEquals("C", record.getString("billstatus"));
		assertEquals(501L, record.getLong("projectid"));
		assertEquals("第1次调整", record.getString("round"));
		// The contents list each kind of change followed by a semicolon, with the plan change
		// before the team change.
		assertEquals("调整招标时间安排;调整成员业务权限;", record.getString("contents"));
		List<String> plan = new ArrayList<String>();
		for (DynamicObject row : record.getDynamicObjectCollection("biddingplan")) {
			// Flattens each plan row to arrangement, before > after and explanation, so each
			// assertion compares one string. A date-only arrangement such as the evaluation date
			// keeps its date-only text.
			plan.add(row.getString("temporalarrangement") + " " + row.getString("beforetime") + " > " + row.getString("aftertime")
					+ " " + row.getString("explain"));
		}
		// Both the bid return deadline and the planned evaluation date move three days later, from
		// the 5th to the 8th and from the 10th to the 13th.
		assertTrue(plan.contains("回标截止时间 2027-01-05 10:00:00 > 2027-01-08 10:00:00 延后"), plan.toString());
		assertTrue(plan.contains("计划评标完成日期 2027-01-10 > 2027-01-13 延后"), plan.toString());
		DynamicObjectCollection group = record.getDynamicObjectCollection("biddinggroup");
		assertEquals("新增经办人评标专员,经办业务为评标", group.get(0).getString("content"));
		assertEquals("开标专员调整经办业务[开标][评标]变更为开标", group.get(1).getString("content"));
		DynamicObject project = Store.load("bid_project", 501L);
		assertEquals("2027-01-08 10:00:00", TIME.format(project.getDate("bidopendeadline")));
		assertEquals("2027-01-09 09:00:00", TIME.format(project.getDate("bidopentime")));
		DynamicObjectCollection members = project.getDynamicObjectCollection("memberentity");
		// The project ends with three members; the third is the added user 1003 with business 07.
		assertEquals(3, members.size());
		assertEquals(1003L, members.get(2).getDynamicObject("user").getLong("id"));
		assertEquals("07", members.get(2).getString("respbusiness"));
	}

	@Test
	void teamThatLeavesAStepWithoutMemberRecordsNothing() throws Exception {
		JSONObject run = run("J07-project-adjust.json");
		JSONArray actions = run.getJSONArray("actions");
		// Setting row 1's business to 07 leaves a step without a handler, and the auditrecord
		// operation is removed. The refused save means no adjustment record is written at all.
		action(actions, "respbusiness", 1).put("value", "07");
		actions.removeIf(a -> "auditrecord".equals(((JSONObject) a).get("operation")));
		Launcher.run(run);
		assertTrue(Log.lines().contains("tip: 招标小组成员卡片中存在未设置经办人的业务步骤，请重新设置。"), Log.lines().toString());
		assertNull(Store.written().get("bid_adjustmentrecord"));
	}

	@Test
	void addingAMemberRowLeavesTheEarlierRecord() throws Exception {
		JSONObject run = run("J07-project-adjust.json");
		// Seeds an audited first-round record 611 and runs only newmember. Nothing is written, so
		// adding a row neither changes nor duplicates the earlier record.
		run.getJSONObject("data").put("bid_adjustmentrecord", JSON.parseArray("[{\"id\": 611, \"projectid\": 501, \"billstatus\": \"C\", \"round\": \"第1次调整\"}]"));
		run.put("actions", JSON.parseArray("[{\"operation\": \"newmember\"}]"));
		Launcher.run(run);
		assertNull(Store.written().get("bid_adjustmentrecord"));
	}

	@Test
	void adjustmentOfAProjectWithoutAContactIsRecorded() throws Exception {
		JSONObject run = run("J07-project-adjust.json");
		JSONObject project = run.getJSONObject("data").getJSONArray("bid_project").getJSONObject(0);
		// Removes the contact and blanks four contact fields; the adjustment must still reach
		// audited status C.
		project.remove("contact");
		for (String field : new String[] {"contacttel", "profax", "proaddress", "proemail"}) {
			project.put(field, "");
		}
		Launcher.run(run);
		assertEquals("C", Store.written().get("bid_adjustmentrecord").get(0).getString("billstatus"));
	}

	@Test
	void businessOfANewRowWithoutItsMemberCanBeChangedAgain() throws Exception {
		JSONObject run = run("J07-project-adjust.json");
		// Adds a row, then sets its business twice. The second value, 06,07, must be accepted even
		// though the row has no member yet.
		run.put("actions", JSON.parseArray("[{\"operation\": \"newmember\"}, {\"set\": \"respbusiness\", \"value\": \"07\", \"row\": 2},"
				+ " {\"set\": \"respbusiness\", \"value\": \"06,07\", \"row\": 2}]"));
		FormView view = Launcher.run(run);
		// Row index 2 is the added third row, after the project's two existing members.
		assertEquals("06,07", view.getModel().getValue("respbusiness", 2));
	}

	@Test
	void submitAndAuditIsRefusedWhileTheRecordHasAWorkflow() throws Exception {
		JSONObject run = run("J07-project-adjust.json");
		// A published, undiscarded model and an enabled process definition, both with key adj_wf
		// and entry bill bid_adjustmentrecord, make the record count as running under a workflow.
		run.getJSONObject("data").put("wf_model", JSON.parseArray("[{\"id\": 1, \"key\": \"adj_wf\", \"entrabill\": \"bid_adjustmentrecord\", \"publish\": true, \"discard\": false}]"));
		run.getJSONObject("data").put("wf_processdefinition", JSON.parseArray("[{\"id\": 2, \"key\": \"adj_wf\", \"entrabill\": \"bid_adjustmentrecord\", \"enable\": \"enable\"}]"));
		JSONArray actions = run.getJSONArray("actions");
		// The last two actions are replaced by a single submitaudit, which must be refused before
		// any record is written.
		actions.subList(actions.size() - 2, actions.size()).clear();
		actions.add(JSON.parseObject("{\"operation\": \"submitaudit\"}"));
		Launcher.run(run);
		assertTrue(Log.lines().contains("tip: 已启用工作流时不允许操作提交并审核按钮"), Log.lines().toString());
		assertNull(Store.written().get("bid_adjustmentrecord"));
	}

	@Test
	void draftReopensANewDirectorWithHisOneBusiness() throws Exception {
		JSONObject run = run("J07-adjustment-records.json");
		// The second seeded record gets a team row adding user 1003, with isleader 0 and leader
		// wording in its content. When reopened, that member must hold business 07 alone.
		run.getJSONObject("data").getJSONArray("bid_adjustmentrecord").getJSONObject(1).put("biddinggroup", JSON.parseArray(
				"[{\"changetype\": 0, \"content\": \"新增经办人评标专员,经办业务为评标,且为负责人\", \"relationid\": 1003, \"isleader\": \"0\"}]"));
		ListView list = (ListView) Launcher.run(run);
		// The project list opens the record list as its last child, and the record list opens the
		// adjustment form as its own last child.
		FormView adjust = (FormView) ((ListView) list.lastChild()).lastChild();
		DynamicObjectCollection members = adjust.getModel().getDataEntity().getDynamicObjectCollection("memberentity");
		DynamicObject added = members.get(members.size() - 1);
		assertEquals(1003L, added.getDynamicObject("user").getLong("id"));
		assertEquals("07", added.getString("respbusiness"));
	}

	@Test
	void deadlineLaterThanTheOpeningIsRefused() throws Exception {
		JSONObject run = run("J07-project-adjust.json");
		// The only action sets a bid return deadline later than the opening time; the form refuses
		// it and leaves the field null.
		run.put("actions", JSON.parseArray("[{\"set\": \"bidopendeadline\", \"value\": \"2027-01-07 10:00:00\"}]"));
		FormView view = Launcher.run(run);
		// The tip text itself begins with a space, so the logged line has two spaces after the
		// colon.
		assertTrue(Log.lines().contains("tip:  回标截止时间须早于等于开标时间！"), Log.lines().toString());
		assertNull(view.getModel().getDataEntity().getDate("bidopendeadline"));
	}

	@Test
	void recordListShowsTheProjectsRecordsAndReopensADraft() throws Exception {
		ListView list = (ListView) Launcher.run(run("J07-adjustment-records.json"));
		ListView records = (ListView) list.lastChild();
		List<Object> ids = new ArrayList<Object>();
		for (DynamicObject row : records.getList().getRows()) {
			ids.add(row.getPkValue());
		}
		// Only the project's two records are listed, 611 then 612, compared through the list's
		// string form.
		assertEquals("[611, 612]", ids.toString());
		FormView adjust = (FormView) records.lastChild();
		// Reopening the draft shows bid_projectadjust for project 501, filled from the record's
		// evaluation date of 2027-01-13 and its cause.
		assertEquals("bid_projectadjust", adjust.getFormShowParameter().getFormId());
		DynamicObject data = adjust.getModel().getDataEntity();
		assertEquals(501L, data.getLong("id"));
		assertEquals("2027-01-13", new SimpleDateFormat("yyyy-MM-dd").format(data.getDate("bidevaluationdate")));
		assertEquals("开标场地调整，开标顺延三天", data.getString("cause"));
	}

	@Test
	void recordReopensAnOpeningTimeWithItsHour() throws Exception {
		JSONObject run = run("J07-adjustment-records.json");
		// Adds an opening-time plan row at 09:30; the reopened form must keep the hour and
		// minutes, not only the date.
		run.getJSONObject("data").getJSONArray("bid_adjustmentrecord").getJSONObject(1).getJSONArray("biddingplan")
				.add(JSON.parseObject("{\"temporalarrangement\": \"开标时间\", \"aftertime\": \"2027-01-09 09:30:00\"}"));
		ListView list = (ListView) Launcher.run(run);
		FormView adjust = (FormView) ((ListView) list.lastChild()).lastChild();
		assertEquals("2027-01-09 09:30:00", TIME.format(adjust.getModel().getDataEntity().getDate("bidopentime")));
	}

	@Test
	void deadlineChangeReachesTheProjectAndTheAnnouncementText() throws Exception {
		Launcher.run(run("J07-adjust-deadline.json"));
		// The tip asking for a row is expected during the run, yet the deadline change still
		// reaches the project.
		assertTrue(Log.lines().contains("tip: 请选择对应的行。"), Log.lines().toString());
		DynamicObject project = Store.load("bid_project", 502L);
		assertEquals("2027-01-08 17:00:00", TIME.format(project.getDate("enrolldeadline")));
		assertEquals("2027-01-12 10:00:00", TIME.format(project.getDate("bidopendeadline")));
		DynamicObject announcement = Store.load("bid_announcement", 702L);
		assertEquals("2027-01-08 17:00:00", TIME.format(announcement.getDate("signendtime")));
		// Announcement 702's text now carries the new sign-up deadline, while announcement 701
		// keeps its earlier date.
		assertTrue(announcement.getString("content").contains("报名截止时间：2027-01-08 17:00:00"), announcement.getString("content"));
		assertTrue(announcement.getString("content").contains("投标截止时间：2027-01-10 10:00:00"), announcement.getString("content"));
		assertTrue(Store.load("bid_announcement", 701L).getString("content").contains("2027-01-03 17:00:00"));
	}

	@Test
	void deadlineChangeWithAStepLeftUncoveredIsNotSaved() throws Exception {
		JSONObject run = run("J07-adjust-deadline.json");
		JSONObject p502 = run.getJSONObject("data").getJSONArray("bid_project").getJSONObject(1);
		// Giving member row 1 of project 502 business 07 leaves a step uncovered, so the save is
		// refused and the deadline stays at 2027-01-10 10:00.
		p502.getJSONArray("memberentity").getJSONObject(1).put("respbusiness", "07");
		Launcher.run(run);
		assertTrue(Log.lines().contains("tip: 招标小组成员卡片中存在未设置经办人的业务步骤，请重新设置。"), Log.lines().toString());
		assertEquals("2027-01-10 10:00:00", TIME.format(Store.load("bid_project", 502L).getDate("bidopendeadline")));
	}

	@Test
	void deadlineChangeNotSavedLeavesTheAnnouncement() throws Exception {
		JSONObject run = run("J07-adjust-deadline.json");
		JSONObject p502 = run.getJSONObject("data").getJSONArray("bid_project").getJSONObject(1);
		p502.getJSONArray("memberentity").getJSONObject(1).put("respbusiness", "07");
		Launcher.run(run);
		// The same refused change leaves announcement 702's sign-up end at its old 2027-01-05
		// 17:00.
		assertEquals("2027-01-05 17:00:00", TIME.format(Store.load("bid_announcement", 702L).getDate("signendtime")));
	}
}
