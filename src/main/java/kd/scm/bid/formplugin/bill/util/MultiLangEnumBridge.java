/*
 * Keeps a default text with its resource key and project, and looks them up through ResManager in
 * the current language on each loadKDString call.
 */
package kd.scm.bid.formplugin.bill.util;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举项的多语言名称：保存中文原文与资源键，取值时按当前语言加载
 */
public class MultiLangEnumBridge {

	private final String text;
	private final String resourceKey;
	private final String project;

	public MultiLangEnumBridge(String text, String resourceKey, String project) {
		this.text = text;
		this.resourceKey = resourceKey;
		this.project = project;
	}

	public String loadKDString() {
		return ResManager.loadKDString(text, resourceKey, project, new Object[0]);
	}
}
