// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.msg.info.MessageInfo;
import standin.Log;

/** The message center: messages sent are recorded and printed. */
public class MessageCenterServiceHelper {

	private static final List<MessageInfo> SENT = new ArrayList<MessageInfo>();

	public static synchronized void sendMessage(MessageInfo message) {
		SENT.add(message);
		Log.line("message", String.valueOf(message));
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
