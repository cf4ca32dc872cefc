// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.entity.MainEntityType;

/**
 * The metadata of one form, read from forms/&lt;formId&gt;.json on the class path: the entity it edits,
 * its kind, the plug-ins bound to it, its fields and entries, controls and operations (with those of the form it
 * "inherits", as an extended form on the platform).
 */
public final class FormMeta {

	private static final Map<String, FormMeta> CACHE = new HashMap<String, FormMeta>();
	private static final Map<String, MainEntityType> TYPES = new HashMap<String, MainEntityType>();

	private final String formId;
	private final JSONObject json;
	/** field key -> its definition; entry fields carry "_entry". */
	private final Map<String, JSONObject> fields = new java.util.LinkedHashMap<String, JSONObject>();

	private FormMeta(String formId, JSONObject json) {
		this.formId = formId;
		this.json = json;
		JSONObject header = json.getJSONObject("fields");
		if (header != null) {
			for (String key : header.keySet()) {
				fields.put(key, header.getJSONObject(key));
			}
		}
		JSONObject entries = entries();
		for (String entry : entries.keySet()) {
			JSONObject entryFields = entries.getJSONObject(entry).getJSONObject("fields");
			if (entryFields == null) {
				continue;
			}
			for (String key : entryFields.keySet()) {
				if (fields.containsKey(key)) {
					// the platform refuses metadata that declares one field key twice
					String first = fields.get(key).getString("_entry");
					throw new IllegalStateException("form " + formId + " declares the field " + key + " twice: in "
							+ (first == null ? "the header" : "entry " + first) + " and in entry " + entry);
				}
				JSONObject def = entryFields.getJSONObject(key).clone();
				def.put("_entry", entry);
				fields.put(key, def);
			}
		}
	}

	/** The metadata of a form, or null when no file describes it. */
	public static synchronized FormMeta get(String formId) {
		if (formId == null) {
			return null;
		}
		if (!CACHE.containsKey(formId)) {
			CACHE.put(formId, read(formId));
		}
		return CACHE.get(formId);
	}

	private static FormMeta read(String formId) {
		InputStream in = FormMeta.class.getResourceAsStream("/forms/" + formId + ".json");
		if (in == null) {
			return null;
		}
		try {
			byte[] bytes = readAll(in);
			// in the order of the file, as the platform keeps a form's fields
			JSONObject json = JSON.parseObject(new String(bytes, StandardCharsets.UTF_8), Feature.OrderedField);
			inherit(json, get(json.getString("inherits")));
			return new FormMeta(formId, json);
		} catch (IOException e) {
			throw new IllegalStateException("cannot read form " + formId, e);
		}
	}

	/** A form that inherits another's metadata has its fields, entries, controls and operations, beside its own. */
	private static void inherit(JSONObject json, FormMeta base) {
		if (base == null) {
			return;
		}
		for (String part : new String[] {"fields", "entries", "controls", "operations"}) {
			JSONObject merged = base.json.getJSONObject(part) == null ? new JSONObject(true)
					: base.json.getJSONObject(part).clone();
			if (json.getJSONObject(part) != null) {
				merged.putAll(json.getJSONObject(part));
			}
			json.put(part, merged);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/** The entity type of an entity number (one instance per number). */
	public static synchronized MainEntityType entityType(String entityNumber) {
		MainEntityType type = TYPES.get(entityNumber);
		if (type == null) {
			// a bill's type is a BillEntityType (list plug-ins cast to it); base data keeps the plain type
			FormMeta meta = get(entityNumber);
			type = meta != null && "base".equals(meta.getKind()) ? new MainEntityType(entityNumber)
					: new kd.bos.entity.BillEntityType(entityNumber);
			TYPES.put(entityNumber, type);
		}
		return type;
	}

	/** The metadata of the form that edits an entity, when one is described. */
	public static FormMeta ofEntity(String entityNumber) {
		return get(entityNumber);
	}

	public String getFormId() {
		return formId;
	}

	public String getEntity() {
		return json.containsKey("entity") ? json.getString("entity") : formId;
	}

	public String getKind() {
		return json.containsKey("kind") ? json.getString("kind") : "bill";
	}

	/** The field the standard operations set the status in: "status" for base data, "billstatus" for bills. */
	public String statusField() {
		return "base".equals(getKind()) ? "status" : "billstatus";
	}

	public String getCaption() {
		return json.getString("caption");
	}

	public List<String> getPlugins() {
		return strings("plugins");
	}

	public List<String> getListPlugins() {
		return strings("listPlugins");
	}

	private List<String> strings(String name) {
		List<String> list = new ArrayList<String>();
		if (json.getJSONArray(name) != null) {
			for (Object o : json.getJSONArray(name)) {
				list.add(o.toString());
			}
		}
		return list;
	}

	public JSONObject entries() {
		JSONObject entries = json.getJSONObject("entries");
		return entries == null ? new JSONObject() : entries;
	}

	public boolean isEntry(String key) {
		return entries().containsKey(key);
	}

	/** The parent entry of a sub-entry, or null. */
	public String parentOf(String entry) {
		JSONObject def = entries().getJSONObject(entry);
		return def == null ? null : def.getString("parent");
	}

	public JSONObject field(String key) {
		return fields.get(key);
	}

	public Map<String, JSONObject> fields() {
		return fields;
	}

	/** The entry a field belongs to, or null for a header field. */
	public String entryOf(String key) {
		JSONObject def = fields.get(key);
		return def == null ? null : def.getString("_entry");
	}

	public String fieldType(String key) {
		JSONObject def = fields.get(key);
		return def == null ? null : def.getString("type");
	}

	/** The control type a key stands for: named in "controls", else from the field or entry. */
	public String controlType(String key) {
		JSONObject controls = json.getJSONObject("controls");
		if (controls != null && controls.get(key) instanceof JSONObject) {
			return controls.getJSONObject(key).getString("type");
		}
		if (controls != null && controls.containsKey(key)) {
			return controls.getString(key);
		}
		if (isEntry(key)) {
			return "EntryGrid";
		}
		String type = fieldType(key);
		if (type == null) {
			return null;
		}
		if ("basedata".equals(type) || "mulbasedata".equals(type)) {
			return "BasedataEdit";
		}
		if ("combo".equals(type)) {
			return "ComboEdit";
		}
		if ("date".equals(type) || "datetime".equals(type)) {
			return "DateTimeEdit";
		}
		if ("decimal".equals(type) || "amount".equals(type)) {
			return "DecimalEdit";
		}
		if ("largetext".equals(type)) {
			return "LargeTextEdit";
		}
		if ("mulcombo".equals(type)) {
			return "MulComboEdit";
		}
		return "FieldEdit";
	}

	/** A control's settings when "controls" gives an object ({"type": ..., "billFormId": ...}), else an empty object. */
	public JSONObject controlSettings(String key) {
		JSONObject controls = json.getJSONObject("controls");
		return controls != null && controls.get(key) instanceof JSONObject ? controls.getJSONObject(key) : new JSONObject();
	}

	/** An operation's definition: {"type": ..., "entry": ...}; by default its type is its key. */
	public JSONObject operation(String key) {
		JSONObject ops = json.getJSONObject("operations");
		JSONObject op = ops == null ? null : ops.getJSONObject(key);
		if (op == null) {
			op = new JSONObject();
		}
		if (!op.containsKey("type")) {
			op.put("type", key);
		}
		return op;
	}

	public JSONObject raw() {
		return json;
	}
}
