// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

/**
 * A multi-language text: values by locale id ("zh_CN", "en", ...). The stand-in runs in zh_CN:
 * {@link #getLocaleValue()} and {@link #toString()} give the zh_CN text, or the first one present.
 */
public class LocaleString extends LinkedHashMap<String, String> implements ILocaleString {

	private static final long serialVersionUID = 1L;

	public static final String ZH_CN = "zh_CN";

	public LocaleString() {
	}

	public LocaleString(String value) {
		setItem(ZH_CN, value);
	}

	/** The text of one locale (a value read from a map of texts by locale: null, or its string). */
	public LocaleString(String localeId, Object value) {
		setItem(localeId, value == null ? null : value.toString());
	}

	@Override
	public String getLocaleValue() {
		String v = get(ZH_CN);
		if (v == null) {
			for (String s : values()) {
				if (s != null) {
					return s;
				}
			}
		}
		return v;
	}

	@Override
	public String getLocaleValue_zh_CN() {
		return get(ZH_CN);
	}

	@Override
	public String getLocaleValue_en() {
		return get("en");
	}

	@Override
	public void setItem(String localeId, String value) {
		put(localeId, value);
	}

	@Override
	/** The text in the current language; null when there is none (a new bill's empty name reads as null). */
	public String toString() {
		return getLocaleValue();
	}
}
