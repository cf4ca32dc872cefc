// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Store;
import standin.Store.Values;

/**
 * Queries that give flat rows: each selected field ("a", "a.b", "a.b as c", "entry.field", "id") is a key of
 * the row (its alias, or the path as written). A reference selected by its name gives its id, a
 * multi-language text its text. When fields of an entry are selected there is one row per entry row (and
 * one with empty entry fields when the entry has no rows); filters on that entry's fields pick the rows.
 */
public class QueryServiceHelper {

	private static final Pattern AS = Pattern.compile("(?is)^(.*?)\\s+as\\s+(\\S+)$");
	private static final Pattern TWO_WORDS = Pattern.compile("(?s)^(\\S+)\\s+(\\S+)$");

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		return query(entityName, selectFields, filters, null, -1);
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
		return query(entityName, selectFields, filters, orderBy, -1);
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy,
			int top) {
		DynamicObjectType rowType = new DynamicObjectType(entityName);
		DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
		for (Map<String, Object> values : rows(entityName, selectFields, filters, orderBy, top)) {
			DynamicObject row = new DynamicObject(rowType);
			for (Map.Entry<String, Object> e : values.entrySet()) {
				row.set(e.getKey(), e.getValue());
			}
			result.add(row);
		}
		return result;
	}

	public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters,
			String orderBy) {
		return query(entityName, selectFields, filters, orderBy, -1);
	}

	public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters,
			String orderBy, int top) {
		return query(entityName, selectFields, filters, orderBy, top);
	}

	/** The first row, or null. */
	public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters, String orderBy) {
		DynamicObjectCollection rows = query(entityName, selectFields, filters, orderBy, 1);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static boolean exists(String entityName, QFilter[] filters) {
		return !Store.query(entityName, filters).isEmpty();
	}

	public static boolean exists(String entityName, Object pk) {
		return Store.load(entityName, pk) != null;
	}

	/** A data set over the query's rows; its fields are the selected keys, in order. */
	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
			String orderBy) {
		return queryDataSet(algoKey, entityName, selectFields, filters, orderBy, -1);
	}

	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
			String orderBy, int top) {
		List<String> fields = new ArrayList<String>();
		List<Class<?>> types = new ArrayList<Class<?>>();
		for (String[] field : fields(selectFields)) {
			fields.add(field[1]);
			Object constant = field[2] == null ? null : constant(field[2]);
			types.add(field[2] == null ? valueType(Store.type(entityName), field[0]) : constant == null ? null : constant.getClass());
		}
		List<Object[]> data = new ArrayList<Object[]>();
		for (Map<String, Object> row : rows(entityName, selectFields, filters, orderBy, top)) {
			data.add(row.values().toArray());
		}
		return new DataSet(fields, data, types.toArray(new Class<?>[types.size()]));
	}

	/** The type of the values a field path gives in a flat row (a reference gives its id), or null where the path is unknown. */
	private static Class<?> valueType(DynamicObjectType type, String path) {
		String[] segments = path.split("\\.");
		for (int i = 0; i < segments.length && type != null; i++) {
			if ("id".equalsIgnoreCase(segments[i])) {
				return i == segments.length - 1 ? Long.class : null;
			}
			IDataEntityProperty p = type.getProperty(segments[i]);
			if (i == segments.length - 1 || p == null) {
				return p instanceof DynamicComplexProperty ? Long.class : p == null ? null : p.getPropertyType();
			}
			type = p instanceof DynamicComplexProperty ? ((DynamicComplexProperty) p).getComplexType()
					: p instanceof DynamicCollectionProperty ? ((DynamicCollectionProperty) p).getItemType() : null;
		}
		return null;
	}

	// ---- flattening

	/** The flat rows of a query, each a map from the selected keys to their values, in select order. */
	public static List<Map<String, Object>> rows(String entityName, String selectFields, QFilter[] filters, String orderBy,
			int top) {
		List<String[]> fields = fields(selectFields);
		List<Object[]> found = new ArrayList<Object[]>();
		for (DynamicObject obj : Store.query(entityName, filters)) {
			List<String> entries = new ArrayList<String>();
			for (String[] field : fields) {
				if (field[2] == null) {
					for (String prefix : entryPrefixes(obj, field[0])) {
						if (!entries.contains(prefix)) {
							entries.add(prefix);
						}
					}
				}
			}
			Collections.sort(entries, new Comparator<String>() {
				@Override
				public int compare(String a, String b) {
					return a.split("\\.").length - b.split("\\.").length;
				}
			});
			for (Map<String, DynamicObject> bound : bind(obj, entries)) {
				if (!QFilter.testAll(obj, bound, filters)) {
					continue;
				}
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				for (String[] field : fields) {
					row.put(field[1], field[2] != null ? constant(field[2]) : flat(QFilter.values(obj, field[0], bound).get(0)));
				}
				found.add(new Object[] { row, obj, bound });
			}
		}
		final List<String[]> keys = Store.orderKeys(orderBy);
		if (!keys.isEmpty()) {
			Collections.sort(found, new Comparator<Object[]>() {
				@Override
				public int compare(Object[] a, Object[] b) {
					for (String[] key : keys) {
						int c = Values.compare(orderValue(a, key[0]), orderValue(b, key[0]));
						if (c != 0) {
							return "desc".equals(key[1]) ? -c : c;
						}
					}
					return 0;
				}
			});
		}
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		for (Object[] f : found) {
			if (top > 0 && result.size() >= top) {
				break;
			}
			@SuppressWarnings("unchecked")
			Map<String, Object> row = (Map<String, Object>) f[0];
			result.add(row);
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private static Object orderValue(Object[] found, String key) {
		Map<String, Object> row = (Map<String, Object>) found[0];
		for (Map.Entry<String, Object> e : row.entrySet()) {
			if (e.getKey().equalsIgnoreCase(key)) {
				return e.getValue();
			}
		}
		return QFilter.values((DynamicObject) found[1], key, (Map<String, DynamicObject>) found[2]).get(0);
	}

	/** The selected fields: {path, key, constant or null}. */
	private static List<String[]> fields(String selectFields) {
		List<String[]> fields = new ArrayList<String[]>();
		if (selectFields == null) {
			return fields;
		}
		for (String item : split(selectFields)) {
			item = item.trim();
			if (item.isEmpty()) {
				continue;
			}
			String expr = item;
			String key = item;
			Matcher as = AS.matcher(item);
			Matcher two = TWO_WORDS.matcher(item);
			if (as.matches()) {
				expr = as.group(1).trim();
				key = as.group(2).trim();
			} else if (two.matches()) {
				expr = two.group(1);
				key = two.group(2);
			}
			String constant = null;
			if ("null".equalsIgnoreCase(expr) || expr.matches("-?\\d+(\\.\\d+)?") || expr.startsWith("'")) {
				constant = expr;
			}
			fields.add(new String[] { expr, key, constant });
		}
		return fields;
	}

	private static List<String> split(String text) {
		List<String> parts = new ArrayList<String>();
		int depth = 0;
		boolean quoted = false;
		StringBuilder current = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (c == '\'') {
				quoted = !quoted;
			} else if (!quoted && c == '(') {
				depth++;
			} else if (!quoted && c == ')') {
				depth--;
			} else if (!quoted && depth == 0 && c == ',') {
				parts.add(current.toString());
				current.setLength(0);
				continue;
			}
			current.append(c);
		}
		parts.add(current.toString());
		return parts;
	}

	private static Object constant(String expr) {
		if ("null".equalsIgnoreCase(expr)) {
			return null;
		}
		if (expr.startsWith("'")) {
			return expr.length() >= 2 && expr.endsWith("'") ? expr.substring(1, expr.length() - 1) : expr.substring(1);
		}
		return expr.contains(".") ? (Object) new BigDecimal(expr) : (Object) Long.valueOf(expr);
	}

	/** The value a flat row holds: the id of a reference, the text of a multi-language text. */
	private static Object flat(Object v) {
		if (v instanceof DynamicObject) {
			return ((DynamicObject) v).getPkValue();
		}
		if (v instanceof ILocaleString) {
			return ((ILocaleString) v).getLocaleValue();
		}
		if (v instanceof DynamicObjectCollection) {
			return null;
		}
		return v;
	}

	/** The entry paths a field path goes through: "a.b.c" with entries a and a.b gives [a, a.b]. */
	private static List<String> entryPrefixes(DynamicObject obj, String path) {
		List<String> prefixes = new ArrayList<String>();
		String[] segments = path.split("\\.");
		DynamicObjectType type = obj.getDynamicObjectType();
		DynamicObject sample = obj;
		String prefix = "";
		for (int i = 0; i < segments.length - 1 && type != null; i++) {
			IDataEntityProperty p = type.getProperty(segments[i]);
			Object value = sample == null ? null : QFilter.lookup(sample, segments[i]);
			if (!(p instanceof DynamicCollectionProperty) && !(value instanceof DynamicObjectCollection)) {
				break;
			}
			prefix = prefix.isEmpty() ? segments[i] : prefix + "." + segments[i];
			prefixes.add(prefix);
			DynamicObjectCollection rows = value instanceof DynamicObjectCollection ? (DynamicObjectCollection) value : null;
			type = rows != null && rows.getDynamicObjectType() != null ? rows.getDynamicObjectType()
					: ((DynamicCollectionProperty) p).getItemType();
			sample = rows != null && !rows.isEmpty() ? rows.get(0) : null;
		}
		return prefixes;
	}

	/** Every choice of one row (or none, for an empty entry) for each entry path, parents first. */
	private static List<Map<String, DynamicObject>> bind(DynamicObject obj, List<String> entries) {
		List<Map<String, DynamicObject>> bindings = new ArrayList<Map<String, DynamicObject>>();
		bindings.add(new LinkedHashMap<String, DynamicObject>());
		for (String prefix : entries) {
			int dot = prefix.lastIndexOf('.');
			String parent = dot < 0 ? null : prefix.substring(0, dot);
			String name = dot < 0 ? prefix : prefix.substring(dot + 1);
			List<Map<String, DynamicObject>> next = new ArrayList<Map<String, DynamicObject>>();
			for (Map<String, DynamicObject> bound : bindings) {
				DynamicObject owner = parent == null ? obj : bound.get(parent);
				Object rows = owner == null ? null : QFilter.lookup(owner, name);
				if (!(rows instanceof DynamicObjectCollection) || ((DynamicObjectCollection) rows).isEmpty()) {
					Map<String, DynamicObject> b = new LinkedHashMap<String, DynamicObject>(bound);
					b.put(prefix, null);
					next.add(b);
					continue;
				}
				for (DynamicObject row : (DynamicObjectCollection) rows) {
					Map<String, DynamicObject> b = new LinkedHashMap<String, DynamicObject>(bound);
					b.put(prefix, row);
					next.add(b);
				}
			}
			bindings = next;
		}
		return bindings;
	}
}
