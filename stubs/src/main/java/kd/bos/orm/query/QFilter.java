// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import standin.Store.Values;

/**
 * A condition on a property path ("billstatus", "bidproject.id", "bidsection.supplierentry.supplier"), with
 * and/or conditions chained to it. Paths go through references and entries: a path into an entry matches
 * when one of its rows matches. and/or add to this filter (and return it); they apply from left to right:
 * a.or(b).and(c) is (a or b) and c.
 */
public class QFilter {

	private final String property;
	private final String cp;
	private final Object value;
	private final List<Object[]> nests = new ArrayList<Object[]>();

	public QFilter(String property, String cp, Object value) {
		// the ORM reads a property name without the blanks around it
		this.property = property == null ? null : property.trim();
		this.cp = cp;
		this.value = value;
	}

	public String getProperty() {
		return property;
	}

	public String getCP() {
		return cp;
	}

	public Object getValue() {
		return value;
	}

	public QFilter and(QFilter other) {
		if (other != null) {
			nests.add(new Object[] { "and", other });
		}
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter other) {
		if (other != null) {
			nests.add(new Object[] { "or", other });
		}
		return this;
	}

	public QFilter or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	/** True when the object passes this filter. */
	public boolean test(DynamicObject row) {
		return test(row, null);
	}

	/**
	 * True when the object passes this filter, where paths under the entry paths of {@code entryRows}
	 * (e.g. "bidsection" → one row of it; null for none) are read from those rows only.
	 */
	public boolean test(DynamicObject row, Map<String, DynamicObject> entryRows) {
		// as one SQL join: conditions chained to one on an entry are read from the same row of that entry
		String entry = property == null || property.indexOf('.') < 0 ? null : property.substring(0, property.indexOf('.'));
		Object rows = entry == null || row == null || (entryRows != null && entryRows.containsKey(entry)) ? null : lookup(row, entry);
		if (rows instanceof DynamicObjectCollection && !((DynamicObjectCollection) rows).isEmpty()) {
			for (DynamicObject entryRow : (DynamicObjectCollection) rows) {
				Map<String, DynamicObject> bound = new java.util.HashMap<String, DynamicObject>();
				if (entryRows != null) {
					bound.putAll(entryRows);
				}
				bound.put(entry, entryRow);
				if (test(row, bound)) {
					return true;
				}
			}
			return false;
		}
		boolean result = testSelf(row, entryRows);
		for (Object[] nest : nests) {
			QFilter other = (QFilter) nest[1];
			if ("and".equals(nest[0])) {
				result = result && other.test(row, entryRows);
			} else {
				result = result || other.test(row, entryRows);
			}
		}
		return result;
	}

	/** True when the object passes every filter (null filters are left out). */
	public static boolean testAll(DynamicObject row, QFilter... filters) {
		return testAll(row, null, filters);
	}

	public static boolean testAll(DynamicObject row, Map<String, DynamicObject> entryRows, QFilter... filters) {
		if (filters != null) {
			for (QFilter f : filters) {
				if (f != null && !f.test(row, entryRows)) {
					return false;
				}
			}
		}
		return true;
	}

	private boolean testSelf(DynamicObject row, Map<String, DynamicObject> entryRows) {
		String op = cp == null ? "=" : cp.trim().toLowerCase().replaceAll("\\s+", " ");
		List<Object> candidates = property != null && property.trim().matches("-?\\d+")
				? Collections.<Object>singletonList(property.trim())
				: values(row, property, entryRows);
		for (Object v : candidates) {
			if (matches(op, v)) {
				return true;
			}
		}
		return false;
	}

	private boolean matches(String op, Object v) {
		if ("=".equals(op) || "==".equals(op)) {
			return Values.same(v, value);
		}
		if ("!=".equals(op) || "<>".equals(op)) {
			return !Values.same(v, value);
		}
		if ("in".equals(op)) {
			return in(v);
		}
		if ("not in".equals(op)) {
			return !in(v);
		}
		if ("like".equals(op)) {
			return like(v, String.valueOf(value));
		}
		if ("not like".equals(op)) {
			return !like(v, String.valueOf(value));
		}
		if ("ftlike".equals(op) || "match".equals(op)) {
			return like(v, "%" + value + "%");
		}
		if ("is null".equals(op)) {
			return isNull(v);
		}
		if ("is not null".equals(op)) {
			return !isNull(v);
		}
		if (v == null || value == null) {
			return false;
		}
		int c = Values.compare(v, value);
		if (">".equals(op)) {
			return c > 0;
		}
		if (">=".equals(op)) {
			return c >= 0;
		}
		if ("<".equals(op)) {
			return c < 0;
		}
		if ("<=".equals(op)) {
			return c <= 0;
		}
		throw new IllegalArgumentException("QFilter: compare operator not supported: " + cp);
	}

