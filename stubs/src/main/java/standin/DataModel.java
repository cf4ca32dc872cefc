// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package standin;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/** The data model of an open form: the bill object, entries with their current rows, value changes told to the plug-ins. */
public class DataModel extends AbstractFormDataModel implements IDataModel {

	private final FormView view;
	private final FormMeta meta;
	private DynamicObject data;
	private final Map<String, Integer> currentRows = new HashMap<String, Integer>();
	private boolean changed;
	private int initDepth;
	private MainEntityType entityType;

	public DataModel(FormView view, FormMeta meta) {
		this.view = view;
		this.meta = meta;
	}

	@Override
	public void createNewData() {
		data = new DynamicObject(getDataEntityType());
		initDepth++;
		try {
			for (Map.Entry<String, JSONObject> field : meta.fields().entrySet()) {
				JSONObject def = field.getValue();
				if (def.getString("_entry") != null) {
					continue;
				}
				if ("multilang".equals(def.getString("type"))) {
					data.set(field.getKey(), new kd.bos.dataentity.entity.OrmLocaleValue());
				}
				if ("checkbox".equals(def.getString("type")) || "boolean".equals(def.getString("type"))) {
					data.set(field.getKey(), Boolean.FALSE);
				}
				if (def.containsKey("default")) {
					// a user field's default may be the current user
					Object value = "currentUser".equals(def.get("default")) ? kd.bos.context.RequestContext.get().getCurrUserId() : def.get("default");
					data.set(field.getKey(), convert(field.getKey(), value));
				}
			}
		} finally {
			initDepth--;
		}
		currentRows.clear();
		changed = false;
	}

	@Override
	public void load(Object pkId) {
		// the rows of the form's own id when there are any, else those of the entity it is described on
		DynamicObject loaded = Store.load(meta.getFormId(), pkId);
		if (loaded == null) {
			throw new IllegalArgumentException("no " + meta.getEntity() + " with id " + pkId);
		}
		data = loaded;
		currentRows.clear();
		changed = false;
	}

	/**
	 * A new bill copied from a stored one (custom param iscopy): its values and entry rows, under new ids, and the
	 * fields the metadata marks "copy": false back to their default.
	 */
	void copyFrom(Object pkId) {
		DynamicObject source = Store.load(meta.getEntity(), pkId);
		if (source == null) {
			throw new IllegalArgumentException("no " + meta.getEntity() + " with id " + pkId);
		}
		Store.copyValues(source, data);
		clearRowIds(data);
		for (Map.Entry<String, JSONObject> field : meta.fields().entrySet()) {
			JSONObject def = field.getValue();
			if (def.getString("_entry") == null && Boolean.FALSE.equals(def.getBoolean("copy"))) {
				data.set(field.getKey(), convert(field.getKey(), def.get("default")));
			}
		}
		changed = true;
	}

	private static void clearRowIds(DynamicObject obj) {
		for (String name : obj.propertyNames()) {
			Object v = obj.get(name);
			if (v instanceof DynamicObjectCollection) {
				for (DynamicObject row : (DynamicObjectCollection) v) {
					row.set("id", null);
					clearRowIds(row);
				}
			}
		}
	}

	/** After a save: the stored object is the model's data again. */
	void reload() {
		load(data.getPkValue());
	}

	@Override
	public DynamicObject getDataEntity() {
		if (data == null && !(view instanceof ListView)) {
			// before its data is created or loaded (registerListener) a form holds an empty data entity
			data = new DynamicObject(getDataEntityType());
		}
		return data;
	}

	@Override
	public DynamicObject getDataEntity(boolean includeEntry) {
		return getDataEntity();
	}

	@Override
	public MainEntityType getDataEntityType() {
		return entityType != null ? entityType : FormMeta.entityType(meta.getEntity());
	}

	/** The entity type a plug-in gave in getEntityType (with properties added at run time). */
	void setEntityType(MainEntityType entityType) {
		this.entityType = entityType;
	}

