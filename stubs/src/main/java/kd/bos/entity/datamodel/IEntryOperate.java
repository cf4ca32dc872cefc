// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** Entry (grid) operations of a data model. */
public interface IEntryOperate {

	int createNewEntryRow(String entryKey);

	int createNewEntryRow(String entryKey, DynamicObject data);

	int[] batchCreateNewEntryRow(String entryKey, int count);

	int insertEntryRow(String entryKey, int row);

	void deleteEntryRow(String entryKey, int row);

	void deleteEntryRows(String entryKey, int[] rows);

	void deleteEntryData(String entryKey);

	int getEntryRowCount(String entryKey);

	DynamicObjectCollection getEntryEntity(String entryKey);

	DynamicObject getEntryRowEntity(String entryKey, int row);

	int getEntryCurrentRowIndex(String entryKey);

	void setEntryCurrentRowIndex(String entryKey, int row);
}
