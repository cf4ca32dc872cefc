/*
 * Holds a WeChat official-account template message whose field names match the JSON keys it is
 * sent with. The data map ties each template keyword to a value-and-color map built by item(); as
 * a TreeMap, it keeps keywords in sorted order.
 */
package kd.scm.bid.formplugin.message;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * 微信公众号模板消息（按 JSON 发送：touser、template_id、url、data）
 */
public class WxTemplateMsg {

	/** 接收者 openid */
	private String touser;
	/** 模板 id */
	private String template_id;
	/** 点击消息跳转的地址 */
	private String url;
	/** 模板数据：关键字 -> {value, color} */
	private TreeMap<String, Object> data;

	/**
	 * 模板数据的一项
	 */
	public static Map<String, String> item(String value, String color) {
		// LinkedHashMap keeps value ahead of color when the map is serialized.
		Map<String, String> item = new LinkedHashMap<>(2);
		item.put("value", value);
		item.put("color", color);
		return item;
	}

	public String getTouser() {
		return touser;
	}

	public void setTouser(String touser) {
		this.touser = touser;
	}

	public String getTemplate_id() {
		return template_id;
	}

	public void setTemplate_id(String template_id) {
		this.template_id = template_id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public TreeMap<String, Object> getData() {
		return data;
	}

	public void setData(TreeMap<String, Object> data) {
		this.data = data;
	}
}
