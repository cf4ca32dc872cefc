// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity.property;

/** A large text field with a maximum length. */
public class LargeTextProp extends TextProp {

	private int maxLenth;

	public void setMaxLenth(int maxLenth) {
		this.maxLenth = maxLenth;
	}
}