	private boolean in(Object v) {
		for (Object item : items(value)) {
			if (Values.same(v, item)) {
				return true;
			}
		}
		return false;
	}

	private static List<Object> items(Object value) {
		List<Object> list = new ArrayList<Object>();
		if (value instanceof Collection) {
			list.addAll((Collection<?>) value);
		} else if (value != null && value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				list.add(Array.get(value, i));
			}
		} else if (value != null) {
			list.add(value);
		}
		return list;
	}

	private static boolean like(Object v, String pattern) {
		Object c = Values.comparable(v);
		String text = c == null ? "" : c.toString();
		StringBuilder regex = new StringBuilder();
		for (char ch : pattern.toCharArray()) {
			if (ch == '%') {
				regex.append(".*");
			} else if (ch == '_') {
				regex.append('.');
			} else {
				regex.append(Pattern.quote(String.valueOf(ch)));
			}
		}
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text).matches();
	}

	private static boolean isNull(Object v) {
		if (v instanceof DynamicObject) {
			return Values.isBlankId(((DynamicObject) v).getPkValue());
		}
		Object c = Values.comparable(v);
		return c == null || c.toString().trim().isEmpty();
	}

	// ---- paths

	/**
	 * The values a property path reaches from an object: one per entry row it goes through (a single null
	 * when it reaches none). Paths under a key of {@code entryRows} are read from that row only. A name
	 * is found as written, then ignoring case, then without a leading F (a column name); "entitytypeid"
	 * is the entity number when the object has no such property.
	 */
	public static List<Object> values(DynamicObject obj, String path, Map<String, DynamicObject> entryRows) {
		if (entryRows != null && path != null) {
			String best = null;
			for (String prefix : entryRows.keySet()) {
				if (path.startsWith(prefix + ".") && (best == null || prefix.length() > best.length())) {
					best = prefix;
				}
			}
			if (best != null) {
				return valuesFrom(entryRows.get(best), path.substring(best.length() + 1));
			}
		}
		return valuesFrom(obj, path);
	}

	private static List<Object> valuesFrom(Object current, String path) {
		List<Object> out = new ArrayList<Object>();
		if (!(current instanceof DynamicObject) || path == null) {
			out.add(current == null || path == null ? null : ("id".equals(path) ? current : null));
			return out;
		}
		DynamicObject obj = (DynamicObject) current;
		if (obj.propertyNames().contains(path)) {
			out.add(obj.get(path));
			return out;
		}
		int dot = path.indexOf('.');
		if (dot < 0) {
			out.add(lookup(obj, path));
			return out;
		}
		Object head = lookup(obj, path.substring(0, dot));
		String rest = path.substring(dot + 1);
		if (head instanceof DynamicObjectCollection) {
			DynamicObjectCollection rows = (DynamicObjectCollection) head;
			if (rows.isEmpty()) {
				out.add(null);
			}
			for (DynamicObject row : rows) {
				out.addAll(valuesFrom(row, rest));
			}
			return out;
		}
		return valuesFrom(head, rest);
	}

	/** The value of one property name of an object, found as {@link #values} describes. */
	public static Object lookup(DynamicObject obj, String name) {
		if (obj.propertyNames().contains(name)) {
			return obj.get(name);
		}
		for (String key : obj.propertyNames()) {
			if (key.equalsIgnoreCase(name)) {
				return obj.get(key);
			}
		}
		if (obj.getDataEntityType().getProperty(name) != null && (obj.get(name) != null && !"".equals(obj.get(name)) || !"entitytypeid".equalsIgnoreCase(name))) {
			return obj.get(name);
		}
		if ("entitytypeid".equalsIgnoreCase(name)) {
			return obj.getDataEntityType().getName();
		}
		if (name.length() > 1 && (name.charAt(0) == 'f' || name.charAt(0) == 'F')) {
			String bare = name.substring(1);
			for (String key : obj.propertyNames()) {
				if (key.equalsIgnoreCase(bare)) {
					return obj.get(key);
				}
			}
		}
		return null;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append(property).append(' ').append(cp).append(' ');
		Object shown = value;
		if (value != null && value.getClass().isArray()) {
			shown = items(value);
		} else if (value instanceof ILocaleString) {
			shown = ((ILocaleString) value).getLocaleValue();
		}
		s.append(shown instanceof String ? "'" + shown + "'" : String.valueOf(shown));
		for (Object[] nest : nests) {
			s.append(' ').append(((String) nest[0]).toUpperCase()).append(" (").append(nest[1]).append(')');
		}
		return nests.isEmpty() ? s.toString() : "(" + s + ")";
	}
}
