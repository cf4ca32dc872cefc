// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/** The design of a field a plug-in builds at run time: what it is told is kept as its metadata. */
public class Field {

	protected final Map<String, Object> meta = new LinkedHashMap<String, Object>();

	public Field() {
		meta.put("type", getClass().getSimpleName().replaceAll("Field$", ""));
	}

	public String getId() {
		return (String) meta.get("id");
	}

	public void setId(String id) {
		meta.put("id", id);
	}

	public String getKey() {
		return (String) meta.get("key");
	}

	public void setKey(String key) {
		meta.put("key", key);
	}

	public LocaleString getName() {
		return (LocaleString) meta.get("name");
	}

	public void setName(LocaleString name) {
		meta.put("name", name);
	}

	public void setDefValue(String defValue) {
		meta.put("defValue", defValue);
	}

	public void setMustInput(boolean mustInput) {
		meta.put("mustInput", Boolean.valueOf(mustInput));
	}

	/** Stand-in helper: the field's metadata (texts as their text). */
	public Map<String, Object> createMeta() {
		Map<String, Object> copy = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> e : meta.entrySet()) {
			Object v = e.getValue();
			copy.put(e.getKey(), v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : v);
		}
		return copy;
	}
}
