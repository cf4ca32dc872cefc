// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.message.api;

import java.util.Map;

/** Told by the message center whether a message was delivered on its channels. */
public interface IMsgEventListener {

	void subSuccessMsgInfo(Long msgId, Map<String, Object> data);

	void subFailMsgInfo(Long msgId, Map<String, Object> data);
}
