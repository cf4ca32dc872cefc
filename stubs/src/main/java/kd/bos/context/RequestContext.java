// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.context;

import kd.bos.lang.Lang;
import standin.FileStore;

/** The current user, org and tenant of a request; the launcher sets it from the run file's "user". */
public class RequestContext {

	private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<RequestContext>() {
		@Override
		protected RequestContext initialValue() {
			return new RequestContext();
		}
	};

	private String userId = "1";
	private String userName = "admin";
	private long orgId = 1L;
	private String accountId = "standin";
	private String tenantId = "standin";
	private Lang lang = Lang.zh_CN;

	public static RequestContext get() {
		return CURRENT.get();
	}

	public static void set(RequestContext ctx) {
		CURRENT.set(ctx);
	}

	public String getUserId() {
		return userId;
	}

	public long getCurrUserId() {
		return Long.parseLong(userId);
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	public String getAccountId() {
		return accountId;
	}

	public String getTenantId() {
		return tenantId;
	}

	public Lang getLang() {
		return lang;
	}

	public String getTenantCode() {
		return tenantId;
	}

	/** The client's base url (run param "clientUrl"), ending with "/". */
	public String getClientUrl() {
		return FileStore.clientUrl();
	}

	/** The run has one session. */
	public String getGlobalSessionId() {
		return "standin-session";
	}

	public String getClient() {
		return "WEB";
	}

	public String getLoginIP() {
		return "127.0.0.1";
	}
}
