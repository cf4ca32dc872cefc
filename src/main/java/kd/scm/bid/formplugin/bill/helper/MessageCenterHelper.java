/*
 * Builds message-center notifications for suppliers and operators and sends them one at a time.
 * Callers fill one parameter map. The per-supplier overloads write supplierId and supplierBizUser
 * into that same map and then call a single-send method, so after a loop the map holds the last
 * supplier's values. Each single send first reads the app's "msg" system parameter through
 * SystemParamHelper and returns quietly when it is off. It then picks recipients and can attach a
 * link built from the client URL. The sendMessage methods read the keys pkId and formId, while the
 * sendMessages methods read id and msgentity and also set a notify type.
 */
package kd.scm.bid.formplugin.bill.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.scm.bid.common.util.MessageChannelUtil;

public class MessageCenterHelper {

	/**
	 * Entries whose id is 0 or that have no supplier are skipped. This overload never writes
	 * supplierBizUser, so whatever value is already in param is reused for every entry.
	 */
	public static void sendMessage(Map<String, Object> param, DynamicObjectCollection supplierEntryColl, boolean isUrl){
		for (DynamicObject supplierEntry : supplierEntryColl) {
			if (supplierEntry.getLong("id") != 0 && supplierEntry.getDynamicObject("supplier") != null) {
				param.put("supplierId", (Long) supplierEntry.getDynamicObject("supplier").getPkValue());
				MessageCenterHelper.sendMessage(param, isUrl);
			}
		}
	}
	
	/**
	 * A supplier with no key in supplierBizUsers gets null as its business user, so only the
	 * supplier's admin receives the message.
	 */
	public static void sendMessage(Map<String, Object> param, boolean isUrl, Set<Long> supplierIds, Map supplierBizUsers) {
		for (Long supplierId : supplierIds) {
			param.put("supplierId", supplierId);
			param.put("supplierBizUser", (Long) supplierBizUsers.get(supplierId));
			sendMessage(param, isUrl);
		}
	}
	
	public static void sendMessage(Map<String, Object> param, boolean isUrl){
		// 获取系统参数，判断消息接收开关
		boolean enable = SystemParamHelper.getSystemParameter((String)param.get("appId"), OrgUnitHelper.ROOT_ORG_ID, "msg"); 
		if(!enable)
			return;
		// 初始化消息 messageInfo
		MessageInfo messageInfo=new MessageInfo();
		messageInfo.setType("message");
		// 设置发送方
		messageInfo.setSenderId(Long.parseLong(RequestContext.get().getUserId()));
		messageInfo.setSenderName(RequestContext.get().getUserName());
		// 获取供应商管理员用户Id
		List<Long> receiveUserIds = new ArrayList<Long>();
		// This is 0L when the supplier has no admin user or cannot be loaded, and that 0 is still
		// added as a recipient.
		Long adminUserId = SupplierHelper.listAdminUserIdBySupplier((Long)param.get("supplierId"));
		receiveUserIds.add(adminUserId);
		Long supplierBizUser = (Long)param.get("supplierBizUser");
		// The business user is added only when it is non-null, non-zero and not the admin. For
		// example, with admin 11 and business user 11 the recipients are [11]; with business user
		// 22 they are [11, 22].
		if (supplierBizUser != null && supplierBizUser != 0 && !adminUserId.equals(supplierBizUser)) {
			// 当邀请供应商用户和管理员为非同一人时，添加邀请供应商用户
			receiveUserIds.add(supplierBizUser);
		}
		// 设置接收方
		messageInfo.setUserIds(receiveUserIds);
		// 设置当前查看的单据id
		messageInfo.setBizDataId((Long)param.get("pkId"));
		// 设置entityNumber
		messageInfo.setEntityNumber((String)param.get("formId"));
		// 设置操作
		messageInfo.setOperation((String)param.get("operation"));
		// 设置消息主题 即标题
		messageInfo.setTitle((String)param.get("title"));
		// 设置消息正文 即内容
		messageInfo.setContent((String)param.get("content"));
		// 模板命名空间
		messageInfo.setTplScene((String)param.get("tplScene"));
		// The link is built only when isUrl is true and at least one parameter name is listed.
		// Each name is also used as the key for its value in param.
		List<String> urlParams=(List)param.get("urlParams");
		if(isUrl && urlParams!=null && urlParams.size()>0)
		{
			StringBuilder buf=new StringBuilder();
			String contentUrl=RequestContext.get().getClientUrl();
			buf.append(contentUrl);
			int urlParamIndex=0;
			// 遍历所有参数 添加到url中
			for (String urlParam : urlParams) {
				// The first name opens the query with '?' and later names use '&'. For example,
				// names [id, formId] with values 5 and x give
				// clientUrl?id=5&formId=x&checkRightAppId=appId.
				if(urlParamIndex==0)
				{
					String temp="?"+urlParam+"="+param.get(urlParam);
					buf.append(temp);
				}else
				{
					String temp="&"+urlParam+"="+param.get(urlParam);
					buf.append(temp);
				}
				urlParamIndex++;
			}
			// 添加应用校验
			buf.append("&checkRightAppId=");
			buf.append(param.get("appId"));
			// 设置url
			messageInfo.setContentUrl(buf.toString());
		}
		MessageCenterServiceHelper.sendMessage(messageInfo);
	}
	
