// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity.report;

/** The style of one cell of a grid: its row, field and colours. */
public class CellStyle {

	private int row;
	private String fieldKey;
	private String foreColor;
	private String backColor;

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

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

	public void setBackColor(String backColor) {
		this.backColor = backColor;
	}

	@Override
	public String toString() {
		return fieldKey + "[" + row + "]" + (foreColor == null ? "" : " color " + foreColor)
				+ (backColor == null ? "" : " back " + backColor);
	}
}
