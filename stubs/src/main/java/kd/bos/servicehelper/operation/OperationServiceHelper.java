// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import standin.Store;

/**
 * Runs the platform's standard operations on objects: save stores them; submit, audit, unsubmit and
 * unaudit set billstatus to B, C, A, A and store them; delete removes them. Other operation keys store them.
 */
public class OperationServiceHelper {

	public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] dataEntities,
			OperateOption option) {
		OperationResult result = new OperationResult();
		result.setSuccess(true);
		if (dataEntities == null) {
			return result;
		}
		for (DynamicObject obj : dataEntities) {
			if (obj == null) {
				continue;
			}
			String status = statusAfter(operationKey);
			if (status != null) {
				obj.set("billstatus", status);
			}
			if ("delete".equals(operationKey)) {
				Store.delete(entityName, obj.getPkValue());
			} else if (entityName == null || entityName.equals(obj.getDataEntityType().getName())) {
				Store.save(obj);
			} else {
				DynamicObject copy = Store.newObject(entityName);
				Store.copyValues(obj, copy);
				copy.set("id", obj.getPkValue());
				Store.save(copy);
				obj.set("id", copy.getPkValue());
			}
			result.getSuccessPkIds().add(obj.getPkValue());
		}
		return result;
	}

	static String statusAfter(String operationKey) {
		if ("submit".equals(operationKey)) {
			return "B";
		}
		if ("audit".equals(operationKey)) {
			return "C";
		}
		if ("unsubmit".equals(operationKey) || "unaudit".equals(operationKey)) {
			return "A";
		}
		return null;
	}
}
