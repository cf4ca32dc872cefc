// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * The type of a {@link DynamicObject}: its name (the entity number, e.g. bid_project, or the entry key for
 * entry rows) and its properties. The schema is dynamic: a property is added the first time an object of
 * the type is given a value for it, so {@link #getProperties()} holds the properties seen so far.
 * The entity layer subclasses it (EntityType, MainEntityType).
 */
public class DynamicObjectType implements IDataEntityType, Cloneable {

	private String name;
	private DynamicObjectType parent;
	private LocaleString displayName;
	private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

	public DynamicObjectType(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The app id: the part of the entity number before the first underscore. */
	public String getAppId() {
		if (name == null) {
			return null;
		}
		int i = name.indexOf('_');
		return i > 0 ? name.substring(0, i) : name;
	}

	public LocaleString getDisplayName() {
		return displayName;
	}

	public void setDisplayName(LocaleString displayName) {
		this.displayName = displayName;
	}

	/** The owner type of an entry row type; null for a main entity. */
	@Override
	public IDataEntityType getParent() {
		return parent;
	}

	public void setParent(DynamicObjectType parent) {
		this.parent = parent;
	}

	@Override
	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	public IDataEntityProperty getProperty(String propertyName) {
		return properties.get(propertyName);
	}

	public void addProperty(DynamicProperty property) {
		IDataEntityProperty old = properties.get(property.getName());
		if (old != null) {
			properties.set(properties.indexOf(old), property);
		} else {
			properties.add(property);
		}
		if (property.getParent() == null) {
			property.setParent(this);
		}
	}

	public void registerSimpleProperty(DynamicSimpleProperty property) {
		addProperty(property);
	}

	public void registerComplexProperty(DynamicComplexProperty property) {
		addProperty(property);
	}

	public void registerCollectionProperty(DynamicCollectionProperty property) {
		addProperty(property);
		if (property.getItemType() != null && property.getItemType().parent == null) {
			property.getItemType().parent = this;
		}
	}

	/**
	 * Stand-in helper: the row type of the entry (collection property) of this name, made on first use
	 * (named after the entry, with this type as its parent).
	 */
	public DynamicObjectType getEntryType(String entryName) {
		IDataEntityProperty p = properties.get(entryName);
		if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() != null) {
			return ((DynamicCollectionProperty) p).getItemType();
		}
		DynamicObjectType itemType = new DynamicObjectType(entryName);
		itemType.parent = this;
		registerCollectionProperty(new DynamicCollectionProperty(entryName, itemType));
		return itemType;
	}

	/** Stand-in helper: adds a property of the kind the value needs when the type has none of that name. */
	public void ensureProperty(String propertyName, Object value) {
		if (propertyName == null || properties.get(propertyName) != null) {
			return;
		}
		if (value instanceof DynamicObjectCollection) {
			DynamicObjectCollection rows = (DynamicObjectCollection) value;
			DynamicObjectType itemType = rows.getDynamicObjectType();
			if (itemType == null) {
				itemType = new DynamicObjectType(propertyName);
			}
			if (itemType.parent == null) {
				itemType.parent = this;
			}
			registerCollectionProperty(new DynamicCollectionProperty(propertyName, itemType));
		} else if (value instanceof DynamicObject) {
			registerComplexProperty(new DynamicComplexProperty(propertyName, ((DynamicObject) value).getDynamicObjectType()));
		} else if (value != null && !(value instanceof Collection)) {
			registerSimpleProperty(new DynamicSimpleProperty(propertyName, value.getClass()));
		} else {
			registerSimpleProperty(new DynamicSimpleProperty(propertyName));
		}
		// a field always has a caption on the platform: a property added from data is captioned by its name
		IDataEntityProperty added = properties.get(propertyName);
		if (added instanceof DynamicProperty && added.getDisplayName() == null) {
			((DynamicProperty) added).setDisplayName(new LocaleString(propertyName));
		}
	}

	/** Rebuilds the property indexes after properties were added; the stand-in keeps none. */
	public void createPropIndexsNoCache() {
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		DynamicObjectType copy = (DynamicObjectType) super.clone();
		copy.properties = new DataEntityPropertyCollection();
		copy.properties.addAll(properties);
		return copy;
	}

	@Override
	public String toString() {
		return name;
	}
}
