// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.report.events;

/** A rule that colours the cells of a report column whose row meets a condition. */
public class CellStyleRule {

	private String fieldKey;
	private String foreColor;
	private String condition;

	public String getFieldKey() {
		return fieldKey;
	}

	public void setFieldKey(String fieldKey) {
		this.fieldKey = fieldKey;
	}

	public String getForeColor() {
		return foreColor;
	}

	public void setForeColor(String foreColor) {
		this.foreColor = foreColor;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	@Override
	public String toString() {
		return fieldKey + " " + foreColor + " when " + condition;
	}
}
