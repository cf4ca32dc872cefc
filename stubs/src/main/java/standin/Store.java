// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package standin;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

/**
 * The stand-in's in-memory database: rows by entity number and id, deep-copied on save and on load (the
 * platform loads fresh objects). Ids come from one counter. References that name a stored entity are
 * refreshed from the store on load.
 */
public final class Store {

	private static final long FIRST_ID = 100000L;
	private static final int REFERENCE_DEPTH = 3;
	private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
	private static final Pattern DATE_TIME = Pattern.compile("\\d{4}-\\d{2}-\\d{2}[ T]\\d{2}:\\d{2}(:\\d{2})?");

	private static long counter = FIRST_ID;
	private static final Map<String, Map<Object, DynamicObject>> ROWS = new LinkedHashMap<String, Map<Object, DynamicObject>>();
	private static final Map<String, Map<Object, DynamicObject>> WRITTEN = new LinkedHashMap<String, Map<Object, DynamicObject>>();
	private static final Map<String, List<Object>> DELETED = new LinkedHashMap<String, List<Object>>();
	private static final Map<String, DynamicObjectType> TYPES = new HashMap<String, DynamicObjectType>();

	private Store() {
	}

	/** Empties the store, the written rows, the SQL tables, the type cache and the files; the id counter starts again. */
	public static synchronized void clear() {
		ROWS.clear();
		WRITTEN.clear();
		DELETED.clear();
		TYPES.clear();
		counter = FIRST_ID;
		DB.reset();
		FileStore.clear();
	}

	public static synchronized long nextId() {
		return counter++;
	}

	// ---- types

	/** The type of an entity number (one instance per number until {@link #clear()}). */
	public static synchronized DynamicObjectType type(String entity) {
		DynamicObjectType t = TYPES.get(entity);
		if (t == null) {
			t = FormMeta.ofEntity(entity) != null ? FormMeta.entityType(entity) : new DynamicObjectType(entity);
			TYPES.put(entity, t);
		}
		return t;
	}

	/** A new, empty object of the entity. */
	public static DynamicObject newObject(String entity) {
		return new DynamicObject(type(entity));
	}

	// ---- rows

	/**
	 * Stores a deep copy of the object under its type's entity number. Gives it an id from the counter when
	 * it has none (or 0), and ids (and seq) to entry rows without them. Values of a row already stored
	 * under that id that the object does not hold are kept. The row counts as written by the run.
	 */
	public static synchronized DynamicObject save(DynamicObject obj) {
		String entity = obj.getDataEntityType().getName();
		assignIds(obj);
		Object key = key(obj.getPkValue());
		Map<Object, DynamicObject> table = table(entity);
		DynamicObject stored = copy(obj);
		DynamicObject old = table.get(key);
		if (old != null) {
			for (String name : old.propertyNames()) {
				if (!stored.propertyNames().contains(name)) {
					stored.set(name, copyValue(old.get(name), stored));
				}
			}
		}
		table.put(key, stored);
		Tables.write(stored);
		written(entity).put(key, stored);
		List<Object> gone = DELETED.get(entity);
		if (gone != null) {
			gone.remove(key);
		}
		obj.getDataEntityState().setFromDatabase(true);
		return obj;
	}

	/** A fresh deep copy of the stored row, or null. */
	public static synchronized DynamicObject load(String entity, Object id) {
		Map<Object, DynamicObject> table = ROWS.get(storedAs(entity));
		DynamicObject stored = table == null || id == null ? null : table.get(key(id));
		return stored == null ? null : fresh(stored);
	}

	/** Fresh deep copies of the rows of the entity that pass every filter, in the order they were stored. */
	public static synchronized List<DynamicObject> query(String entity, QFilter... filters) {
		List<DynamicObject> result = new ArrayList<DynamicObject>();
		Map<Object, DynamicObject> table = ROWS.get(storedAs(entity));
		if (table == null) {
			return result;
		}
		// Rows come in the order they were stored; a SQL database gives no set order without an
		// order-by.
		for (DynamicObject stored : table.values()) {
			DynamicObject row = fresh(stored);
			if (QFilter.testAll(row, filters)) {
				result.add(row);
			}
		}
		return result;
	}

