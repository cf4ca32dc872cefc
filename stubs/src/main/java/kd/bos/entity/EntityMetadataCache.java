// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity;

import standin.FormMeta;

/** Entity types by entity number, from the form metadata. */
public class EntityMetadataCache {

	public static MainEntityType getDataEntityType(String entityNumber) {
		return FormMeta.entityType(entityNumber);
	}
}
