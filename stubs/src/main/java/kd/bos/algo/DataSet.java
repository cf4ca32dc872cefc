// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import standin.Store;
import standin.Store.Values;

/**
 * Rows with named fields. SQL on a data set (executeSql, filter, joins) runs on the embedded H2 database:
 * the rows are loaded into a table of the name the SQL reads.
 */
public class DataSet implements Iterable<Row>, AutoCloseable {

	private final List<String> fields;
	private final List<Object[]> rows;
	/** The Java type of each field's values where known (null where not): a data set with no rows keeps them. */
	private final Class<?>[] types;

	public DataSet(List<String> fields, List<Object[]> rows) {
		this(fields, rows, null);
	}

	/** Stand-in helper: a data set whose fields hold values of the given types (an entry null where unknown). */
	public DataSet(List<String> fields, List<Object[]> rows, Class<?>[] types) {
		this.fields = new ArrayList<String>(fields);
		this.rows = rows;
		this.types = types == null ? new Class<?>[fields.size()] : types;
	}

	/** The type of a field's values where known, else null. */
	Class<?> typeOf(int field) {
		return field < types.length ? types[field] : null;
	}

	Class<?>[] types() {
		return types;
	}

	/** Stand-in helper: the field names, in order. */
	public List<String> getFieldNames() {
		return Collections.unmodifiableList(fields);
	}

	/** Stand-in helper: the rows' values, in field order. */
	public List<Object[]> getRows() {
		return Collections.unmodifiableList(rows);
	}

	@Override
	public Iterator<Row> iterator() {
		final Iterator<Object[]> it = rows.iterator();
		return new Iterator<Row>() {
			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public Row next() {
				return new Row(fields, it.next());
			}
		};
	}

	/**
	 * Does nothing in this stub; on the platform, closing a data set releases what it holds.
	 */
	@Override
	public void close() {
	}

	/** Runs a SELECT over this data set's rows, loaded into the table(s) its FROM / JOIN name. */
	public DataSet executeSql(String sql) {
		return Sql.select(this, sql);
	}

	/** The rows for which the SQL condition holds. */
	public DataSet filter(String condition) {
		return Sql.filter(this, condition);
	}

	/** Sorted by fields ("setupdate desc"). */
	public DataSet orderBy(String[] keys) {
		final List<String[]> order = new ArrayList<String[]>();
		for (String key : keys) {
			order.addAll(Store.orderKeys(key));
		}
		List<Object[]> sorted = new ArrayList<Object[]>(rows);
		Collections.sort(sorted, new Comparator<Object[]>() {
			@Override
			public int compare(Object[] a, Object[] b) {
				for (String[] key : order) {
					int i = indexOf(key[0]);
					int c = i < 0 ? 0 : Values.compare(a[i], b[i]);
					if (c != 0) {
						return "desc".equals(key[1]) ? -c : c;
					}
				}
				return 0;
			}
		});
		return new DataSet(fields, sorted, types);
	}

	/** This data set's rows followed by the other's (matched by position). */
	public DataSet union(DataSet other) {
		List<Object[]> all = new ArrayList<Object[]>(rows);
		for (Object[] row : other.rows) {
			Object[] values = new Object[fields.size()];
			System.arraycopy(row, 0, values, 0, Math.min(row.length, values.length));
			all.add(values);
		}
		return new DataSet(fields, all, types);
	}

	public JoinDataSet leftJoin(DataSet other) {
		return new JoinDataSet(this, other, "LEFT JOIN");
	}

	int indexOf(String field) {
		int i = fields.indexOf(field);
		if (i < 0) {
			for (int j = 0; j < fields.size(); j++) {
				if (fields.get(j).equalsIgnoreCase(field)) {
					return j;
				}
			}
		}
		return i;
	}

	@Override
	public String toString() {
		return fields + " x " + rows.size() + " rows";
	}
}
