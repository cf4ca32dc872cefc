// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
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
		JSONObject entries = meta.entries();
		for (String entry : entries.keySet()) {
			entryType(meta, entry);
		}
		for (Map.Entry<String, JSONObject> field : meta.fields().entrySet()) {
			String entry = meta.entryOf(field.getKey());
			DynamicObjectType owner = entry == null ? this : entryType(meta, entry);
			DynamicProperty p = FieldProp.of(field.getKey(), field.getValue());
			owner.addProperty(p);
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
