// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity;

/** The type of a form's main entity. */
public class MainEntityType extends EntityType {

	public MainEntityType(String name) {
		super(name);
	}
}
