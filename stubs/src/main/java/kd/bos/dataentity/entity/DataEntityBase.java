// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.dataentity.entity;

/** Base of the data entities: they have a primary key value. */
public abstract class DataEntityBase {

	public abstract Object getPkValue();
}
