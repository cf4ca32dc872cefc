// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

/** A row of data: its index and the object holding it. */
public class RowDataEntity {

	private final int rowIndex;
	private final DynamicObject dataEntity;

	public RowDataEntity(int rowIndex, DynamicObject dataEntity) {
		this.rowIndex = rowIndex;
		this.dataEntity = dataEntity;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public DynamicObject getDataEntity() {
		return dataEntity;
	}
}