	/**
	 * This is the same per-supplier loop as sendMessage, but it goes through sendMessages, so the
	 * message gets the id and msgentity keys and a notify type.
	 */
	public static void sendMessages(HashMap<String, Object> param,
			boolean isUrl, Set<Long> supplierIds, Map<Long, Long> supplierBizUsers) {
		for (Long supplierId : supplierIds) {
			param.put("supplierId", supplierId);
			param.put("supplierBizUser", supplierBizUsers.get(supplierId));
			sendMessages(param, isUrl);
		}
	}
	
	/**
	 * 
	 * sendMessages:根据参数发送消息. <br/>
	 *
	 * @param param
	 *            appId:应用标识
	 *            id:业务主单据id
	 *            msgentity:消息实体编码
	 *            供应商用户Id：supplierBizUser
	 *            供应商Id：supplierId
	 *            operation：操作
	 *            title：标题
	 *            content：内容
	 *            tplScene：消息模板所属编码
	 *            urlParams：url参数名列表
	 * @param isUrl 是否使用url
	 */
	public static void sendMessages(HashMap<String, Object> param, boolean isUrl){
		// 获取系统参数，判断消息接收开关
		boolean enable = SystemParamHelper.getSystemParameter((String) param.get("appId"), OrgUnitHelper.ROOT_ORG_ID, "msg"); 
		// The flow matches sendMessage, except that the business id comes from the key id and the
		// entity number from msgentity.
		if(!enable)
		{
			return;
		}
		//初始化消息 messageInfo
		MessageInfo messageInfo=new MessageInfo();
		messageInfo.setType("message");
		//设置发送方
		messageInfo.setSenderId(Long.parseLong(RequestContext.get().getUserId()));
		messageInfo.setSenderName(RequestContext.get().getUserName());
		//获取接收人信息
		//供应商管理员用户Id
		List<Long> receiveUserIds = new ArrayList<Long>();
		Long adminUserId = SupplierHelper.listAdminUserIdBySupplier((Long)param.get("supplierId"));
		receiveUserIds.add(adminUserId);
		Long supplierBizUser = (Long)param.get("supplierBizUser");
		if (supplierBizUser != null && supplierBizUser != 0 && !adminUserId.equals(supplierBizUser)) {
			//当邀请供应商用户和管理员为非同一人时，添加邀请供应商用户
			receiveUserIds.add(supplierBizUser);
		}
		//设置接收方
		messageInfo.setUserIds(receiveUserIds);
		// 设置当前查看的单据id
		messageInfo.setBizDataId((Long)param.get("id"));
		// 设置entityNumber
		messageInfo.setEntityNumber((String)param.get("msgentity"));
		// 设置操作
		messageInfo.setOperation((String)param.get("operation"));
		// 设置消息主题 即标题
		messageInfo.setTitle((String)param.get("title"));
		//设置消息正文 即内容
		messageInfo.setContent((String)param.get("content"));
		//模板命名空间
		messageInfo.setTplScene((String)param.get("tplScene"));
		List<String> urlParams = (List)param.get("urlParams");
		if(isUrl && urlParams!=null && urlParams.size()>0){
			String contentUrl=RequestContext.get().getClientUrl();
			StringBuilder buf=new StringBuilder();
			buf.append(contentUrl);
			int urlParamIndex=0;
			//遍历所有参数，添加到url中
			for (String urlParam : urlParams) {
				if(urlParamIndex==0){
					String temp="?"+urlParam+"="+param.get(urlParam);
					buf.append(temp);
				}else{
					String temp="&"+urlParam+"="+param.get(urlParam);
					buf.append(temp);
				}
				++urlParamIndex;
			}
			//添加应用校验
			buf.append("&checkRightAppId=");
			buf.append(param.get("appId"));
			//设置url
			messageInfo.setContentUrl(buf.toString());
		}
		// 提醒方式 
		String notifyType = MessageChannelUtil.getNotifyType((String)param.get("tplScene"), (String)param.get("msgentity"));
		// The notify type is looked up from tplScene together with msgentity. The sendMessage path
		// leaves it unset.
		messageInfo.setNotifyType(notifyType);
		MessageCenterServiceHelper.sendMessage(messageInfo);
	}
	
