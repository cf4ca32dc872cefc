// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.metadata.entity;

/** The design metadata of an entity, by its id (the entity number). */
public class EntityMetadata {

	private final String id;

	public EntityMetadata(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
