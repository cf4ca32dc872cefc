/*
 * Drives the tender-announcement job through Launcher with the J12 run files, then checks the rows
 * written to Store and the lines in Log. Each test reads a run file with JobRun.read, sometimes
 * edits its data or actions before Launcher.run, and then asserts on the written bid_announcement
 * or bid_project rows, on the returned FormView's model, or on shown lines through assertShown and
 * lineStarting. The tests cover drafting and publishing, two deadline refusals on the form, the
 * portal card, list and public page, and withdrawal from the project's announcement list along
 * with its refusal once an enrolment row exists.
 */
package kd.scm.bid.formplugin.bill;

import static kd.scm.bid.formplugin.JobRun.assertShown;
import static kd.scm.bid.formplugin.JobRun.lineStarting;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.bid.formplugin.JobRun;
import standin.FormView;
import standin.Launcher;
import standin.Log;
import standin.Store;

/** J12: a tender announcement drafted from its template, published, shown on the portal and withdrawn. */
class TenderAnnouncementJobTest {

	@Test
	void announcementIsDraftedFromTheTemplateAuditedAndPublished() throws Exception {
		Launcher.run(JobRun.read("J12-tender-announcement.json"));
		// Takes the first written bid_announcement row as the announcement drafted by the run.
		DynamicObject anno = Store.written().get("bid_announcement").get(0);
		assertEquals("L", anno.getString("publishstatus"));
		assertEquals("L", anno.getString("billstatus"));
		assertEquals("1210", anno.getString("bidproject"));
		assertEquals("研发楼改造工程公开招标公告", anno.getString("annotitle"));
		String content = anno.getString("content");
		// The content is checked with contains on fragments rather than with equality, so markup
		// around the template's pieces does not fail the test, and the whole content is given as
		// the failure message.
		assertTrue(content.contains("<h1>研发楼改造工程公开招标公告</h1><p>西北采购中心就研发楼改造工程以公开招标方式采购，采购类型：工程类。"), content);
		assertTrue(content.contains("采购内容：土建标段：主体结构加固\n安装标段：机电安装"), content);
		// The deadline in the content has to match the project's enrolldeadline, which is checked
		// at the end in the same yyyy-MM-dd HH:mm:ss form.
		assertTrue(content.contains("报名截止时间：2030-03-10 17:00:00；联系人：刘联系，电话：02988001202"), content);
		// publishing before the audit is the mistake; the preview opened before publishing
		assertShown("tip: 该公告不处于审核状态，无法发布！");
		assertTrue(lineStarting("showForm: bid_announcement_preview (VIEW)").contains("annocomment=研发楼改造工程公开招标公告"));
		assertShown("success: 发布招标公告成功。");
		DynamicObject project = Store.written().get("bid_project").get(0);
		// The deadline is read back as a Date and formatted with the same pattern, so the
		// comparison is on the wall-clock value 2030-03-10 17:00:00 in the JVM's default zone.
		assertEquals("2030-03-10 17:00:00", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(project.getDate("enrolldeadline")));
	}

	@Test
	void anEnrolmentDeadlineAlreadyPastIsRefusedOnSubmit() throws Exception {
		JSONObject run = JobRun.read("J12-tender-announcement.json");
		// Replacing the project's enrolldeadline with a 2025 date puts it before the current time,
		// which is what makes submit refuse.
		run.getJSONObject("data").getJSONArray("bid_project").getJSONObject(0).put("enrolldeadline", "2025-01-10 17:00:00");
		FormView view = Launcher.run(run);
		assertShown("tip: ”报名截止时间“早于当前时间，不允许提交。");
		// The form's own data entity still holds billstatus "A" after the refusal.
		assertEquals("A", view.getModel().getDataEntity().getString("billstatus"));
	}

	@Test
	void anEnrolmentDeadlineAfterThePublishingDateIsRefused() throws Exception {
		JSONObject run = JobRun.read("J12-tender-announcement.json");
		// Replacing the whole actions array leaves a single action, which sets signendtime to
		// 2030-05-01 10:00:00, later than the publishing date in the run data.
		run.put("actions", JSON.parseArray("[{\"set\": \"signendtime\", \"value\": \"2030-05-01 10:00:00\"}]"));
		FormView view = Launcher.run(run);
		assertShown("tip: 投标报名截止时间须早于等于发标时间！");
		// The refused value is cleared, so the field reads null rather than the date that was just
		// set.
		assertEquals(null, view.getModel().getValue("signendtime"));
	}

	@Test
	void portalCardAndListShowThePublishedAnnouncementsWithTheirStatus() throws Exception {
		Launcher.run(JobRun.read("J12-portal-card.json"));
		// The list line carries both the rows and the filter, so this checks the filter text
		// (announcement type, publish status, status) as well as which two announcements pass it.
		assertShown("list: bid_announcement [1251 GG-1251 L, 1253 GG-1253 L] where [(annotype = 'bidproject' AND (publishstatus = 'L') AND (status != 'C'))]");
		// lineStarting gives the first line with this prefix; readtimes=4 in the preview params
		// and the stored readtimes of 4 below tie the preview to the written row.
		assertTrue(lineStarting("showForm: bid_project_anno_preview (VIEW) params {readtimes=4").contains("pk=1251"));
		assertEquals(4, Store.written().get("bid_announcement").get(0).getInt("readtimes"));
		// The invitation list gives each announcement its own status text, 1251 still open for
		// enrolment and 1253 past its deadline, in that order.
		assertTrue(lineStarting("list: bid_annoinvitation_list").startsWith("list: bid_annoinvitation_list [1251 GG-1251 报名中, 1253 GG-1253 已截止]"));
	}

	@Test
	void publicPageListsAndSearchesPublishedAnnouncements() throws Exception {
		FormView view = Launcher.run(JobRun.read("J12-portal-public.json"));
		assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
		DynamicObject row = view.getModel().getEntryRowEntity("entryentity", 0);
		assertEquals("研发楼改造工程", row.getString("name"));
		assertEquals("报名中", row.getString("status"));
		assertTrue(lineStarting("showForm: bid_announcement_preview (VIEW)").contains("annocomment=研发楼改造工程公开招标公告"));
	}

	@Test
	void theProjectsAnnouncementListWithdrawsThePublishedOne() throws Exception {
		Launcher.run(JobRun.read("J12-announcement-list.json"));
		assertShown("success: 撤销招标公告成功。");
		// More than one announcement may be written, so the row is picked by id 1251 and not by
		// position.
		DynamicObject anno = Store.written().get("bid_announcement").stream().filter(a -> a.getLong("id") == 1251).findFirst().get();
		assertEquals("A", anno.getString("billstatus"));
		assertEquals("U", anno.getString("publishstatus"));
	}

	@Test
	void withdrawIsRefusedOnceASupplierEnrolled() throws Exception {
		JSONObject run = JobRun.read("J12-announcement-list.json");
		// A single ten_supplierenrollentry row pointing at announcement 1251 is enough to make the
		// withdrawal refuse.
		run.getJSONObject("data").put("ten_supplierenrollentry", JSON.parseArray("[{\"id\": 1261, \"announcement\": 1251}]"));
		Launcher.run(run);
		assertShown("tip: 已有报名供应商，不允许撤销招标公告。");
		// The missing success line shows that the refusal stopped the operation, not just that a
		// tip was shown.
		assertFalse(Log.lines().contains("success: 撤销招标公告成功。"));
	}
}
