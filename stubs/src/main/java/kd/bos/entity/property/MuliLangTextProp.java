// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity.property;

/** A multi-language text field: it holds a LocaleString. */
public class MuliLangTextProp extends TextProp {

	public MuliLangTextProp() {
		setPropertyType(kd.bos.dataentity.entity.LocaleString.class);
	}
}
