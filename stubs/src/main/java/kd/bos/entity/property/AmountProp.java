// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity.property;

/** An amount field: a decimal field with two decimals. */
public class AmountProp extends DecimalProp {

	public AmountProp() {
		setScale(2);
	}
}
