// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.metadata.entity.commonfield;

/** The design of a text field. */
public class TextField extends Field {

	public void setMaxLength(int maxLength) {
		meta.put("maxLength", Integer.valueOf(maxLength));
	}
}
