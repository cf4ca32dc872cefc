// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.log.api;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/** An operation log entry; its text lists the values set. */
public class AppLogInfo {

	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public void setUserID(Long userId) {
		values.put("user", userId);
	}

	public void setBizAppID(String appId) {
		values.put("app", appId);
	}

	public void setBizObjID(String entityNumber) {
		values.put("entity", entityNumber);
	}

	public void setOrgID(long orgId) {
		values.put("org", orgId);
	}

	public void setOpTime(Date time) {
		values.put("time", time);
	}

	public void setClientType(String clientType) {
		values.put("clientType", clientType);
	}

	public void setClientIP(String ip) {
		values.put("ip", ip);
	}

	public void setClientName(String clientName) {
		values.put("clientName", clientName);
	}

	public void setOpName(String opName) {
		values.put("op", opName);
	}

	public void setOpDescription(String description) {
		values.put("description", description);
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
