/*
 * Builds an application log entry for the current request. It records user, org, time, client
 * type, client name and IP from the request context, together with the given operation name,
 * description and entity number.
 */
package kd.scm.bid.formplugin.bill.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 操作日志工具类
 *
 */
public class OperationLogUtil {

	public static AppLogInfo buildLogInfo(final String opName, final String opDescription, final String bizAppId, final String bizEntityNumber) {
		final AppLogInfo logInfo = new AppLogInfo();
		logInfo.setUserID(Long.valueOf(RequestContext.get().getUserId())); // 用户
		String appId = "";
		// The app id is looked up only for a non-blank id other than "bos" (any case); otherwise,
		// or if the app is unknown, an empty string is logged.
		if (StringUtils.isNotBlank((bizAppId)) && !StringUtils.equalsIgnoreCase("bos", bizAppId)) {
			AppInfo appInfo = AppMetadataCache.getAppInfo(bizAppId);
			if (null != appInfo) {
				appId = appInfo.getId();
			}
		}
		logInfo.setBizAppID(appId); // 应用
		logInfo.setBizObjID(bizEntityNumber); // 单据标识
		logInfo.setOrgID(RequestContext.get().getOrgId()); // 操作组织
		logInfo.setOpTime(TimeServiceHelper.now()); // 操作时间
		logInfo.setClientType(RequestContext.get().getClient()); // 客户端类型
		logInfo.setClientIP(RequestContext.get().getLoginIP()); // IP地址
		// The client value is used for both the client type and the client name.
		logInfo.setClientName(RequestContext.get().getClient()); // 客户端名称
		logInfo.setOpName(opName); // 操作名称
		logInfo.setOpDescription(opDescription); //操作描述
		return logInfo;
	}
}
