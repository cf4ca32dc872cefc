// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** An entity (bill, base data or entry) type; its entries are {@link EntryType}s. */
public class EntityType extends DynamicObjectType {

	private String displayName;

	public EntityType(String name) {
		super(name);
	}

	@Override
	public String getAppId() {
		String name = getName();
		return name != null && name.indexOf('_') > 0 ? name.substring(0, name.indexOf('_')) : name;
	}

	public void setDisplayName(Object displayName) {
		this.displayName = displayName == null ? null : displayName.toString();
	}

	/** The row type of an entry of this entity: an {@link EntryType}, made on first use. */
	@Override
	public DynamicObjectType getEntryType(String entryName) {
		IDataEntityProperty p = getProperty(entryName);
		if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() != null) {
			return ((DynamicCollectionProperty) p).getItemType();
		}
		EntryType itemType = new EntryType(entryName);
		itemType.setParent(this);
		registerCollectionProperty(new DynamicCollectionProperty(entryName, itemType));
		return itemType;
	}

	/** A copy whose entries are copies too, so that properties registered on the copy leave this type as it is. */
	@Override
	public Object clone() throws CloneNotSupportedException {
		EntityType copy = (EntityType) super.clone();
		for (IDataEntityProperty p : new java.util.ArrayList<IDataEntityProperty>(copy.getProperties())) {
			if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() instanceof EntityType) {
				EntityType item = (EntityType) ((EntityType) ((DynamicCollectionProperty) p).getItemType()).clone();
				item.setParent(copy);
				DynamicCollectionProperty entry = new DynamicCollectionProperty(p.getName(), item);
				entry.setDisplayName(p.getDisplayName());
				copy.addProperty(entry);
			}
		}
		return copy;
	}

	/** This entity and every entry below it, by name (the entity itself under its own name). */
	public Map<String, EntityType> getAllEntities() {
		Map<String, EntityType> all = new LinkedHashMap<String, EntityType>();
		collect(this, all);
		return all;
	}

	private static void collect(DynamicObjectType type, Map<String, EntityType> all) {
		if (type instanceof EntityType) {
			all.put(type.getName(), (EntityType) type);
		}
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() != null) {
				collect(((DynamicCollectionProperty) p).getItemType(), all);
			}
		}
	}

	/** The fields of this type and of the entries below it, by name (this type's own fields first). */
	public Map<String, IDataEntityProperty> getFields() {
		Map<String, IDataEntityProperty> fields = new LinkedHashMap<String, IDataEntityProperty>();
		for (EntityType type : getAllEntities().values()) {
			for (IDataEntityProperty p : type.getProperties()) {
				if (!(p instanceof DynamicCollectionProperty) && !fields.containsKey(p.getName())) {
					fields.put(p.getName(), p);
				}
			}
		}
		return fields;
	}
}
