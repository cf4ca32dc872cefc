// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity.property;

import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.ValueMapItem;

/** A field of an entity: a simple property with an alias, a default value and a system-field flag. */
public class FieldProp extends DynamicSimpleProperty {

	private String alias;
	private Object defaultValue;
	private boolean sysField;

	public FieldProp() {
	}

	FieldProp(Class<?> propertyType) {
		setPropertyType(propertyType);
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	public void setSysField(boolean sysField) {
		this.sysField = sysField;
	}

	/**
	 * Stand-in helper: the property a field of the form metadata stands for, by its "type" (text, multilang,
	 * largetext, basedata, mulbasedata, combo, decimal, amount, integer, bigint, long, boolean, checkbox,
	 * date, datetime), with its "caption", "default", "entity" (base data), "scale" and combo "items".
	 */
	public static DynamicProperty of(String key, JSONObject def) {
		String type = def == null || def.getString("type") == null ? "text" : def.getString("type");
		DynamicProperty p;
		if ("basedata".equals(type)) {
			BasedataProp b = new BasedataProp();
			b.setBaseEntityId(def.getString("entity"));
			p = b;
		} else if ("mulbasedata".equals(type)) {
			BasedataProp ref = new BasedataProp();
			ref.setName("fbasedataid");
			ref.setBaseEntityId(def.getString("entity"));
			p = new MulBasedataProp(key, ref);
		} else {
			FieldProp f = simple(type, def);
			if (def != null && def.containsKey("default")) {
				f.setDefaultValue(def.get("default"));
			}
			p = f;
		}
		p.setName(key);
		if (def != null && def.getString("caption") != null) {
			p.setDisplayName(new LocaleString(def.getString("caption")));
		} else {
			// a field always has a caption on the platform: one the form file leaves out is its key
			p.setDisplayName(new LocaleString(key));
		}
		return p;
	}

	private static FieldProp simple(String type, JSONObject def) {
		if ("multilang".equals(type)) {
			return new MuliLangTextProp();
		}
		if ("largetext".equals(type)) {
			return new LargeTextProp();
		}
		if ("combo".equals(type)) {
			ComboProp combo = new ComboProp();
			combo.setComboItems(new java.util.ArrayList<ValueMapItem>());
			Object items = def.get("items");
			if (items instanceof JSONArray) {
				for (Object o : (JSONArray) items) {
					JSONObject item = (JSONObject) o;
					combo.getComboItems().add(item(item.getString("value"), item.getString("caption")));
				}
			} else if (items instanceof JSONObject) {
				for (Map.Entry<String, Object> e : ((JSONObject) items).entrySet()) {
					combo.getComboItems().add(item(e.getKey(), String.valueOf(e.getValue())));
				}
			}
			return combo;
		}
		if ("decimal".equals(type) || "amount".equals(type)) {
			DecimalProp d = "amount".equals(type) ? new AmountProp() : new DecimalProp();
			if (def.containsKey("scale")) {
				d.setScale(def.getIntValue("scale"));
			}
			return d;
		}
		if ("integer".equals(type)) {
			return new IntegerProp();
		}
		if ("bigint".equals(type)) {
			return new BigIntProp();
		}
		if ("long".equals(type)) {
			return new LongProp();
		}
		if ("boolean".equals(type) || "checkbox".equals(type)) {
			return new BooleanProp();
		}
		if ("datetime".equals(type)) {
			return new DateTimeProp();
		}
		if ("date".equals(type)) {
			return new DateProp();
		}
		return new TextProp();
	}

	private static ValueMapItem item(String value, String caption) {
		ValueMapItem item = new ValueMapItem();
		item.setValue(value);
		item.setName(new LocaleString(caption == null ? value : caption));
		return item;
	}
}
