// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.algo;

import java.util.List;

import standin.Store.Values;

/** One row of a {@link DataSet}: values by field name (ignoring case) or position. */
public class Row {

	private final List<String> fields;
	private final Object[] values;

	public Row(List<String> fields, Object[] values) {
		this.fields = fields;
		this.values = values;
	}

	public Object get(int index) {
		return index >= 0 && index < values.length ? values[index] : null;
	}

	public Object get(String field) {
		return get(index(field));
	}

	private int index(String field) {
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

	public String getString(String field) {
		return Values.toStr(get(field));
	}

	public Long getLong(String field) {
		Object v = get(field);
		return v == null ? null : Long.valueOf(Values.toLong(v));
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder("{");
		for (int i = 0; i < fields.size(); i++) {
			s.append(i == 0 ? "" : ", ").append(fields.get(i)).append('=').append(get(i));
		}
		return s.append('}').toString();
	}
}
