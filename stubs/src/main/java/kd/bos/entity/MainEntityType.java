// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FieldProp;
import standin.FormMeta;

/**
 * The type of a form's main entity. When the form metadata describes the entity, its fields and entries
 * are declared from it, with the property type each field's "type" names.
 */
public class MainEntityType extends EntityType {

	public MainEntityType(String name) {
		super(name);
		declare(FormMeta.ofEntity(name));
	}

	private void declare(FormMeta meta) {
		if (meta == null) {
			return;
		}
		if (meta.getCaption() != null) {
			setDisplayName(meta.getCaption());
			setDisplayName(new LocaleString(meta.getCaption()));
		}
		for (Map.Entry<String, JSONObject> field : meta.fields().entrySet()) {
			if (meta.entryOf(field.getKey()) == null) {
				addProperty(FieldProp.of(field.getKey(), field.getValue()));
			}
		}
		// each entry's rows get the fields its own definition names
		JSONObject entries = meta.entries();
		for (String entry : entries.keySet()) {
			DynamicObjectType rowType = entryType(meta, entry);
			JSONObject fields = entries.getJSONObject(entry).getJSONObject("fields");
			for (String key : fields == null ? java.util.Collections.<String>emptySet() : fields.keySet()) {
				rowType.addProperty(FieldProp.of(key, fields.getJSONObject(key)));
			}
		}
	}

	/** The row type of an entry (a sub-entry below its parent entry). */
	private DynamicObjectType entryType(FormMeta meta, String entry) {
		String parent = meta.parentOf(entry);
		DynamicObjectType owner = parent == null || parent.equals(entry) ? this : entryType(meta, parent);
		DynamicObjectType type = owner.getEntryType(entry);
		JSONObject def = meta.entries().getJSONObject(entry);
		if (def != null && def.getString("caption") != null && type.getDisplayName() == null) {
			type.setDisplayName(new LocaleString(def.getString("caption")));
		}
		return type;
	}
}
