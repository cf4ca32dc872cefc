// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity;

/** The type of a bill entity. */
public class BillEntityType extends MainEntityType {

	public BillEntityType(String name) {
		super(name);
	}
}
