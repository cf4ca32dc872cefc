// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity.qing;

import java.util.ArrayList;
import java.util.List;

/** What data a form gives Qing analysis: its entities and their fields. */
public class QingMeta {

	private final List<EntryEntity> entryEntities = new ArrayList<EntryEntity>();
	private final List<Field> columns = new ArrayList<Field>();

	public void addEntryEntity(EntryEntity entity) {
		entryEntities.add(entity);
	}

	public void addColumn(Field column) {
		columns.add(column);
	}

	public List<Field> getColumns() {
		return columns;
	}
}
