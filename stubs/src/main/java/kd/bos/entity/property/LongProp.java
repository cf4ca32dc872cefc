// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity.property;

/** A long field; the reference-id property of a base data field is one. */
public class LongProp extends FieldProp {

	public LongProp() {
		setPropertyType(Long.class);
	}

	/** A long field; the flag says whether it is a reference id (the stand-in keeps no difference). */
	public LongProp(boolean refId) {
		this();
	}
}
