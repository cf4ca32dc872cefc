/*
 * Tree list plugin that restricts tree nodes by the bill form id the list shows. Both initialize
 * and initializeTree add an entitytypeid condition for that form. Purchase-type trees are the
 * exception in initializeTree: their condition depends on whether the list is opened as a lookup.
 */
package kd.scm.bid.formplugin.bill.util;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

/**
 * <p>此插件为本应用所有单据列表提供通用树列表过滤功能</p>
 * FILTER字段：<br>
 *  <ul>
 * 		<li>entitytypeid</li>
 * 	</ul>
 */
public class CommonTreeFilterPlugin extends StandardTreeListPlugin {

	@Override
	public void initializeTree(EventObject e) {
		super.initializeTree(e);
		//树列表根据所属单据，过滤获取树节点
		String formId = ((ListView) this.getView()).getBillFormId();
		if (StringUtils.isNotBlank(formId)) {
			if (formId.endsWith("_purtype")) {
				ListShowParameter listShowParameter =(ListShowParameter) getView().getFormShowParameter();
				// As a lookup, only enabled nodes of this form are offered. Otherwise the node
				// with number "001" is hidden, and no entitytypeid condition is added in
				// initializeTree.
				if (listShowParameter.isLookUp()) {
					getTreeModel().getTreeFilter().add(new QFilter("entitytypeid",  "=", formId).
							and(new QFilter("enable",  "=", Boolean.TRUE)));
				}else {
					getTreeModel().getTreeFilter().add(new QFilter("number",  "!=", "001"));
				}
			}else {
				getTreeModel().getTreeFilter().add(new QFilter("entitytypeid",  "=", formId));
			}
			
		}
	}
	
	@Override
	public void initialize() {
		super.initialize();
		//按所属单据过滤树节点
		String formId = ((ListView) this.getView()).getBillFormId();
		if (StringUtils.isNotBlank(formId)) {
			// Any non-blank form id adds its entitytypeid condition here, including forms ending
			// in "_purtype".
			getTreeModel().getTreeFilter().add(new QFilter("entitytypeid",  "=", formId));
		}
	}

}
