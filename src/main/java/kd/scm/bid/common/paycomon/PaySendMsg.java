/*
 * Sends payment notices to bid suppliers through the message center. sendMessage returns early
 * when no notify type is given or when the app's message switch is off. Otherwise it handles each
 * supplier on its own: in rebm it maps the id to a platform supplier, then finds that supplier's
 * admin user and sends one message to that user alone. The caller's msgParam map is also written
 * to, gaining projectId and the current supplierId, so it feeds both the message fields and the
 * link parameters.
 */
package kd.scm.bid.common.paycomon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.scm.bid.common.util.SupplierHelper;
import kd.scm.bid.formplugin.bill.helper.OrgUnitHelper;
import kd.scm.bid.formplugin.bill.helper.SystemParamHelper;

/**
 * 缴费消息：缴费确认、打回、退费时通知供应商
 */
public class PaySendMsg {

	/**
	 * 逐个供应商发送给其管理员用户，消息链接打开供应商的“我的标书”。
	 * 消息参数：id 缴费单 id、msgentity 单据标识、operation 操作、title 标题、content 内容、tplScene 模板场景、
	 * notifyType 提醒方式（为空时不发送）、urlParams url 参数名列表（formId、pkId、supplierId、targetButtonId）。
	 * 应用的消息开关（系统参数 msg）未开启时不发送。
	 *
	 * @param msgParam 消息参数
	 * @param projectId 招标项目 id
	 * @param supplierIds 供应商（地产招采为寻源供应商）
	 * @param appId 应用
	 */
	public static void sendMessage(HashMap<String, Object> msgParam, Long projectId, Set<Long> supplierIds,
			String appId) {
		String notifyType = (String) msgParam.get("notifyType");
		if (StringUtils.isEmpty(notifyType)) {
			return;
		}
		if (!SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "msg")) {
			return;
		}
		msgParam.put("projectId", projectId);
		for (Long supplierId : supplierIds) {
			Long sysSupplierId = supplierId;
			// In rebm each id is mapped to a platform supplier first. An id with no mapping is
			// skipped silently, and so is a supplier with no admin user.
			if ("rebm".equals(appId)) {
				DynamicObject sysSupplier = SupplierHelper.getSysSupByRESMSup(supplierId);
				if (sysSupplier == null) {
					continue;
				}
				sysSupplierId = (Long) sysSupplier.getPkValue();
			}
			Long adminUserId = SupplierHelper.listAdminUserIdBySupplier(sysSupplierId);
			if (adminUserId == null || adminUserId == 0L) {
				continue;
			}
			// The caller's id is stored, not the mapped one, and it is overwritten on every pass,
			// so a supplierId link parameter always names the supplier being sent to.
			msgParam.put("supplierId", supplierId);
			List<Long> receiveUserIds = new ArrayList<>(1);
			receiveUserIds.add(adminUserId);

			MessageInfo messageInfo = new MessageInfo();
			messageInfo.setType("message");
			messageInfo.setSenderId(Long.parseLong(RequestContext.get().getUserId()));
			messageInfo.setSenderName(RequestContext.get().getUserName());
			messageInfo.setUserIds(receiveUserIds);
			messageInfo.setBizDataId((Long) msgParam.get("id"));
			messageInfo.setEntityNumber((String) msgParam.get("msgentity"));
			messageInfo.setOperation((String) msgParam.get("operation"));
			messageInfo.setTitle((String) msgParam.get("title"));
			messageInfo.setContent((String) msgParam.get("content"));
			messageInfo.setTplScene((String) msgParam.get("tplScene"));
			messageInfo.setNotifyType(notifyType);
			@SuppressWarnings("unchecked")
			List<String> urlParams = (List<String>) msgParam.get("urlParams");
			if (urlParams != null && !urlParams.isEmpty()) {
				StringBuilder buf = new StringBuilder(RequestContext.get().getClientUrl());
				for (int i = 0; i < urlParams.size(); i++) {
					String urlParam = urlParams.get(i);
					// For example, urlParams [formId, pkId] with values f and 9 give
					// clientUrl?formId=f&pkId=9, followed by &checkRightAppId and the app id. When
					// there are no URL parameters, no link is set.
					buf.append(i == 0 ? '?' : '&').append(urlParam).append('=').append(msgParam.get(urlParam));
				}
				buf.append("&checkRightAppId=").append(appId);
				messageInfo.setContentUrl(buf.toString());
			}
			MessageCenterServiceHelper.sendMessage(messageInfo);
		}
	}
}