	public static synchronized boolean delete(String entity, Object id) {
		Map<Object, DynamicObject> table = ROWS.get(entity);
		Object key = key(id);
		boolean removed = table != null && table.remove(key) != null;
		Map<Object, DynamicObject> w = WRITTEN.get(entity);
		if (w != null) {
			w.remove(key);
		}
		if (removed) {
			Tables.delete(entity, key);
			List<Object> gone = DELETED.get(entity);
			if (gone == null) {
				gone = new ArrayList<Object>();
				DELETED.put(entity, gone);
			}
			gone.add(key);
		}
		return removed;
	}

	/** The rows saved during the run, by entity, in their latest state (deleted ones left out). */
	public static synchronized Map<String, List<DynamicObject>> written() {
		Map<String, List<DynamicObject>> result = new LinkedHashMap<String, List<DynamicObject>>();
		for (Map.Entry<String, Map<Object, DynamicObject>> e : WRITTEN.entrySet()) {
			if (e.getValue().isEmpty()) {
				continue;
			}
			List<DynamicObject> rows = new ArrayList<DynamicObject>();
			for (DynamicObject row : e.getValue().values()) {
				rows.add(copy(row));
			}
			result.put(e.getKey(), rows);
		}
		return result;
	}

	/** The ids deleted during the run, by entity. */
	public static synchronized Map<String, List<Object>> deleted() {
		Map<String, List<Object>> result = new LinkedHashMap<String, List<Object>>();
		for (Map.Entry<String, List<Object>> e : DELETED.entrySet()) {
			if (!e.getValue().isEmpty()) {
				result.put(e.getKey(), new ArrayList<Object>(e.getValue()));
			}
		}
		return result;
	}

	/** The entity numbers that have rows in the store. */
	public static synchronized Set<String> entities() {
		Set<String> result = new LinkedHashSet<String>();
		for (Map.Entry<String, Map<Object, DynamicObject>> e : ROWS.entrySet()) {
			if (!e.getValue().isEmpty()) {
				result.add(e.getKey());
			}
		}
		return result;
	}

	/** The entity whose rows a form id reads: a form described on another entity (its "entity") reads that one's rows. */
	static String storedAs(String entity) {
		if (ROWS.containsKey(entity)) {
			return entity;
		}
		FormMeta meta = FormMeta.get(entity);
		return meta == null ? entity : meta.getEntity();
	}

	private static Map<Object, DynamicObject> table(String entity) {
		Map<Object, DynamicObject> table = ROWS.get(entity);
		if (table == null) {
			table = new LinkedHashMap<Object, DynamicObject>();
			ROWS.put(entity, table);
		}
		return table;
	}

	private static Map<Object, DynamicObject> written(String entity) {
		Map<Object, DynamicObject> table = WRITTEN.get(entity);
		if (table == null) {
			table = new LinkedHashMap<Object, DynamicObject>();
			WRITTEN.put(entity, table);
		}
		return table;
	}

	/** The map key of an id: ids that are numbers (Long, Integer, "123") are the same key. */
	public static Object key(Object id) {
		if (id instanceof DynamicObject) {
			id = ((DynamicObject) id).getPkValue();
		}
		if (id instanceof Number) {
			return Long.valueOf(((Number) id).longValue());
		}
		if (id != null) {
			String s = id.toString().trim();
			if (s.matches("-?\\d{1,18}")) {
				return Long.valueOf(s);
			}
			return s;
		}
		return null;
	}

	static void assignIds(DynamicObject obj) {
		if (Values.isBlankId(obj.get("id"))) {
			obj.set("id", Long.valueOf(nextId()));
		}
		assignRowIds(obj);
	}

	private static void assignRowIds(DynamicObject obj) {
		for (String name : new ArrayList<String>(obj.propertyNames())) {
			Object v = obj.get(name);
			if (v instanceof DynamicObjectCollection) {
				int seq = 1;
				for (DynamicObject row : (DynamicObjectCollection) v) {
					if (Values.isBlankId(row.get("id"))) {
						row.set("id", Long.valueOf(nextId()));
					}
					if (row.get("seq") == null) {
						row.set("seq", Integer.valueOf(seq));
					}
					seq++;
					assignRowIds(row);
				}
			}
		}
	}

