// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.workflow.engine.msg.info;

import java.util.ArrayList;
import java.util.List;

/** A message of the message center: who sends it to whom, about which bill, with what title and content. */
public class MessageInfo {

	private String type;
	private Long senderId;
	private String senderName;
	private List<Long> userIds = new ArrayList<Long>();
	private Long bizDataId;
	private String entityNumber;
	private String operation;
	private String title;
	private String content;
	private String messageTitle;
	private String messageContent;
	private String contentUrl;
	private String tplScene;
	private String notifyType;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Long getSenderId() {
		return senderId;
	}

	public void setSenderId(Long senderId) {
		this.senderId = senderId;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public List<Long> getUserIds() {
		return userIds;
	}

	public void setUserIds(List<Long> userIds) {
		this.userIds = userIds;
	}

	public Long getBizDataId() {
		return bizDataId;
	}

	public void setBizDataId(Long bizDataId) {
		this.bizDataId = bizDataId;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setMessageTitle(String messageTitle) {
		this.messageTitle = messageTitle;
	}

	public void setMessageContent(String messageContent) {
		this.messageContent = messageContent;
	}

	public void setContentUrl(String contentUrl) {
		this.contentUrl = contentUrl;
	}

	public void setTplScene(String tplScene) {
		this.tplScene = tplScene;
	}

	public String getNotifyType() {
		return notifyType;
	}

	public void setNotifyType(String notifyType) {
		this.notifyType = notifyType;
	}

	@Override
	public String toString() {
		return "[" + tplScene + "] " + title + " -> " + userIds + " (" + entityNumber + " " + bizDataId + ", "
				+ operation + (notifyType == null ? "" : ", " + notifyType) + ")";
	}
}
