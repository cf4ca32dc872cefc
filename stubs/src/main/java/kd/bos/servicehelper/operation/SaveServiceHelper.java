// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import standin.Store;

/** Stores objects (each under its type's entity number). */
public class SaveServiceHelper {

	/** Stores the objects and gives them back (with their ids). */
	public static Object[] save(DynamicObject[] dataEntities) {
		if (dataEntities == null) {
			return new Object[0];
		}
		for (DynamicObject obj : dataEntities) {
			if (obj != null) {
				Store.save(obj);
			}
		}
		return dataEntities;
	}

	public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
		if (dataEntities == null) {
			return new Object[0];
		}
		for (Object obj : dataEntities) {
			if (obj instanceof DynamicObject) {
				Store.save((DynamicObject) obj);
			}
		}
		return dataEntities;
	}

	public static void update(DynamicObject dataEntity) {
		if (dataEntity != null) {
			Store.save(dataEntity);
		}
	}

	public static void update(DynamicObject[] dataEntities) {
		save(dataEntities);
	}

	public static void update(DynamicObjectType type, DynamicObject[] dataEntities) {
		save(dataEntities);
	}

	/** The platform's save operation on the objects. */
	public static OperationResult saveOperate(String entityName, DynamicObject[] dataEntities, OperateOption option) {
		return OperationServiceHelper.executeOperate("save", entityName, dataEntities, option);
	}

	public static OperationResult saveOperate(String entityName, DynamicObject[] dataEntities) {
		return saveOperate(entityName, dataEntities, OperateOption.create());
	}
}