	private static DynamicObject fresh(DynamicObject stored) {
		DynamicObject row = copy(stored);
		refresh(row, 0, new HashMap<String, DynamicObject>());
		row.getDataEntityState().setFromDatabase(true);
		return row;
	}

	/**
	 * Replaces the references that name a stored entity and id with fresh copies of the stored rows; within one load
	 * a row referenced several times is one object, as the platform loads it.
	 */
	private static void refresh(DynamicObject obj, int depth, Map<String, DynamicObject> loaded) {
		for (String name : new ArrayList<String>(obj.propertyNames())) {
			Object v = obj.get(name);
			if (v instanceof DynamicObjectCollection) {
				for (DynamicObject row : (DynamicObjectCollection) v) {
					refresh(row, depth, loaded);
				}
			} else if (v instanceof DynamicObject && depth < REFERENCE_DEPTH) {
				DynamicObject ref = (DynamicObject) v;
				String refKey = ref.getDataEntityType().getName() + "#" + key(ref.getPkValue()) + "#" + depth;
				if (loaded.containsKey(refKey)) {
					obj.set(name, loaded.get(refKey));
					continue;
				}
				Map<Object, DynamicObject> table = ROWS.get(ref.getDataEntityType().getName());
				DynamicObject stored = table == null ? null : table.get(key(ref.getPkValue()));
				if (stored != null) {
					ref = copy(stored);
					ref.getDataEntityState().setFromDatabase(true);
					obj.set(name, ref);
					loaded.put(refKey, ref);
				}
				refresh(ref, depth + 1, loaded);
			}
		}
	}

	/**
	 * Sorts objects by an order-by text like "createtime desc, seq" (paths as in filters; nulls first when
	 * ascending) and keeps the first {@code top} of them when top &gt; 0.
	 */
	public static List<DynamicObject> order(List<DynamicObject> rows, String orderBy, int top) {
		final List<String[]> keys = orderKeys(orderBy);
		if (!keys.isEmpty()) {
			Collections.sort(rows, new java.util.Comparator<DynamicObject>() {
				@Override
				public int compare(DynamicObject a, DynamicObject b) {
					for (String[] key : keys) {
						// Nulls sort first when ascending; PostgreSQL and Oracle, which the
						// platform can run on, sort them last by default.
						int c = Values.compare(QFilter.values(a, key[0], null).get(0), QFilter.values(b, key[0], null).get(0));
						if (c != 0) {
							return "desc".equals(key[1]) ? -c : c;
						}
					}
					return 0;
				}
			});
		}
		return top > 0 && rows.size() > top ? new ArrayList<DynamicObject>(rows.subList(0, top)) : rows;
	}

	/** The keys of an order-by text: {path, "asc" or "desc"}. */
	public static List<String[]> orderKeys(String orderBy) {
		List<String[]> keys = new ArrayList<String[]>();
		if (orderBy == null) {
			return keys;
		}
		for (String part : orderBy.split(",")) {
			String[] words = part.trim().split("\\s+");
			if (words.length == 0 || words[0].isEmpty()) {
				continue;
			}
			boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
			keys.add(new String[] { words[0], desc ? "desc" : "asc" });
		}
		return keys;
	}

	// ---- copies

	/** A deep copy: entries and references are copied too. */
	public static DynamicObject copy(DynamicObject src) {
		if (src == null) {
			return null;
		}
		DynamicObject dst = new DynamicObject(src.getDynamicObjectType());
		for (String name : src.propertyNames()) {
			dst.set(name, copyValue(src.get(name), dst));
		}
		dst.getDataEntityState().setFromDatabase(src.getDataEntityState().getFromDatabase());
		return dst;
	}

	/** Copies the values of source into target (deep), all but its id and seq. */
	public static void copyValues(DynamicObject source, DynamicObject target) {
		for (String name : source.propertyNames()) {
			if (!"id".equals(name) && !"seq".equals(name)) {
				target.set(name, copyValue(source.get(name), target));
			}
		}
	}

