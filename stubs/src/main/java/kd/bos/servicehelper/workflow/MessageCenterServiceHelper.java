// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.message.api.IMsgEventListener;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import standin.Log;
import standin.Settings;
import standin.Store;

/**
 * The message center: messages sent are recorded and printed, kept in its tables t_wf_message and
 * t_wf_msgreceiver, and the send-result listeners the run names (parameter "messagecenter.listeners", class
 * names) are told each message that was sent (subSuccessMsgInfo).
 */
public class MessageCenterServiceHelper {

	private static final List<MessageInfo> SENT = new ArrayList<MessageInfo>();

	public static synchronized void sendMessage(MessageInfo message) {
		SENT.add(message);
		Log.line("message", String.valueOf(message));
		Long msgId = Long.valueOf(Store.nextId());
		String channels = message.getNotifyType() == null ? "mcenter" : message.getNotifyType();
		DB.execute(null, "CREATE TABLE IF NOT EXISTS t_wf_message (fid BIGINT, fsender VARCHAR(255), fbizdataid BIGINT,"
				+ " fchannels VARCHAR(255), fcontent_tag VARCHAR(4000), fcontent_summary VARCHAR(4000), fentitynumber VARCHAR(255))");
		DB.execute(null, "CREATE TABLE IF NOT EXISTS t_wf_msgreceiver (fmessageid BIGINT, freceiverid BIGINT)");
		DB.execute(null, "INSERT INTO t_wf_message VALUES (?, ?, ?, ?, ?, ?, ?)", new Object[] {msgId,
				message.getSenderId() == null ? null : String.valueOf(message.getSenderId()), message.getBizDataId(), channels,
				message.getTitle(), message.getContent() == null ? "" : message.getContent(), message.getEntityNumber()});
		for (Long receiver : message.getUserIds()) {
			DB.execute(null, "INSERT INTO t_wf_msgreceiver VALUES (?, ?)", new Object[] {msgId, receiver});
		}
		Object listeners = Settings.param("messagecenter.listeners");
		if (!(listeners instanceof List)) {
			return;
		}
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("channels", channels);
		for (Object className : (List<?>) listeners) {
			IMsgEventListener listener;
			try {
				listener = (IMsgEventListener) Class.forName(String.valueOf(className)).newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("cannot create message listener " + className, e);
			}
			Log.line("event", "subSuccessMsgInfo " + msgId + " " + className);
			listener.subSuccessMsgInfo(msgId, data);
		}
	}

	/** Stand-in helper: the messages sent so far (oldest first). */
	public static synchronized List<MessageInfo> sent() {
		return new ArrayList<MessageInfo>(SENT);
	}

	/** Stand-in helper: forgets the messages sent (a new run). */
	public static synchronized void clear() {
		SENT.clear();
	}
}
