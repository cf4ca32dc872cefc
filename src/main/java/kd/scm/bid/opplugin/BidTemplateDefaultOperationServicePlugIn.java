/*
 * Clears the default flag on every other template with the same org and type as each template in
 * the operation. It then saves them within the same transaction, so that at most one of them stays
 * marked default.
 */
package kd.scm.bid.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @description 模板设为默认：同一采购组织、同一模板类型下只有一个默认模板，其余默认模板取消默认
 */
public class BidTemplateDefaultOperationServicePlugIn extends AbstractOperationServicePlugIn {

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		for (DynamicObject template : e.getDataEntities()) {
			QFilter filter = new QFilter("default", "=", true);
			// The template must have its org and type set; a null one throws NullPointerException
			// here.
			filter.and(new QFilter("org", "=", template.getDynamicObject("org").getPkValue()));
			filter.and(new QFilter("type", "=", template.getDynamicObject("type").getPkValue()));
			filter.and(new QFilter("id", "!=", template.getPkValue()));
			// Only id and default are loaded, which is all that clearing the flag needs.
			DynamicObject[] others = BusinessDataServiceHelper.load("bid_templatemanage", "id,default", new QFilter[] { filter });
			for (DynamicObject other : others) {
				other.set("default", false);
			}
			SaveServiceHelper.save(others);
		}
	}
}