	private static Object copyValue(Object v, DynamicObject owner) {
		if (v instanceof DynamicObjectCollection) {
			DynamicObjectCollection rows = (DynamicObjectCollection) v;
			DynamicObjectCollection c = rows instanceof LocaleDynamicObjectCollection
					? new LocaleDynamicObjectCollection(rows.getDynamicObjectType(), owner)
					: new DynamicObjectCollection(rows.getDynamicObjectType(), owner);
			for (DynamicObject row : rows) {
				c.add(copy(row));
			}
			return c;
		}
		// References are stored whole, and one whose row is not stored keeps its saved values on
		// load; the platform saves only a reference's id.
		if (v instanceof DynamicObject) {
			return copy((DynamicObject) v);
		}
		if (v instanceof LocaleString) {
			LocaleString c = v instanceof OrmLocaleValue ? new OrmLocaleValue() : new LocaleString();
			c.putAll((LocaleString) v);
			return c;
		}
		if (v instanceof Date) {
			return v instanceof java.sql.Timestamp ? new java.sql.Timestamp(((Date) v).getTime()) : new Date(((Date) v).getTime());
		}
		if (v instanceof List) {
			List<Object> c = new ArrayList<Object>();
			for (Object o : (List<?>) v) {
				c.add(copyValue(o, owner));
			}
			return c;
		}
		return v;
	}

	// ---- seed data and printing

	/**
	 * Puts rows in the store: {"entity_number": [ {row}, ... ], ...}. In a row, a JSON object is a reference
	 * (of the entity its "_entity" key names, else of the type's reference property, else named after the
	 * property), an array of objects is an entry, strings like yyyy-MM-dd [HH:mm:ss] are dates, decimals
	 * BigDecimal, whole numbers Long. A key "sql" with an array of statements runs them on the SQL database.
	 * Seeded rows do not count as written.
	 */
	public static synchronized void seed(JSONObject data) {
		if (data == null) {
			return;
		}
		counter = Math.max(counter, maxId(data) + 1);
		for (Map.Entry<String, Object> e : data.entrySet()) {
			String entity = e.getKey();
			Object value = e.getValue();
			if ("sql".equals(entity) && value instanceof JSONArray) {
				for (Object statement : (JSONArray) value) {
					DB.execute(null, String.valueOf(statement));
				}
				continue;
			}
			JSONArray rows = value instanceof JSONArray ? (JSONArray) value : new JSONArray(Collections.singletonList(value));
			for (Object r : rows) {
				if (!(r instanceof JSONObject)) {
					continue;
				}
				DynamicObject obj = fromJson(type(entity), (JSONObject) r);
				assignIds(obj);
				table(entity).put(key(obj.getPkValue()), obj);
				Tables.write(obj);
			}
		}
	}

