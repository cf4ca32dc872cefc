/*
 * Sends business messages through the platform message center, using a parameter map that carries
 * the bill, the text, the template scene and optional URL parameters. Each public entry point
 * first checks the application's "msg" switch (isMsgEnable) and returns quietly when it is off.
 * The entry points then settle the receivers and the notify types in different ways, but all of
 * them end in send. send builds one MessageInfo from the map and the current request user. When
 * asked, it also adds a link made from the client URL and the listed parameters.
 */
package kd.scm.bid.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.scm.bid.formplugin.bill.helper.OrgUnitHelper;
import kd.scm.bid.formplugin.bill.helper.SystemParamHelper;

/**
 * 消息中心：按消息参数发送业务消息。
 * 消息参数：appId 应用、id 业务单据 id、msgentity 单据标识、operation 操作、title 标题、content 内容、
 * tplScene 模板场景、urlParams url 参数名列表（参数值也在消息参数中）、supplierId 供应商、supplierBizUser 供应商业务用户。
 * 应用的系统参数 msg（消息开关）未开启时不发送。
 */
public class MessageCenterHelper {

	/**
	 * 逐个供应商发送给其管理员和业务用户（同 bill.helper.MessageCenterHelper）
	 */
	public static void sendMessages(HashMap<String, Object> param, boolean isUrl, Set<Long> supplierIds,
			Map<Long, Long> supplierBizUsers) {
		// Goes straight to the bill-helper version, so the message switch and the per-supplier
		// loop are handled there and not by isMsgEnable below.
		kd.scm.bid.formplugin.bill.helper.MessageCenterHelper.sendMessages(param, isUrl, supplierIds, supplierBizUsers);
	}

	/**
	 * 发送给消息参数中供应商（supplierId）的管理员，以及不同于管理员的供应商业务用户（supplierBizUser）；
	 * 地产招采（rebm）的供应商为寻源供应商，先取其注册供应商。提醒方式为空时不发送。
	 */
	public static void sendMessages(HashMap<String, Object> param, boolean isUrl, String appId, String notifyTypes) {
		// Both guards run before any supplier lookup, so an empty notify-type string or a
		// switched-off application costs no queries.
		if (StringUtils.isEmpty(notifyTypes) || !isMsgEnable(param)) {
			return;
		}
		Long supplierId = (Long) param.get("supplierId");
		// Only for rebm the supplierId is a sourcing supplier, and it is swapped for its
		// registered supplier; with no registered supplier, nobody can be resolved and nothing is
		// sent.
		if ("rebm".equals(appId)) {
			DynamicObject sysSupplier = SupplierHelper.getSysSupByRESMSup(supplierId);
			if (sysSupplier == null) {
				return;
			}
			supplierId = (Long) sysSupplier.getPkValue();
		}
		List<Long> receiveUserIds = new ArrayList<Long>();
		// A null or 0 admin id means the supplier has no admin user, so no admin receiver is
		// added.
		Long adminUserId = SupplierHelper.listAdminUserIdBySupplier(supplierId);
		if (adminUserId != null && adminUserId != 0L) {
			receiveUserIds.add(adminUserId);
		}
		Long supplierBizUser = (Long) param.get("supplierBizUser");
		// The business user is skipped when it equals the admin, so the same user is not listed
		// twice; for example, admin 501 and bizUser 501 give [501], and bizUser 502 gives [501,
		// 502].
		if (supplierBizUser != null && supplierBizUser != 0 && !supplierBizUser.equals(adminUserId)) {
			receiveUserIds.add(supplierBizUser);
		}
		// Without a receiver, send is never called.
		if (receiveUserIds.isEmpty()) {
			return;
		}
		send(param, isUrl, receiveUserIds, notifyTypes);
	}

	/**
	 * 发送给指定用户，提醒方式取消息模板的配置
	 */
	public static void sendMessages(HashMap<String, Object> param, boolean isUrl, List<Long> receiveUserIds) {
		if (!isMsgEnable(param)) {
			return;
		}
		// The notify type comes from the enabled template for this scene and entity; it can be an
		// empty string, which is still passed on to send.
		String notifyType = MessageChannelUtil.getNotifyType((String) param.get("tplScene"),
				(String) param.get("msgentity"));
		send(param, isUrl, receiveUserIds, notifyType);
	}

	/**
	 * 按给定的提醒方式发送给指定用户（经办人、联系人）
	 */
	public static void sendMessagesToOpetator(HashMap<String, Object> param, boolean isUrl, List<Long> receiveUserIds,
			String notifyTypes) {
		if (!isMsgEnable(param)) {
			return;
		}
		send(param, isUrl, receiveUserIds, notifyTypes);
	}

	private static boolean isMsgEnable(HashMap<String, Object> param) {
		return SystemParamHelper.getSystemParameter((String) param.get("appId"), OrgUnitHelper.ROOT_ORG_ID, "msg");
	}

	private static void send(HashMap<String, Object> param, boolean isUrl, List<Long> receiveUserIds,
			String notifyType) {
		MessageInfo messageInfo = new MessageInfo();
		messageInfo.setType("message");
		// The sender is whoever is making the current request, so the user id in RequestContext
		// must be numeric or parseLong throws.
		messageInfo.setSenderId(Long.parseLong(RequestContext.get().getUserId()));
		messageInfo.setSenderName(RequestContext.get().getUserName());
		messageInfo.setUserIds(receiveUserIds);
		messageInfo.setBizDataId((Long) param.get("id"));
		messageInfo.setEntityNumber((String) param.get("msgentity"));
		messageInfo.setOperation((String) param.get("operation"));
		messageInfo.setTitle((String) param.get("title"));
		messageInfo.setContent((String) param.get("content"));
		messageInfo.setTplScene((String) param.get("tplScene"));
		messageInfo.setNotifyType(notifyType);
		@SuppressWarnings("unchecked")
		List<String> urlParams = (List<String>) param.get("urlParams");
		// The link is built only when isUrl is true and urlParams is non-empty; otherwise the
		// message has no content URL.
		if (isUrl && urlParams != null && urlParams.size() > 0) {
			StringBuilder buf = new StringBuilder();
			buf.append(RequestContext.get().getClientUrl());
			int urlParamIndex = 0;
			// 遍历所有参数，添加到url中
			for (String urlParam : urlParams) {
				// The first parameter opens the query string with '?' and each later one adds '&'.
				buf.append(urlParamIndex == 0 ? '?' : '&');
				// Each value is looked up in the same map under its own name; for example,
				// urlParams [billId, formId] gives clientUrl?billId=<id>&formId=<form> and then
				// checkRightAppId.
				buf.append(urlParam).append('=').append(param.get(urlParam));
				urlParamIndex++;
			}
			// 添加应用校验
			buf.append("&checkRightAppId=");
			buf.append(param.get("appId"));
			messageInfo.setContentUrl(buf.toString());
		}
		MessageCenterServiceHelper.sendMessage(messageInfo);
	}
}
