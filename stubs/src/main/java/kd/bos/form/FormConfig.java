// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form;

/** The configuration of a form: the entity it edits. */
public class FormConfig {

	private final String entityTypeId;

	public FormConfig(String entityTypeId) {
		this.entityTypeId = entityTypeId;
	}

	public String getEntityTypeId() {
		return entityTypeId;
	}
}
