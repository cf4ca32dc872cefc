// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity.report;

/** The style of a report column. */
public class ColumnStyle {

	private String textAlign;

	public void setTextAlign(String textAlign) {
		this.textAlign = textAlign;
	}
}
