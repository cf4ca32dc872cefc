// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

/** The data entities of a conversion, found by entity key (the entity number of the object or of its entry). */
public class ExtendedDataEntitySet {

	private final List<ExtendedDataEntity> entities = new ArrayList<ExtendedDataEntity>();

	public void add(ExtendedDataEntity entity) {
		entities.add(entity);
	}

	public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
		List<ExtendedDataEntity> found = new ArrayList<ExtendedDataEntity>();
		for (ExtendedDataEntity e : entities) {
			if (e.getDataEntity() != null && entityKey != null
					&& entityKey.equals(e.getDataEntity().getDataEntityType().getName())) {
				found.add(e);
			}
		}
		return found.toArray(new ExtendedDataEntity[0]);
	}
}
