/*
 * Reads an attribute of a global session from the platform session manager, by session id and key.
 */
package kd.scm.bid.common.util;

import kd.bos.session.SessionManager;

/**
 * 会话缓存中的数据
 */
public class CacheMCData {

	/**
	 * 取全局会话中保存的属性（如门户注册供应商的 registeredid），没有时为 null
	 */
	public static String getAttribute(String globalSessionId, String key) {
		return SessionManager.getAttributeFromSession(globalSessionId, key);
	}
}
