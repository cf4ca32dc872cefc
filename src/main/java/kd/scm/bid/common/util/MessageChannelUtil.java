/*
 * Reads the notify types set on an enabled message template in wf_msg_template for a given scene
 * and bill entity. It returns an empty string when no such template exists or when it has no
 * notify type set.
 */
package kd.scm.bid.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 消息渠道：消息模板按场景与单据配置的提醒方式
 */
public class MessageChannelUtil {

	/** 消息模板 */
	private static final String MSG_TEMPLATE = "wf_msg_template";

	/**
	 * 取启用的消息模板上配置的提醒方式（如 "sms,email"）；未配置模板或未配置提醒方式时为空串，调用方据此不发消息
	 *
	 * @param tplScene 模板场景
	 * @param entityNumber 单据标识
	 */
	public static String getNotifyType(String tplScene, String entityNumber) {
		// queryOne takes a single matching template; all three filters must match, so a disabled
		// template counts as missing.
		DynamicObject template = QueryServiceHelper.queryOne(MSG_TEMPLATE, "notifytype",
				new QFilter[] { new QFilter("scene", "=", tplScene), new QFilter("entitynumber", "=", entityNumber),
						new QFilter("enable", "=", Boolean.TRUE) });
		if (template == null) {
			return "";
		}
		String notifyType = template.getString("notifytype");
		// A null field is turned into "" so callers can test with isEmpty and need no null check.
		return notifyType == null ? "" : notifyType;
	}
}
