// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity.property;

import java.math.BigDecimal;

/** A decimal field with its scale (10 unless set). */
public class DecimalProp extends FieldProp {

	private int scale = 10;

	public DecimalProp() {
		setPropertyType(BigDecimal.class);
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}
}
