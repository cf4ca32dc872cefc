/*
 * Runs the J16 invitation-letter files through Launcher, then checks what the run left in Store
 * and Log. Store holds the saved letter and its rows per supplier, and the shortlist rows that now
 * point to that letter. Log holds the preview control calls and the messages that were sent. Each
 * test reads its run file through SupplierInvitationJobTest.run, and some tests edit that JSON
 * before they launch. One test calls MessageCenterHelper.sendMessages directly after a launch, so
 * it counts only the Log lines added after that call.
 */
package kd.scm.bid.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.bid.common.util.MessageCenterHelper;
import standin.FormView;
import standin.Launcher;
import standin.Log;
import standin.Store;

/** J16: invitation letters drafted from the template per shortlisted supplier, previewed and sent. */
class InvitationLetterJobTest {

	@Test
	void oneLetterPerSupplierIsSavedPreviewedAndSentToItsUsers() throws Exception {
		// Store.written maps each entity name to the rows saved during the run, so element 0 of
		// bid_invitation is the letter this run drafted.
		Launcher.run(SupplierInvitationJobTest.run("J16-invitation-letter.json"));
		DynamicObject letter = Store.written().get("bid_invitation").get(0);
		assertEquals("园区机电采购邀请函", letter.getString("name"));
		DynamicObjectCollection rows = letter.getDynamicObjectCollection("supplierentry");
		assertEquals(3, rows.size());
		// Row 1 is the template filled in for one supplier: its name, the project, the section
		// with its items, and the contact line, all joined as HTML paragraphs.
		assertEquals("<p>致南方装饰：</p><p>诚邀贵司参加园区机电采购（设备类）投标，采购内容：标段一：冷水机组，冷却塔。</p>"
				+ "<p>联系人：采购员 021-55550001</p>", rows.get(1).getString("content"));
		assertTrue(rows.get(2).getString("content").contains("采购内容：标段二：配电柜。"));
		assertEquals("UNCONFIRM", rows.get(0).getString("invitationstatus"));
		assertEquals(1104L, rows.get(1).getDynamicObject("projectpartner").getLong("id"));
		// Every supplier row in every shortlist section must carry the letter's id and the same
		// UNCONFIRM status, which keeps the shortlist and the letter in step.
		DynamicObject shortlist = Store.written().get("bid_supplierinvitation").get(0);
		for (DynamicObject section : shortlist.getDynamicObjectCollection("bidsection")) {
			for (DynamicObject row : section.getDynamicObjectCollection("supplierentry")) {
				assertEquals("UNCONFIRM", row.getString("invitationstatus"));
				assertEquals(letter.getLong("id"), row.getLong("invitation"));
			}
		}
		List<String> lines = Log.lines();
		// The preview writes each supplier's text into the content control, so only the start of
		// the first supplier's paragraph is matched.
		assertTrue(lines.stream().anyMatch(l -> l.startsWith("control: content.setConent(<p>致东方建设：</p>")), lines.toString());
		String id = letter.getString("id");
		// The id is read as a string so it can be joined into the expected log text; users 1101
		// and 1102 share one message and 1104 gets its own.
		assertTrue(lines.contains("message: [bid_invitation] null -> [1101, 1102] (bid_invitation " + id + ", send, sms,email)"), lines.toString());
		assertTrue(lines.contains("message: [bid_invitation] null -> [1104] (bid_invitation " + id + ", send, sms,email)"));
	}

	@Test
	void aSupplierWithoutAdminUserGetsNoMessageToUserZero() throws Exception {
		Launcher.run(SupplierInvitationJobTest.run("J16-invitation-letter.json"));
		// A recipient list that starts with 0 would show a supplier without an admin user being
		// messaged as user zero; no message line may contain "[0".
		assertTrue(Log.lines().stream().noneMatch(l -> l.startsWith("message:") && l.contains("[0")), Log.lines().toString());
	}

	@Test
	void supplierMessagesSkipAMissingAdminUser() throws Exception {
		Launcher.run(SupplierInvitationJobTest.run("J16-no-permission.json"));
		// Lines logged by the launch itself are skipped by recording the count here and taking
		// only the sub-list after it.
		int before = Log.lines().size();
		// Each pair is a supplier id and the user passed as its business user; the pair with user
		// 0 is expected to log nothing, which gives the two lines checked below.
		for (long[] supplierAndUser : new long[][] {{3001L, 1101L}, {3002L, 1104L}, {3003L, 0L}}) {
			HashMap<String, Object> param = new HashMap<String, Object>();
			param.put("appId", "bid");
			param.put("id", 8101L);
			param.put("msgentity", "bid_invitation");
			param.put("operation", "send");
			param.put("supplierId", supplierAndUser[0]);
			param.put("supplierBizUser", supplierAndUser[1]);
			MessageCenterHelper.sendMessages(param, false, "bid", "sms");
		}
		List<String> sent = Log.lines().subList(before, Log.lines().size());
		assertEquals(2, sent.size(), sent.toString());
		// Supplier 3001 was passed user 1101, yet its message goes to 1102 and 1101 in that order,
		// so the helper adds users beyond the one passed.
		assertEquals("message: [null] null -> [1102, 1101] (bid_invitation 8101, send, sms)", sent.get(0));
		assertEquals("message: [null] null -> [1104] (bid_invitation 8101, send, sms)", sent.get(1));
	}

	@Test
	void sendingNeedsTheConfirmationDeadline() throws Exception {
		JSONObject run = SupplierInvitationJobTest.run("J16-invitation-letter.json");
		// Removing the confirmation deadline from the first project in the run data makes the send
		// operation cancel with a tip and no message.
		run.getJSONObject("data").getJSONArray("bid_project").getJSONObject(0).remove("invitationdeadline");
		Launcher.run(run);
		assertTrue(Log.lines().contains("tip: 邀请函“确认截止时间”不能为空，请在立项调整中设置。"), Log.lines().toString());
		assertTrue(Log.lines().contains("operation: send cancelled"));
		assertTrue(Log.lines().stream().noneMatch(l -> l.startsWith("message:")));
	}

	@Test
	void aLetterOpensFromTheListOnlyWithTheViewPermission() throws Exception {
		FormView denied = Launcher.run(SupplierInvitationJobTest.run("J16-no-permission.json"));
		assertTrue(Log.lines().contains("list: bid_invitation [8101 YQ-001 园区机电采购邀请函] where [bidproject = 5002, entitytypeid = 'bid_invitation']"),
				Log.lines().toString());
		assertTrue(Log.lines().contains("tip: 没有邀请函查看的功能权限"));
		// With only the list permission, the list still loads the letter but no child form opens.
		assertNull(denied.lastChild());
		JSONObject run = SupplierInvitationJobTest.run("J16-no-permission.json");
		// Dropping the permissions key from the same run file lets the row open, and the last
		// child is then a bid_invitation form.
		run.remove("permissions");
		FormView allowed = Launcher.run(run);
		assertEquals("bid_invitation", ((FormView) allowed.lastChild()).getFormShowParameter().getFormId());
	}
}
