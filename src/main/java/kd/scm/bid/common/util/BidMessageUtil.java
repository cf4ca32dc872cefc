/*
 * Notifies suppliers that a bid opening is finished. sendMsgByBidOpen takes the notify type
 * configured for the confirmopen scene on the app's bid-open entity and checks the app's message
 * switch. It then gathers the admin users of every supplier entry flagged as tendered, across all
 * sections, and sends them one shared message titled with the project name.
 */
package kd.scm.bid.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.scm.bid.formplugin.bill.helper.OrgUnitHelper;
import kd.scm.bid.formplugin.bill.helper.SystemParamHelper;

/**
 * 招标业务消息
 */
public class BidMessageUtil {

	/** 开标确认的消息场景 */
	private static final String SCENE_CONFIRM_OPEN = "confirmopen";

	/**
	 * 开标确认后通知已投标的供应商（管理员用户）开标完成。
	 * 应用的消息开关（系统参数 msg）未开启或消息模板未配置提醒方式时不发送。
	 *
	 * @param appId 应用
	 * @param bidOpen 开标单
	 */
	public static void sendMsgByBidOpen(String appId, DynamicObject bidOpen) {
		// For example, app rebm gives rebm_bidopen; the same key is used for the notify type
		// lookup and as the message's entity.
		String entityNumber = appId + "_bidopen";
		String notifyType = MessageChannelUtil.getNotifyType(SCENE_CONFIRM_OPEN, entityNumber);
		if (StringUtils.isEmpty(notifyType)) {
			return;
		}
		if (!SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "msg")) {
			return;
		}
		// The linked set keeps first-seen order and drops repeats, so a supplier tendering in
		// several sections, or two suppliers with one admin, produces only one recipient.
		Set<Long> receiveUserIds = new LinkedHashSet<>();
		for (DynamicObject section : bidOpen.getDynamicObjectCollection("bidsection")) {
			for (DynamicObject supplierEntry : section.getDynamicObjectCollection("supplierentry")) {
				DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
				if (supplier == null || !supplierEntry.getBoolean("supplier_istender")) {
					continue;
				}
				Long supplierId = (Long) supplier.getPkValue();
				// rebm suppliers are mapped to platform suppliers first. A supplier with no
				// mapping, or with no admin user, adds no recipient.
				if ("rebm".equals(appId)) {
					DynamicObject sysSupplier = SupplierHelper.getSysSupByRESMSup(supplierId);
					if (sysSupplier == null) {
						continue;
					}
					supplierId = (Long) sysSupplier.getPkValue();
				}
				Long adminUserId = SupplierHelper.listAdminUserIdBySupplier(supplierId);
				if (adminUserId != null && adminUserId != 0L) {
					receiveUserIds.add(adminUserId);
				}
			}
		}
		if (receiveUserIds.isEmpty()) {
			return;
		}
		DynamicObject bidProject = bidOpen.getDynamicObject("bidproject");
		// A missing project yields an empty name, so the title is the fixed sentence with nothing
		// in front of it.
		String projectName = bidProject == null ? "" : bidProject.getString("name");

		MessageInfo messageInfo = new MessageInfo();
		messageInfo.setType("message");
		messageInfo.setSenderId(Long.parseLong(RequestContext.get().getUserId()));
		messageInfo.setSenderName(RequestContext.get().getUserName());
		List<Long> userIds = new ArrayList<>(receiveUserIds);
		messageInfo.setUserIds(userIds);
		messageInfo.setBizDataId((Long) bidOpen.getPkValue());
		messageInfo.setEntityNumber(entityNumber);
		messageInfo.setOperation(SCENE_CONFIRM_OPEN);
		messageInfo.setTitle(String.format(ResManager.loadKDString("%s已完成开标。", "BidMessageUtil_0",
				"scm-bid-common", new Object[0]), projectName));
		messageInfo.setTplScene(SCENE_CONFIRM_OPEN);
		messageInfo.setNotifyType(notifyType);
		MessageCenterServiceHelper.sendMessage(messageInfo);
	}
}