	/** The typed property of a field or entry of the form (or of the type a plug-in gave); null for a key it does not have. */
	@Override
	public IDataEntityProperty getProperty(String key) {
		if (key == null || (meta.field(key) == null && !meta.isEntry(key) && entityType == null)) {
			return null;
		}
		return Props.find(getDataEntityType(), key);
	}

	/** The property an event names a key by: the typed one, else a plain one of that name. */
	IDataEntityProperty eventProperty(String key) {
		IDataEntityProperty p = getProperty(key);
		return p != null ? p : Props.of(key);
	}

	@Override
	public Object getValue(String key) {
		String entry = entryOf(key);
		if (entry == null) {
			return data.get(key);
		}
		return getValue(key, getEntryCurrentRowIndex(entry));
	}

	@Override
	public Object getValue(String key, int row) {
		String entry = entryOf(key);
		if (entry == null) {
			return data.get(key);
		}
		DynamicObject rowData = getEntryRowEntity(entry, row);
		return rowData == null ? null : rowData.get(key);
	}

	@Override
	public void setValue(String key, Object value) {
		String entry = entryOf(key);
		if (entry == null) {
			set(key, value, data, -1);
		} else {
			setValue(key, value, getEntryCurrentRowIndex(entry));
		}
	}

	@Override
	public void setValue(String key, Object value, int row) {
		String entry = entryOf(key);
		if (entry == null) {
			set(key, value, data, -1);
			return;
		}
		DynamicObject rowData = getEntryRowEntity(entry, row);
		if (rowData != null) {
			set(key, value, rowData, row);
		}
	}

	private void set(String key, Object value, DynamicObject target, int row) {
		Object oldValue = target.get(key);
		Object newValue = convert(key, value);
		PropertyChangedArgs args = null;
		if (initDepth == 0 && !same(oldValue, newValue)) {
			ChangeData change = new ChangeData(row, parentRow(entryOf(key)), target, localeRows(key, oldValue),
					localeRows(key, newValue));
			args = new PropertyChangedArgs(eventProperty(key), new ChangeData[] {change});
			view.fireBeforePropertyChanged(args);
		}
		target.set(key, newValue);
		changed = true;
		if (args != null) {
			view.firePropertyChanged(args);
		}
	}

	/** A multi-language value as a change set carries it: its rows per language (pkid, localeid, text). */
	private static Object localeRows(String key, Object value) {
		if (!(value instanceof LocaleString)) {
			return value;
		}
		kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type = new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(key);
		LocaleDynamicObjectCollection rows = new LocaleDynamicObjectCollection(type, null);
		for (Map.Entry<String, String> text : ((LocaleString) value).entrySet()) {
			DynamicObject localeRow = new DynamicObject(type);
			localeRow.set("pkid", null);
			localeRow.set("localeid", text.getKey());
			localeRow.set(key, text.getValue());
			rows.add(localeRow);
		}
		return rows;
	}

	/** The entry of a field: from the form metadata, else the entry whose row type a plug-in gave it at run time. */
	private String entryOf(String key) {
		String entry = meta.entryOf(key);
		if (entry != null || entityType == null || entityType.getProperty(key) != null) {
			return entry;
		}
		for (String name : meta.entries().keySet()) {
			IDataEntityProperty p = entityType.getProperty(name);
			if (p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty
					&& ((kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) p).getItemType().getProperty(key) != null) {
				return name;
			}
		}
		return null;
	}

	/** The property a plug-in registered at run time on an entry's rows, or null. */
	private IDataEntityProperty runtimeProperty(String key) {
		String entry = meta.entryOf(key) == null ? entryOf(key) : null;
		return entry == null ? null
				: ((kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) entityType.getProperty(entry)).getItemType().getProperty(key);
	}

	private int parentRow(String entry) {
		String parent = entry == null ? null : meta.parentOf(entry);
		return parent == null ? -1 : getEntryCurrentRowIndex(parent);
	}

	private static boolean same(Object a, Object b) {
		if (a == null || b == null) {
			return a == b;
		}
		if (a instanceof DynamicObject && b instanceof DynamicObject) {
			return String.valueOf(((DynamicObject) a).getPkValue()).equals(String.valueOf(((DynamicObject) b).getPkValue()));
		}
		if (a instanceof BigDecimal && b instanceof BigDecimal) {
			return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
		}
		return a.equals(b);
	}

