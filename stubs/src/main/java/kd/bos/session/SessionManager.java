// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.session;

import com.alibaba.fastjson.JSONObject;

import standin.Settings;

/** The global session's attributes: the run's params under "session" (the run has one session). */
public class SessionManager {

	/**
	 * The session id is ignored in this stub, so every id reads the run's one session; the
	 * platform reads the session the id names.
	 */
	public static String getAttributeFromSession(String globalSessionId, String key) {
		JSONObject session = Settings.params().getJSONObject("session");
		return session == null ? null : session.getString(key);
	}
}