	/**
	 * 
	 * sendMessagesToOpetator: 发送消息给oper人员.<br/>
	 * 
	 * @param param
	 * @param isUrl
	 * @param receiveUserIds
	 */
	public static void sendMessagesToOpetator(HashMap<String, Object> param,
			boolean isUrl, List<Long> receiveUserIds) {
		// 获取系统参数，判断消息接收开关
		boolean enable = SystemParamHelper.getSystemParameter((String) param.get("appId"), OrgUnitHelper.ROOT_ORG_ID,
				"msg");
		// The caller's receiveUserIds list is used unchanged as the recipients, with no supplier
		// admin lookup.
		if (!enable) {
			return;
		}
		// 初始化消息 messageInfo
		MessageInfo messageInfo = new MessageInfo();
		messageInfo.setType("message");
		// 设置发送方
		messageInfo.setSenderId(Long.parseLong(RequestContext.get().getUserId()));
		messageInfo.setSenderName(RequestContext.get().getUserName());
		// 设置接收方
		messageInfo.setUserIds(receiveUserIds);
		// 设置当前查看的单据id
		messageInfo.setBizDataId((Long) param.get("id"));
		// 设置entityNumber
		messageInfo.setEntityNumber((String) param.get("msgentity"));
		// 设置操作
		messageInfo.setOperation((String) param.get("operation"));
		// 设置消息主题 即标题
		messageInfo.setTitle((String) param.get("title"));
		// 设置消息正文 即内容
		messageInfo.setContent((String) param.get("content"));

		// 提醒方式
		String notifyType = MessageChannelUtil.getNotifyType((String) param.get("tplScene"),
				(String) param.get("msgentity"));
		messageInfo.setNotifyType(notifyType);
		// 模板命名空间
		messageInfo.setTplScene((String) param.get("tplScene"));
		List<String> urlParams = (List<String>)param.get("urlParams");
		// The link is built with the same query-string rules as in sendMessages.
		if(isUrl && urlParams!=null && urlParams.size()>0){
			String contentUrl=RequestContext.get().getClientUrl();
			StringBuilder buf=new StringBuilder();
			buf.append(contentUrl);
			int urlParamIndex=0;
			//遍历所有参数，添加到url中
			for (String urlParam : urlParams) {
				if(urlParamIndex==0){
					String temp="?"+urlParam+"="+param.get(urlParam);
					buf.append(temp);
				}else{
					String temp="&"+urlParam+"="+param.get(urlParam);
					buf.append(temp);
				}
				++urlParamIndex;
			}
			//添加应用校验
			buf.append("&checkRightAppId=");
			buf.append(param.get("appId"));
			//设置url
			messageInfo.setContentUrl(buf.toString());
		}
		MessageCenterServiceHelper.sendMessage(messageInfo);
	}
	
	/**
	 * 
	 * sendMessages: 发消息给供应商. <br/>
	 * @param msgParam
	 * @param supplierEntryColl
	 * @param isUrl
	 */
	public static void sendMessages(HashMap<String, Object> msgParam, DynamicObjectCollection supplierEntryColl, boolean isUrl) {
		// Each valid entry overwrites both supplierBizUser (taken from invitationuser.id) and
		// supplierId, so no value carries over from the previous entry.
		for (DynamicObject supplierEntry : supplierEntryColl) {
			if (supplierEntry.getLong("id") != 0 && supplierEntry.getDynamicObject("supplier") != null) {
				msgParam.put("supplierBizUser", supplierEntry.getLong("invitationuser.id"));
				msgParam.put("supplierId", (Long) supplierEntry.getDynamicObject("supplier").getPkValue());
				sendMessages(msgParam, isUrl);
			}
		}
	}
	
	/**
	 * Unlike the collection overload, there is no id or supplier check here. An entry whose
	 * supplier is null makes getPkValue throw a NullPointerException.
	 */
	public static void sendMessages(HashMap<String, Object> msgParam, DynamicObject supplierEntry, boolean isUrl) {
		
		msgParam.put("supplierBizUser", supplierEntry.getLong("invitationuser.id"));
		msgParam.put("supplierId", (Long) supplierEntry.getDynamicObject("supplier").getPkValue());
		sendMessages(msgParam, isUrl);
	}
}
