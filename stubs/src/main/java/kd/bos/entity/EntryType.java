// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity;

/** The row type of an entry (a collection property of an entity). */
public class EntryType extends EntityType {

	public EntryType(String name) {
		super(name);
	}
}
