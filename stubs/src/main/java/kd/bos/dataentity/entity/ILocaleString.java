// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.dataentity.entity;

/** A text with one value per language. */
public interface ILocaleString {

	String getLocaleValue();

	String getLocaleValue_zh_CN();

	String getLocaleValue_en();

	void setItem(String localeId, String value);
}