	/** A value as the field holds it: base data by id becomes the object, text of a multi-language field a LocaleString. */
	Object convert(String key, Object value) {
		String type = meta.fieldType(key);
		if (type == null && value instanceof Number && !(value instanceof BigDecimal)
				&& runtimeProperty(key) instanceof kd.bos.entity.property.DecimalProp) {
			// a decimal field a plug-in registered at run time
			return new BigDecimal(value.toString());
		}
		if (value == null || type == null) {
			return value;
		}
		if ("basedata".equals(type) && !(value instanceof DynamicObject)) {
			return convertRef(meta.field(key).getString("entity"), value);
		}
		if ("multilang".equals(type) && !(value instanceof LocaleString)) {
			return new kd.bos.dataentity.entity.OrmLocaleValue(value.toString());
		}
		if (("decimal".equals(type) || "amount".equals(type)) && !(value instanceof BigDecimal)) {
			return new BigDecimal(value.toString());
		}
		if ("integer".equals(type) && !(value instanceof Integer)) {
			return Integer.valueOf(value.toString());
		}
		if (("boolean".equals(type) || "checkbox".equals(type)) && !(value instanceof Boolean)) {
			return Boolean.valueOf(Store.Values.toBoolean(value));
		}
		if (("date".equals(type) || "datetime".equals(type)) && !(value instanceof java.util.Date)) {
			return "".equals(value.toString().trim()) ? null : Store.Values.toDate(value);
		}
		if (("long".equals(type) || "bigint".equals(type)) && !(value instanceof Long)) {
			return Long.valueOf(Store.Values.toLong(value));
		}
		if ("mulbasedata".equals(type) && !(value instanceof DynamicObjectCollection && isMulBasedataRows((DynamicObjectCollection) value))) {
			return mulBasedata(key, value);
		}
		if (("text".equals(type) || "combo".equals(type)) && !(value instanceof String)) {
			return value.toString();
		}
		return value;
	}

	/** Rows as a multi-select base data field holds them (each with "fbasedataid"), not the base data objects themselves. */
	private static boolean isMulBasedataRows(DynamicObjectCollection rows) {
		return rows.isEmpty() || rows.get(0).containsProperty("fbasedataid");
	}

	/** The rows of a multi-select base data field for ids (an array, a list or one id): each holds the object in "fbasedataid". */
	private DynamicObjectCollection mulBasedata(String key, Object value) {
		String refEntity = meta.field(key).getString("entity");
		IDataEntityProperty p = getProperty(key);
		DynamicObjectCollection rows = p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty
				? new DynamicObjectCollection(((kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) p).getItemType(), null)
				: new DynamicObjectCollection();
		Object[] ids = value instanceof Object[] ? (Object[]) value
				: value instanceof java.util.Collection ? ((java.util.Collection<?>) value).toArray() : new Object[] {value};
		for (Object id : ids) {
			Object pk = id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : id;
			DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
			row.set("fbasedataid", convertRef(refEntity, pk));
			row.set("fbasedataid_id", pk);
			rows.add(row);
		}
		return rows;
	}

	/** The stored object of a base entity with this id, else an object with only the id. */
	private static DynamicObject convertRef(String refEntity, Object id) {
		DynamicObject ref = Store.load(refEntity, id);
		if (ref == null) {
			ref = new DynamicObject(FormMeta.entityType(refEntity));
			ref.set("id", Long.valueOf(id.toString()));
		}
		return ref;
	}

	@Override
	public DynamicObjectCollection getEntryEntity(String entryKey) {
		if (data == null) {
			// before the data is created or loaded (registerListener of the first request) an entry has no rows
			return new DynamicObjectCollection();
		}
		String parent = meta.parentOf(entryKey);
		if (parent == null) {
			return getDataEntity().getDynamicObjectCollection(entryKey);
		}
		DynamicObject parentRow = getEntryRowEntity(parent, getEntryCurrentRowIndex(parent));
		if (parentRow == null) {
			return new DynamicObjectCollection();
		}
		return parentRow.getDynamicObjectCollection(entryKey);
	}