	private static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
		DynamicObject obj = new DynamicObject(type);
		for (Map.Entry<String, Object> e : json.entrySet()) {
			String name = e.getKey();
			Object v = e.getValue();
			if ("_entity".equals(name)) {
				continue;
			}
			if (v instanceof JSONObject) {
				obj.set(name, fromJson(referenceType(type, name, (JSONObject) v), (JSONObject) v));
			} else if (v instanceof JSONArray && isRowArray((JSONArray) v)) {
				DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
				int seq = 1;
				for (Object r : (JSONArray) v) {
					DynamicObject row = fromJson(rows.getDynamicObjectType(), (JSONObject) r);
					if (Values.isBlankId(row.get("id"))) {
						row.set("id", Long.valueOf(nextId()));
					}
					if (row.get("seq") == null) {
						row.set("seq", Integer.valueOf(seq));
					}
					seq++;
					rows.add(row);
				}
			} else if (v instanceof JSONArray) {
				List<Object> list = new ArrayList<Object>();
				for (Object o : (JSONArray) v) {
					list.add(scalar(null, o));
				}
				obj.set(name, list);
			} else {
				// a text field keeps date-like text as text
				obj.set(name, type.getProperty(name) instanceof kd.bos.entity.property.TextProp ? v : scalar(name, v));
			}
		}
		return obj;
	}

	/** The greatest whole-number id in seed data, so that the counter gives no id the data already uses. */
	private static long maxId(Object json) {
		long max = 0;
		if (json instanceof JSONObject) {
			for (Map.Entry<String, Object> e : ((JSONObject) json).entrySet()) {
				Object v = e.getValue();
				if ("id".equals(e.getKey()) && (v instanceof Integer || v instanceof Long)) {
					max = Math.max(max, ((Number) v).longValue());
				} else if ("id".equals(e.getKey()) && v instanceof String && ((String) v).trim().matches("\\d{1,18}")) {
					max = Math.max(max, Long.parseLong(((String) v).trim()));
				} else {
					max = Math.max(max, maxId(v));
				}
			}
		} else if (json instanceof JSONArray) {
			for (Object o : (JSONArray) json) {
				max = Math.max(max, maxId(o));
			}
		}
		return max;
	}

	private static boolean isRowArray(JSONArray array) {
		if (array.isEmpty()) {
			return true;
		}
		for (Object o : array) {
			if (!(o instanceof JSONObject)) {
				return false;
			}
		}
		return true;
	}

	private static DynamicObjectType referenceType(DynamicObjectType owner, String property, JSONObject json) {
		String entity = json.getString("_entity");
		if (entity != null) {
			return type(entity);
		}
		IDataEntityProperty p = owner.getProperty(property);
		if (p instanceof DynamicComplexProperty && ((DynamicComplexProperty) p).getComplexType() != null) {
			return ((DynamicComplexProperty) p).getComplexType();
		}
		return type(property);
	}

	private static Object scalar(String name, Object v) {
		if (v instanceof Integer || v instanceof Long || v instanceof BigInteger || v instanceof Short) {
			long n = ((Number) v).longValue();
			return "seq".equals(name) ? (Object) Integer.valueOf((int) n) : (Object) Long.valueOf(n);
		}
		if (v instanceof BigDecimal) {
			return v;
		}
		if (v instanceof Double || v instanceof Float) {
			return new BigDecimal(v.toString());
		}
		if (v instanceof String) {
			String s = ((String) v).trim();
			if (DATE.matcher(s).matches() || DATE_TIME.matcher(s).matches()) {
				Date d = Values.toDate(s);
				// the platform's ORM gives date-time values as java.sql.Timestamp (its text is yyyy-MM-dd HH:mm:ss.f)
				return d == null ? v : DATE_TIME.matcher(s).matches() ? new java.sql.Timestamp(d.getTime()) : d;
			}
		}
		return v;
	}

	/**
	 * A printable form of an object: references as {id, number, name} where present, entries as arrays,
	 * dates as yyyy-MM-dd HH:mm:ss, multi-language texts as their text.
	 */
	public static JSONObject toJson(DynamicObject obj) {
		JSONObject json = new JSONObject(true);
		if (obj == null) {
			return json;
		}
		for (String name : obj.propertyNames()) {
			json.put(name, printable(obj.get(name)));
		}
		return json;
	}

	private static Object printable(Object v) {
		if (v instanceof DynamicObjectCollection) {
			JSONArray rows = new JSONArray();
			for (DynamicObject row : (DynamicObjectCollection) v) {
				rows.add(toJson(row));
			}
			return rows;
		}
		if (v instanceof DynamicObject) {
			DynamicObject ref = (DynamicObject) v;
			JSONObject json = new JSONObject(true);
			json.put("id", printable(ref.get("id")));
			for (String name : new String[] { "number", "name" }) {
				if (ref.propertyNames().contains(name)) {
					json.put(name, printable(ref.get(name)));
				}
			}
			return json;
		}
		if (v instanceof Date) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
		}
		if (v instanceof ILocaleString) {
			return ((ILocaleString) v).getLocaleValue();
		}
		if (v instanceof BigDecimal) {
			return new BigDecimal(((BigDecimal) v).stripTrailingZeros().toPlainString());
		}
		if (v instanceof byte[]) {
			return "<" + ((byte[]) v).length + " bytes>";
		}
		if (v instanceof Collection) {
			JSONArray list = new JSONArray();
			for (Object o : (Collection<?>) v) {
				list.add(printable(o));
			}
			return list;
		}
		return v;
	}

	/** Conversions of stored values, shared by the typed getters, the filters and the data sets. */
	public static final class Values {

		private static final String[] DATE_FORMATS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm",
				"yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd" };

		private Values() {
		}

		public static String toStr(Object v) {
			if (v == null) {
				return null;
			}
			if (v instanceof String) {
				return (String) v;
			}
			if (v instanceof ILocaleString) {
				return ((ILocaleString) v).getLocaleValue();
			}
			if (v instanceof DynamicObject) {
				return String.valueOf(((DynamicObject) v).getPkValue());
			}
			if (v instanceof BigDecimal) {
				return ((BigDecimal) v).toPlainString();
			}
			if (v instanceof Date && !(v instanceof java.sql.Timestamp)) {
				// the platform's date-time values are timestamps: yyyy-MM-dd HH:mm:ss.f
				return new java.sql.Timestamp(((Date) v).getTime()).toString();
			}
			return v.toString();
		}

		public static long toLong(Object v) {
			if (v == null) {
				return 0L;
			}
			if (v instanceof Number) {
				return ((Number) v).longValue();
			}
			if (v instanceof Boolean) {
				return ((Boolean) v) ? 1L : 0L;
			}
			if (v instanceof DynamicObject) {
				return toLong(((DynamicObject) v).getPkValue());
			}
			String s = toStr(v).trim();
			return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
		}

		/** Zero for no value. */
		public static BigDecimal toDecimal(Object v) {
			if (v == null) {
				return BigDecimal.ZERO;
			}
			if (v instanceof BigDecimal) {
				return (BigDecimal) v;
			}
			if (v instanceof Double || v instanceof Float) {
				return BigDecimal.valueOf(((Number) v).doubleValue());
			}
			if (v instanceof Number) {
				return new BigDecimal(v.toString());
			}
			if (v instanceof Boolean) {
				return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
			}
			String s = toStr(v).trim();
			return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
		}

		public static Date toDate(Object v) {
			if (v == null || v instanceof Date) {
				return (Date) v;
			}
			if (v instanceof Long) {
				return new Date((Long) v);
			}
			String s = toStr(v).trim();
			for (String f : DATE_FORMATS) {
				try {
					SimpleDateFormat format = new SimpleDateFormat(f);
					format.setLenient(false);
					return format.parse(s);
				} catch (ParseException e) {
					// try the next format
				}
			}
			return null;
		}

		public static boolean toBoolean(Object v) {
			if (v == null) {
				return false;
			}
			if (v instanceof Boolean) {
				return (Boolean) v;
			}
			if (v instanceof Number) {
				return ((Number) v).doubleValue() != 0;
			}
			String s = toStr(v).trim();
			return "true".equalsIgnoreCase(s) || "1".equals(s);
		}

		/** An empty text for no value. */
		public static ILocaleString toLocaleString(Object v) {
			if (v instanceof ILocaleString) {
				return (ILocaleString) v;
			}
			if (v == null) {
				return new OrmLocaleValue();
			}
			return new OrmLocaleValue(toStr(v));
		}

		/** True for no id: null, 0, blank. */
		public static boolean isBlankId(Object v) {
			return v == null || isZero(v) || v.toString().trim().isEmpty();
		}

		public static boolean isZero(Object v) {
			if (v instanceof Number) {
				return new BigDecimal(v.toString()).signum() == 0;
			}
			return v != null && "0".equals(v.toString().trim());
		}

		/** The value a comparison sees: the id of an object, the text of a multi-language text. */
		public static Object comparable(Object v) {
			if (v instanceof DynamicObject) {
				return ((DynamicObject) v).getPkValue();
			}
			if (v instanceof ILocaleString) {
				return ((ILocaleString) v).getLocaleValue();
			}
			if (v instanceof Character || v instanceof Enum) {
				return v.toString();
			}
			return v;
		}

		/** Equality as the database sees it: numbers by value ("123" equals 123L), no value equals 0 and "". */
		public static boolean same(Object a, Object b) {
			a = comparable(a);
			b = comparable(b);
			// In SQL a NULL column equals no value, not even NULL; here no value matches null, 0,
			// blank and false.
			if (a == null || b == null) {
				Object other = a == null ? b : a;
				return other == null || isZero(other) || other.toString().trim().isEmpty() || Boolean.FALSE.equals(other);
			}
			if (a instanceof Boolean || b instanceof Boolean) {
				return toBoolean(a) == toBoolean(b);
			}
			if (a instanceof Date || b instanceof Date) {
				Date da = toDate(a);
				Date db = toDate(b);
				return da != null && db != null && da.getTime() == db.getTime();
			}
			BigDecimal na = number(a);
			BigDecimal nb = number(b);
			if (na != null && nb != null) {
				return na.compareTo(nb) == 0;
			}
			return a.toString().equals(b.toString());
		}

		/** Ordering: nulls first, numbers by value, dates by time, the rest as text. */
		public static int compare(Object a, Object b) {
			a = comparable(a);
			b = comparable(b);
			if (a == null || b == null) {
				return a == null ? (b == null ? 0 : -1) : 1;
			}
			if (a instanceof Date || b instanceof Date) {
				Date da = toDate(a);
				Date db = toDate(b);
				if (da != null && db != null) {
					return da.compareTo(db);
				}
			}
			if (a instanceof Boolean || b instanceof Boolean) {
				return Boolean.compare(toBoolean(a), toBoolean(b));
			}
			BigDecimal na = number(a);
			BigDecimal nb = number(b);
			if (na != null && nb != null) {
				return na.compareTo(nb);
			}
			// Text compares by UTF-16 code units, which can differ from a database's collation,
			// for example on case.
			return a.toString().compareTo(b.toString());
		}

		private static BigDecimal number(Object v) {
			if (v instanceof BigDecimal) {
				return (BigDecimal) v;
			}
			if (v instanceof Double || v instanceof Float) {
				return BigDecimal.valueOf(((Number) v).doubleValue());
			}
			if (v instanceof Number) {
				return new BigDecimal(v.toString());
			}
			if (v instanceof String) {
				String s = ((String) v).trim();
				if (s.matches("-?\\d+(\\.\\d+)?")) {
					return new BigDecimal(s);
				}
			}
			return null;
		}

		/**
		 * A plain Java form for JSON: objects as maps of their values, entries as lists, texts as strings.
		 */
		public static Object plain(Object v) {
			return plain(v, false);
		}

		/** As {@link #plain(Object)}; with localeMaps, multi-language texts as maps of their languages (as the platform writes them). */
		public static Object plain(Object v, boolean localeMaps) {
			if (v instanceof DynamicObjectCollection) {
				List<Object> rows = new ArrayList<Object>();
				for (DynamicObject row : (DynamicObjectCollection) v) {
					rows.add(plain(row, localeMaps));
				}
				return rows;
			}
			if (v instanceof DynamicObject) {
				DynamicObject obj = (DynamicObject) v;
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				for (String name : obj.propertyNames()) {
					map.put(name, plain(obj.get(name), localeMaps));
				}
				return map;
			}
			if (v instanceof ILocaleString && !(localeMaps && v instanceof Map)) {
				return ((ILocaleString) v).getLocaleValue();
			}
			if (v instanceof Map) {
				Map<Object, Object> map = new LinkedHashMap<Object, Object>();
				for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
					map.put(e.getKey(), plain(e.getValue(), localeMaps));
				}
				return map;
			}
			if (v instanceof Collection) {
				List<Object> list = new ArrayList<Object>();
				for (Object o : (Collection<?>) v) {
					list.add(plain(o, localeMaps));
				}
				return list;
			}
			return v;
		}
	}

	/**
	 * A data entity as the platform serializes a custom param that holds one: objects as JSON objects of their
	 * properties (references and entries too), entries as JSON arrays, multi-language texts as {locale: text}.
	 */
	public static Object serialized(Object v) {
		return serialized(v, 0);
	}

	private static Object serialized(Object v, int depth) {
		if (v instanceof DynamicObjectCollection) {
			JSONArray rows = new JSONArray();
			for (DynamicObject row : (DynamicObjectCollection) v) {
				rows.add(serialized(row, depth));
			}
			return rows;
		}
		if (v instanceof DynamicObject) {
			DynamicObject obj = (DynamicObject) v;
			JSONObject json = new JSONObject(true);
			for (String name : obj.propertyNames()) {
				Object value = obj.get(name);
				if (!(value instanceof DynamicObject) || depth < REFERENCE_DEPTH) {
					json.put(name, serialized(value, value instanceof DynamicObject ? depth + 1 : depth));
				}
			}
			return json;
		}
		if (v instanceof LocaleString) {
			return new JSONObject(new LinkedHashMap<String, Object>((LocaleString) v));
		}
		return v;
	}
}
