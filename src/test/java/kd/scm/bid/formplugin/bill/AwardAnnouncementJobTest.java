/*
 * Tests for the award announcement: released from the decision list, then listed, found on the
 * portal, opened from the card and previewed. Jobs are read through BidDecisionJobTest.run and run
 * by Launcher. The checks read the bid_announcement rows that Store wrote or loads, and the Log
 * lines; the helper line picks the first line with a given prefix. The last test chains two runs:
 * it takes the section id from a released announcement and puts it into the portal job's data.
 */
package kd.scm.bid.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Launcher;
import standin.Log;
import standin.Store;

/** J38: the award announcement published from the decision list, and its public list, portal and card. */
class AwardAnnouncementJobTest {

	/**
	 * Returns the first logged line that starts with prefix, or null when none does; the tests
	 * that call contains on the result then fail with a NullPointerException.
	 */
	private static String line(String prefix) {
		for (String line : Log.lines()) {
			if (line.startsWith(prefix)) {
				return line;
			}
		}
		return null;
	}

	@Test
	void publishedForTheChosenSectionWithItsWinner() throws Exception {
		Launcher.run(BidDecisionJobTest.run("J38-award-release.json"));
		List<DynamicObject> saved = Store.written().get("bid_announcement");
		assertEquals(1, saved.size());
		DynamicObject announcement = saved.get(0);
		// annotype "decision" and publishstatus "L" are the values a released award carries in
		// this job.
		assertEquals("decision", announcement.getString("annotype"));
		assertEquals("L", announcement.getString("publishstatus"));
		assertEquals("丙机电公司", announcement.getString("winorgname"));
		assertEquals("厂区改造二标段 机电中标结果公示", announcement.getLocaleString("annotitle").getLocaleValue());
		// The amount is formatted with a yen sign, grouping and two decimals, so 76000 appears as
		// ¥76,000.00.
		assertTrue(announcement.getString("content").contains("中标金额：¥76,000.00"), announcement.getString("content"));
		assertTrue(Log.lines().contains("success: 发布中标公告成功。"));
		// the section published is left out the next time
		String last = Log.lines().stream().filter(l -> l.startsWith("showForm: bid_annosection")).reduce((x, y) -> y).get();
		assertTrue(last.contains("一标段 土建"));
		assertFalse(last.contains("二标段 机电"));
	}

	@Test
	void releaseFromAnUnauditedDecisionIsRefused() throws Exception {
		Launcher.run(BidDecisionJobTest.run("J38-award-release-mistake.json"));
		assertTrue(Log.lines().contains("tip: 您选择的记录非已审批状态，不允许发布中标公告。"));
		// After the refusal, no form of any kind is opened.
		assertEquals(null, line("showForm:"));
	}

	@Test
	void publicListShowsReleasedAwardsAndCountsReads() throws Exception {
		Launcher.run(BidDecisionJobTest.run("J38-award-list.json"));
		// Both listed announcements have publishstatus L.
		assertTrue(line("list: bid_announcement [801 GG-801 L, 802 GG-802 L]") != null, Log.lines().toString());
		// Opening 802 shows its preview with readtimes=1, and the stored count for 802 reaches 1.
		assertTrue(line("showForm: bid_decisionanno_preview (VIEW) params {readtimes=1").contains("pk=802"));
		assertEquals(1, Store.load("bid_announcement", 802L).getInt("readtimes"));
	}

	@Test
	void portalSearchFindsTheReleasedAwardOfItsProjectSection() throws Exception {
		Launcher.run(BidDecisionJobTest.run("J38-award-portal.json"));
		assertTrue(Log.lines().contains("control: entryentity.setCellStyle([name[0] color #2b87f3])"));
		// The preview opened from the portal carries the announcement title in annocomment.
		assertTrue(line("showForm: bid_announcement_preview").contains("annocomment=厂区改造二标段 机电中标结果公示"));
	}

	@Test
	void cardOpensThePreviewAndTheFullList() throws Exception {
		Launcher.run(BidDecisionJobTest.run("J38-award-card.json"));
		assertTrue(line("showForm: bid_decisionanno_preview").contains("pk=801"));
		// The full list opened from the card does not include 803.
		assertFalse(line("list: bid_annowinbid_list").contains("803"));
	}

	@Test
	void awardPreviewShowsTheAnnouncementWithoutTheSignUpCountdown() throws Exception {
		FormView preview = Launcher.run(BidDecisionJobTest.run("J38-award-preview.json")).lastChild("bid_decisionanno_preview");
		// Preview fields hold labelled strings rather than raw values, so a read count of 4 is
		// shown as "浏览次数: 4".
		assertEquals("浏览次数: 4", preview.getModel().getValue("readtimes"));
		assertEquals("招标单位: 华东采购中心", String.valueOf(preview.getModel().getValue("org")));
		assertEquals("采购类型: 工程", preview.getModel().getValue("purtype"));
		// Only the last visibility change for labelap counts, and it hides that label, which the
		// test name calls the sign-up countdown.
		assertEquals("visible: labelap=false", Log.lines().stream().filter(l -> l.startsWith("visible: labelap=")).reduce((x, y) -> y).get());
		// The announcement content reaches the info control as HTML.
		assertTrue(Log.lines().contains("control: info.setConent(<p>中标单位：丙机电公司</p>)"));
	}

	@Test
	void releasedAwardCarriesTheProjectSectionThePortalNames() throws Exception {
		Launcher.run(BidDecisionJobTest.run("J38-award-release-section.json"));
		// The section is stored as a plain number, so it is read through Number.
		Object section = Store.written().get("bid_announcement").get(0).get("section");
		assertEquals(5701L, ((Number) section).longValue());
		JSONObject portal = BidDecisionJobTest.run("J38-award-portal.json");
		JSONObject data = portal.getJSONObject("data");
		// Sets the id of the portal job's first project section to 5701, so that section matches
		// the released announcement.
		data.getJSONArray("bid_project").getJSONObject(0).getJSONArray("bidsection").getJSONObject(0).put("id", 5701);
		data.getJSONArray("bid_announcement").getJSONObject(0).put("section", section);
		FormView view = Launcher.run(portal);
		// The portal entry then shows that section's name.
		assertEquals("厂区改造一标段 土建", view.getModel().getEntryEntity("entryentity").get(0).getString("name"));
	}
}
