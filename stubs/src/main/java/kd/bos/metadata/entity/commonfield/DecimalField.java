// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.metadata.entity.commonfield;

/** The design of a decimal field: scale, precision, range, whether zero shows. */
public class DecimalField extends Field {

	public void setScale(int scale) {
		meta.put("scale", Integer.valueOf(scale));
	}

	public void setPrecision(int precision) {
		meta.put("precision", Integer.valueOf(precision));
	}

	public void setZeroShow(boolean zeroShow) {
		meta.put("zeroShow", Boolean.valueOf(zeroShow));
	}

	/** The allowed range, e.g. "[0,100]". */
	public void setDataScope(String dataScope) {
		meta.put("dataScope", dataScope);
	}
}