	@Override
	public int createNewEntryRow(String entryKey) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		DynamicObject row = rows.addNew();
		JSONObject entryFields = meta.entries().getJSONObject(entryKey) == null ? null
				: meta.entries().getJSONObject(entryKey).getJSONObject("fields");
		if (entryFields != null) {
			for (String key : entryFields.keySet()) {
				Object def = entryFields.getJSONObject(key).get("default");
				if (def != null) {
					row.set(key, convert(key, def));
				}
			}
		}
		int index = rows.size() - 1;
		currentRows.put(entryKey, index);
		changed = true;
		return index;
	}

	@Override
	public int createNewEntryRow(String entryKey, DynamicObject source) {
		int index = createNewEntryRow(entryKey);
		DynamicObject row = getEntryEntity(entryKey).get(index);
		Store.copyValues(source, row);
		return index;
	}

	@Override
	public int[] batchCreateNewEntryRow(String entryKey, int count) {
		int[] rows = new int[count];
		for (int i = 0; i < count; i++) {
			rows[i] = createNewEntryRow(entryKey);
		}
		return rows;
	}

	@Override
	public int insertEntryRow(String entryKey, int row) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		int index = createNewEntryRow(entryKey);
		DynamicObject added = rows.remove(index);
		int at = Math.max(0, Math.min(row, rows.size()));
		rows.add(at, added);
		renumber(rows);
		currentRows.put(entryKey, at);
		return at;
	}

	@Override
	public void deleteEntryRow(String entryKey, int row) {
		deleteEntryRows(entryKey, new int[] {row});
	}

	@Override
	public void deleteEntryRows(String entryKey, int[] rowIndexes) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		int[] sorted = rowIndexes.clone();
		Arrays.sort(sorted);
		for (int i = sorted.length - 1; i >= 0; i--) {
			if (sorted[i] >= 0 && sorted[i] < rows.size()) {
				rows.remove(sorted[i]);
			}
		}
		renumber(rows);
		currentRows.put(entryKey, rows.isEmpty() ? -1 : Math.min(getEntryCurrentRowIndex(entryKey), rows.size() - 1));
		changed = true;
	}

	private static void renumber(DynamicObjectCollection rows) {
		for (int i = 0; i < rows.size(); i++) {
			rows.get(i).set("seq", i + 1);
		}
	}

	/** Clears an entry: its owner gets a new empty collection, so that a collection read before keeps its rows. */
	@Override
	public void deleteEntryData(String entryKey) {
		String parent = meta.parentOf(entryKey);
		DynamicObject owner = parent == null ? data : getEntryRowEntity(parent, getEntryCurrentRowIndex(parent));
		if (owner != null) {
			DynamicObjectCollection old = owner.getDynamicObjectCollection(entryKey);
			owner.set(entryKey, new DynamicObjectCollection(old.getDynamicObjectType(), owner));
		}
		currentRows.put(entryKey, -1);
		changed = true;
	}

	@Override
	public int getEntryRowCount(String entryKey) {
		return getEntryEntity(entryKey).size();
	}

	@Override
	public DynamicObject getEntryRowEntity(String entryKey, int row) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		return row >= 0 && row < rows.size() ? rows.get(row) : null;
	}

	@Override
	public int getEntryCurrentRowIndex(String entryKey) {
		Integer row = currentRows.get(entryKey);
		if (row == null) {
			return getEntryEntity(entryKey).isEmpty() ? -1 : 0;
		}
		return row;
	}

	@Override
	public void setEntryCurrentRowIndex(String entryKey, int row) {
		currentRows.put(entryKey, row);
	}

	@Override
	public void setDataChanged(boolean changed) {
		this.changed = changed;
	}

	@Override
	public boolean getDataChanged() {
		return changed;
	}

	@Override
	public boolean isDataChanged() {
		return changed;
	}

	@Override
	public void updateCache() {
		// the model is in memory: nothing to write back
	}

	@Override
	public void beginInit() {
		initDepth++;
	}

	@Override
	public void endInit() {
		initDepth--;
	}
}
