// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

/** A column of a report: its field, type, width and display settings. */
public class ReportColumn extends AbstractReportColumn {

	private String fieldType;
	private LocaleString width;
	private boolean hyperlink;
	private boolean zeroShow = true;
	private int scale;
	private ColumnStyle style;

	public String getFieldType() {
		return fieldType;
	}

	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}

	public LocaleString getWidth() {
		return width;
	}

	public void setWidth(LocaleString width) {
		this.width = width;
	}

	public void setHyperlink(boolean hyperlink) {
		this.hyperlink = hyperlink;
	}

	public void setZeroShow(boolean zeroShow) {
		this.zeroShow = zeroShow;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public ColumnStyle getStyle() {
		return style;
	}

	public void setStyle(ColumnStyle style) {
		this.style = style;
	}
}
