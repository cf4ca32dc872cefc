package kd.scm.bid.formplugin.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.scm.bid.formplugin.JobRun;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import standin.HttpStandIn;
import standin.Launcher;

/**
 * J47: messages of the message center's mcenter channel reach WeChat, posted through HttpMessageUtil to the
 * loopback server (the JDK's HTTP server) that the run starts and names in scm.bid.wx.host.
 */
class WeChatNoticeJobTest {

	static final String SEND = "POST /cgi-bin/message/template/send?access_token=TOKEN-4700 ";

	private static int runs;

	/**
	 * Runs the run file. The message center's ids follow the run's greatest id and WeChat's cache keeps the messages
	 * it handled for a day, so each run here seeds one more user with an id of its own.
	 */
	static void run() throws Exception {
		run(JobRun.read("J47-wechat-notices.json"));
	}

	/** Runs the given copy of the run file, seeded as {@link #run()} says. */
	static void run(JSONObject run) throws Exception {
		runs++;
		run.getJSONObject("data").getJSONArray("bos_user").add(JSON.parseObject("{\"id\": " + (9480000 + runs * 1000) + ", \"name\": \"旁观者\"}"));
		Launcher.run(run);
	}

	static List<JSONObject> posts() {
		return HttpStandIn.requests().stream().filter(r -> r.startsWith(SEND))
				.map(r -> JSON.parseObject(r.substring(SEND.length()))).collect(Collectors.toList());
	}

	static MessageInfo announcement(String channel) {
		MessageInfo message = new MessageInfo();
		message.setEntityNumber("bid_project_announcement");
		message.setBizDataId(4781L);
		message.setTitle("招标公告");
		message.setContent("办公楼改造招标公告已发布");
		message.setNotifyType(channel);
		message.setUserIds(Arrays.asList(4711L));
		return message;
	}

	@Test
	void eachAddedExpertGetsOneTemplateMessage() throws Exception {
		run();
		List<JSONObject> posts = posts();
		assertEquals(2, posts.size());
		assertEquals("oW-4712", posts.get(0).getString("touser"));
		assertEquals("oW-4713", posts.get(1).getString("touser"));
		assertEquals("TPL-4700", posts.get(0).getString("template_id"));
		assertEquals("您好，您已成为办公楼改造招标的评标专家，请及时处理。",
				posts.get(0).getJSONObject("data").getJSONObject("first").getString("value"));
		assertTrue(System.getProperty("scm.bid.wx.host").startsWith("http://127.0.0.1:"));
	}

	@Test
	void expertsAddedToAnOpeningThatHadNoneAreNotified() throws Exception {
		JSONObject run = JobRun.read("J47-wechat-notices.json");
		run.getJSONObject("data").getJSONArray("bid_bidopen").getJSONObject(0).getJSONArray("bidopen_proficient").clear();
		run(run);
		assertEquals(Arrays.asList("oW-4712", "oW-4713"), posts().stream().map(p -> p.getString("touser")).collect(Collectors.toList()));
	}

	@Test
	void announcementReachesEveryBoundUserOnce() throws Exception {
		run();
		int before = posts().size();
		MessageCenterServiceHelper.sendMessage(announcement("mcenter"));
		List<JSONObject> posts = posts().subList(before, posts().size());
		assertEquals(Arrays.asList("oW-4711", "oW-4712", "oW-4713"), posts.stream().map(p -> p.getString("touser")).collect(Collectors.toList()));
		assertEquals("招标公告", posts.get(0).getJSONObject("data").getJSONObject("keyword1").getString("value"));
		assertEquals("办公楼改造招标公告已发布", posts.get(2).getJSONObject("data").getJSONObject("first").getString("value"));
		// the same message reported again (a failed send's retry) is not forwarded twice
		int after = posts().size();
		new MessageCenterEvenl().subFailMsgInfo(lastMessageId(), null);
		assertEquals(after, posts().size());
	}

	@Test
	void otherChannelsAreNotForwarded() throws Exception {
		run();
		int before = posts().size();
		MessageCenterServiceHelper.sendMessage(announcement("email"));
		assertEquals(before, posts().size());
	}

	static Long lastMessageId() {
		return kd.bos.db.DB.query(null, "select max(fid) from t_wf_message", rs -> {
			rs.next();
			return rs.getLong(1);
		});
	}
}
