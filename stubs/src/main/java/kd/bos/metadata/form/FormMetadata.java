// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.metadata.form;

/** The design metadata of a form: its id and the id of the entity it edits. */
public class FormMetadata {

	private final String id;
	private final String entityId;

	public FormMetadata(String id, String entityId) {
		this.id = id;
		this.entityId = entityId;
	}

	public String getId() {
		return id;
	}

	public String getEntityId() {
		return entityId;
	}
}
