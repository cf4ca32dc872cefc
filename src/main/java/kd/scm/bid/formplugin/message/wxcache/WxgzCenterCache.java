/*
 * Holds process-wide state for WeChat pushes in static fields of this JVM. The access token is
 * reused until one minute before it expires. Two maps remember keys seen within the last day so
 * that repeats can be suppressed. checkHashMsgId and checkMesageReplay both go through markFirst
 * but return opposite senses. The app id, secret and default template come from system properties.
 */
package kd.scm.bid.formplugin.message.wxcache;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.BizLog;
import kd.scm.bid.common.util.messageex.HttpMessageUtil;

/**
 * 微信公众号消息的缓存：接口调用凭证 access_token，以及已处理的消息，避免同一消息重复推送。
 * 公众号配置取系统属性：scm.bid.wx.appid、scm.bid.wx.secret、scm.bid.wx.templateid（默认模板）。
 */
public class WxgzCenterCache {

	private static final String TOKEN_PATH = "https://api.weixin.qq.com/cgi-bin/stable_token";

	/** 已处理消息的保留时长：一天 */
	private static final long KEEP_MILLIS = 24L * 60 * 60 * 1000;

	/** 凭证提前一分钟视为过期 */
	private static final long TOKEN_MARGIN_MILLIS = 60L * 1000;

	/**
	 * Each map holds a key and the millisecond time it was first seen. These maps are concurrent
	 * because markFirst runs without the lock that getAccessToken holds.
	 */
	private static final Map<String, Long> HANDLED_MSG_IDS = new ConcurrentHashMap<>();
	private static final Map<String, Long> HANDLED_REPLAY_KEYS = new ConcurrentHashMap<>();

	/**
	 * Read and written only inside the synchronized getAccessToken.
	 */
	private static String accessToken;
	private static long accessTokenExpireAt;

	/**
	 * 消息是否已处理过；未处理过的记下
	 *
	 * @return 已处理过为 true
	 */
	public static boolean checkHashMsgId(String msgId) {
		// true means the id was already seen, which is the reverse of checkMesageReplay.
		return !markFirst(HANDLED_MSG_IDS, msgId);
	}

	/**
	 * 是否首次推送该内容（同一单据的同一消息只推一次）；首次时记下
	 *
	 * @return 首次为 true，重复为 false
	 */
	public static boolean checkMesageReplay(String key) {
		return markFirst(HANDLED_REPLAY_KEYS, key);
	}

	/**
	 * 公众号的接口调用凭证，过期前复用；取不到时为 null
	 */
	public static synchronized String getAccessToken() {
		// synchronized so that only one thread requests a new token once the cached one has
		// expired.
		long now = System.currentTimeMillis();
		if (accessToken != null && now < accessTokenExpireAt) {
			return accessToken;
		}
		String appId = System.getProperty("scm.bid.wx.appid");
		String secret = System.getProperty("scm.bid.wx.secret");
		// Missing settings give null without a request, and nothing is cached, so the next call
		// checks again.
		if (appId == null || secret == null) {
			BizLog.log("wxgz - scm.bid.wx.appid / scm.bid.wx.secret not set");
			return null;
		}
		JSONObject request = new JSONObject();
		request.put("grant_type", "client_credential");
		request.put("appid", appId);
		request.put("secret", secret);
		try {
			String response = HttpMessageUtil.post(TOKEN_PATH, request.toJSONString());
			JSONObject result = JSONObject.parseObject(response);
			// An error body without access_token is logged and gives null. The expired token stays
			// stored but is not returned.
			String token = result == null ? null : result.getString("access_token");
			if (token == null) {
				BizLog.log("wxgz - get access_token failed: " + response);
				return null;
			}
			Long expiresIn = result.getLong("expires_in");
			// For example, expires_in 7200 gives an expiry of now + 7,200,000 − 60,000 = now +
			// 7,140,000 ms. A missing expires_in also uses 7200 seconds.
			long seconds = expiresIn == null ? 7200L : expiresIn.longValue();
			accessToken = token;
			accessTokenExpireAt = now + seconds * 1000 - TOKEN_MARGIN_MILLIS;
			return accessToken;
		} catch (Exception e) {
			BizLog.log("wxgz - get access_token failed: " + e.getMessage());
			return null;
		}
	}

	/**
	 * 默认的模板消息 id
	 */
	public static String getDefaultMsgId() {
		return System.getProperty("scm.bid.wx.templateid");
	}

	private static boolean markFirst(Map<String, Long> handled, String key) {
		long now = System.currentTimeMillis();
		for (Iterator<Map.Entry<String, Long>> it = handled.entrySet().iterator(); it.hasNext();) {
			// Entries older than a day are removed on every call, so each check walks the whole
			// map.
			if (now - it.next().getValue() > KEEP_MILLIS) {
				it.remove();
			}
		}
		// putIfAbsent is atomic, so among concurrent calls with the same key only one gets true. A
		// null key throws NullPointerException in ConcurrentHashMap.
		return handled.putIfAbsent(key, now) == null;
	}
}
