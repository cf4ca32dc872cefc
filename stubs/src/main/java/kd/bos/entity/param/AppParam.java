// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity.param;

/** What a system parameter is read for: the app, the org view, the org and the account book. */
public class AppParam {

	private final String appId;
	private final String viewType;
	private final Long orgId;
	private final Long actBookId;

	public AppParam(String appId, String viewType, Long orgId, Long actBookId) {
		this.appId = appId;
		this.viewType = viewType;
		this.orgId = orgId;
		this.actBookId = actBookId;
	}

	public String getAppId() {
		return appId;
	}

	public Long getOrgId() {
		return orgId;
	}
}
