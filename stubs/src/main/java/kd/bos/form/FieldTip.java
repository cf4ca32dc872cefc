// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form;

/** A tip shown next to a field: its kind, field key and text. */
public class FieldTip {

	/** The kind of a field tip. */
	public enum FieldTipType {
		Info, Warning, Error
	}

	private final FieldTipType tipType;
	private final String fieldKey;
	private final String tip;

	public FieldTip(FieldTipType tipType, String fieldKey, String tip) {
		this.tipType = tipType;
		this.fieldKey = fieldKey;
		this.tip = tip;
	}

	public String getFieldKey() {
		return fieldKey;
	}

	@Override
	public String toString() {
		return tipType + " " + fieldKey + ": " + tip;
	}
}
