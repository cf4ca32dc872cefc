// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

/** The data of an open form: the bill object, its entries, and value changes that reach the plug-ins. */
public interface IDataModel extends IEntryOperate {

	Object getValue(String key);

	Object getValue(String key, int row);

	void setValue(String key, Object value);

	void setValue(String key, Object value, int row);

	DynamicObject getDataEntity();

	DynamicObject getDataEntity(boolean includeEntry);

	MainEntityType getDataEntityType();

	IDataEntityProperty getProperty(String key);

	void setDataChanged(boolean changed);

	boolean getDataChanged();

	boolean isDataChanged();

	void updateCache();

	void beginInit();

	void endInit();

	void createNewData();

	void load(Object pkId);
}
