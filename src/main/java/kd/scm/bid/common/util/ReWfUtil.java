/*
 * Checks whether a bill entity has a workflow it can start, in two lookups. It first loads the
 * published, non-discarded models bound to the form, then searches the cached process definitions
 * for an enabled one with the same form and one of those model keys.
 */
package kd.scm.bid.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 工作流
 */
public class ReWfUtil {

	/**
	 * 单据是否有已发布、未废弃且已启用的审批流程
	 *
	 * @param formId 单据标识
	 */
	public static boolean hasEableProcess(String formId) {
		QFilter modelFilter = new QFilter("entrabill", "=", formId).and("publish", "=", true).and("discard", "=",
				false);
		DynamicObject[] models = BusinessDataServiceHelper.load("wf_model", "key,entrabill,publish,discard",
				modelFilter.toArray());
		// With no usable model, the definition lookup is skipped.
		if (models == null || models.length == 0) {
			return false;
		}
		List<String> processKeys = new ArrayList<>(models.length);
		for (DynamicObject model : models) {
			processKeys.add(String.valueOf(model.get("key")));
		}
		// The definition's enable field is compared with the string "enable", not a boolean; the
		// key filter ties each definition to one of the models found above.
		QFilter definitionFilter = new QFilter("entrabill", "=", formId).and("enable", "=", "enable").and("key",
				"in", processKeys);
		Map<Object, DynamicObject> definitions = BusinessDataServiceHelper.loadFromCache("wf_processdefinition",
				"key,entrabill,enable", definitionFilter.toArray());
		// Any match is enough; the number of definitions does not matter.
		return definitions != null && !definitions.isEmpty();
	}
}
