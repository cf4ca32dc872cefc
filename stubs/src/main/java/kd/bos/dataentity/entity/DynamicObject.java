// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Store;
import standin.Store.Values;

/**
 * A data entity: values by property name, with its {@link DynamicObjectType}. A reference (base data)
 * property holds a DynamicObject; an entry holds a {@link DynamicObjectCollection} (made empty on first
 * access); entry rows have an id and a seq. The typed getters convert the stored value.
 */
public class DynamicObject extends DataEntityBase {

	private DynamicObjectType type;
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();
	private final DataEntityState state = new DataEntityState();
	private Object parent;

	public DynamicObject() {
		this(new DynamicObjectType(""));
	}

	public DynamicObject(DynamicObjectType type) {
		this.type = type == null ? new DynamicObjectType("") : type;
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public DataEntityState getDataEntityState() {
		return state;
	}

	/** The owner of an entry row (the bill or the parent row); null for a main object. */
	public Object getParent() {
		return parent;
	}

	public void setParent(Object parent) {
		this.parent = parent;
	}

	/** The value of the id property; 0 when the object has none yet. */
	@Override
	public Object getPkValue() {
		Object id = values.get("id");
		return id == null ? Long.valueOf(0L) : id;
	}

	public boolean containsProperty(String name) {
		return values.containsKey(name) || type.getProperty(name) != null;
	}

	/** Stand-in helper: the names this object holds a value for, in the order they were set. */
	public Set<String> propertyNames() {
		return values.keySet();
	}

	// ---- get / set

	/**
	 * The value of a property. A name with dots ("org.name", "bidproject.id") that is not itself a key
	 * goes through references. An entry is made empty on first access.
	 */
	public Object get(String name) {
		if (name == null) {
			return null;
		}
		if (values.containsKey(name)) {
			Object v = values.get(name);
			if (v == null && type.getProperty(name) instanceof DynamicCollectionProperty) {
				return getDynamicObjectCollection(name);
			}
			return v;
		}
		int dot = name.indexOf('.');
		if (dot > 0) {
			Object head = get(name.substring(0, dot));
			String rest = name.substring(dot + 1);
			if (head instanceof DynamicObject) {
				return ((DynamicObject) head).get(rest);
			}
			if (head != null && "id".equals(rest) && !(head instanceof DynamicObjectCollection)) {
				return head;
			}
			return null;
		}
		for (Map.Entry<String, Object> e : values.entrySet()) {
			if (e.getKey().equalsIgnoreCase(name)) {
				return e.getValue();
			}
		}
		if (type.getProperty(name) instanceof DynamicCollectionProperty) {
			return getDynamicObjectCollection(name);
		}
		IDataEntityProperty p = type.getProperty(name);
		if (p != null && p.getPropertyType() == Boolean.class) {
			// a check box never set holds false
			return Boolean.FALSE;
		}
		if (p instanceof kd.bos.entity.property.FieldProp) {
			// a field of the metadata never set: text and combo "", decimal and integer 0
			return emptyValue(p.getPropertyType());
		}
		return null;
	}

	private static Object emptyValue(Class<?> propertyType) {
		if (propertyType == String.class) {
			return "";
		}
		if (propertyType == BigDecimal.class) {
			return BigDecimal.ZERO;
		}
		if (propertyType == Long.class) {
			return Long.valueOf(0L);
		}
		return propertyType == Integer.class ? Integer.valueOf(0) : null;
	}

	/** The value of the property at this index of the type's properties. */
	public Object get(int index) {
		return get(propertyAt(index));
	}

	public void set(String name, Object value) {
		if ("id".equals(name) && (value instanceof Integer || value instanceof Short)) {
			value = Long.valueOf(((Number) value).longValue());
		}
		IDataEntityProperty p = type.getProperty(name);
		if (value instanceof String && p != null && p.getPropertyType() != null
				&& ILocaleString.class.isAssignableFrom(p.getPropertyType())) {
			value = new OrmLocaleValue((String) value);
		}
		if (value instanceof Number && !(value instanceof java.math.BigDecimal) && p != null
				&& java.math.BigDecimal.class.equals(p.getPropertyType())) {
			// a decimal field holds a BigDecimal
			value = new java.math.BigDecimal(value.toString());
		}
		if (value instanceof DynamicObjectCollection) {
			((DynamicObjectCollection) value).setParent(this);
		}
		type.ensureProperty(name, value);
		values.put(name, value);
	}

	private String propertyAt(int index) {
		List<IDataEntityProperty> props = type.getProperties();
		if (index >= 0 && index < props.size()) {
			return props.get(index).getName();
		}
		List<String> names = new ArrayList<String>(values.keySet());
		return index >= 0 && index < names.size() ? names.get(index) : null;
	}

	// ---- typed getters

	public String getString(String name) {
		return Values.toStr(get(name));
	}

	public String getString(int index) {
		return Values.toStr(get(index));
	}

	public long getLong(String name) {
		return Values.toLong(get(name));
	}

	public int getInt(String name) {
		return (int) Values.toLong(get(name));
	}

	/** The decimal value; zero when the property holds nothing. */
	public BigDecimal getBigDecimal(String name) {
		return Values.toDecimal(get(name));
	}

	public Date getDate(String name) {
		return Values.toDate(get(name));
	}

	public boolean getBoolean(String name) {
		return Values.toBoolean(get(name));
	}

	public ILocaleString getLocaleString(String name) {
		return Values.toLocaleString(get(name));
	}

	/**
	 * The referenced object. When the property holds an id instead, the object is loaded from the store
	 * (entity from the type's reference property) or, failing that, an object with only that id.
	 */
	public DynamicObject getDynamicObject(String name) {
		Object v = get(name);
		if (v == null || v instanceof DynamicObject) {
			return (DynamicObject) v;
		}
		if (v instanceof DynamicObjectCollection || "".equals(v.toString().trim()) || Values.isZero(v)) {
			return null;
		}
		IDataEntityProperty p = type.getProperty(name);
		DynamicObjectType refType = p instanceof DynamicComplexProperty ? ((DynamicComplexProperty) p).getComplexType() : null;
		if (refType != null) {
			DynamicObject loaded = Store.load(refType.getName(), v);
			if (loaded != null) {
				return loaded;
			}
		}
		DynamicObject ref = new DynamicObject(refType != null ? refType : new DynamicObjectType(name));
		ref.set("id", v);
		return ref;
	}

	/** The rows of an entry; an empty collection is made (and kept) on first access. */
	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		Object v = values.get(name);
		if (v instanceof DynamicObjectCollection) {
			return (DynamicObjectCollection) v;
		}
		if (!values.containsKey(name)) {
			Object other = null;
			if (name.indexOf('.') > 0) {
				other = get(name);
			} else {
				for (Map.Entry<String, Object> e : values.entrySet()) {
					if (e.getKey().equalsIgnoreCase(name)) {
						other = e.getValue();
					}
				}
			}
			if (other instanceof DynamicObjectCollection) {
				return (DynamicObjectCollection) other;
			}
		}
		DynamicObjectCollection rows = new DynamicObjectCollection(type.getEntryType(name), this);
		values.put(name, rows);
		return rows;
	}

	@Override
	public String toString() {
		return type.getName() + "(id=" + values.get("id") + ")";
	}
}
