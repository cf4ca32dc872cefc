// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import standin.Store.Values;

/**
 * The database tables of entities: where a form file names the table of its entity ("table") or of an entry
 * ("table" in the entry), the stored bills' rows are also in that table of the SQL database, under the platform's
 * column names: "f" + field key for each field the form declares there, "fid" the bill's id, and for an entry
 * "fentryid" and "fseq" the row's id and seq. A reference is stored as its id. The code's own SQL reads them.
 */
final class Tables {

	private Tables() {
	}

	/** Writes the bill's rows into the tables its form file names (replacing what they held for that bill). */
	static void write(DynamicObject bill) {
		write(bill.getDataEntityType().getName(), bill.getPkValue(), bill);
	}

	/** Removes a deleted bill's rows from its tables. */
	static void delete(String entity, Object id) {
		write(entity, id, null);
	}

	private static void write(String entity, Object id, DynamicObject bill) {
		FormMeta meta = FormMeta.ofEntity(entity);
		if (meta == null) {
			return;
		}
		String table = meta.raw().getString("table");
		if (table != null) {
			JSONObject fields = new JSONObject(true);
			for (Map.Entry<String, JSONObject> e : meta.fields().entrySet()) {
				if (meta.entryOf(e.getKey()) == null) {
					fields.put(e.getKey(), e.getValue());
				}
			}
			replace(table, fields, Store.key(id), bill == null ? new ArrayList<DynamicObject>() : java.util.Collections.singletonList(bill), false);
		}
		JSONObject entries = meta.entries();
		for (String entry : entries.keySet()) {
			table = entries.getJSONObject(entry).getString("table");
			if (table != null) {
				JSONObject fields = entries.getJSONObject(entry).getJSONObject("fields");
				replace(table, fields == null ? new JSONObject() : fields, Store.key(id),
						bill == null ? new ArrayList<DynamicObject>() : Operations.rowsOf(meta, bill, entry), true);
			}
		}
	}

	private static void replace(String table, JSONObject fields, Object id, List<DynamicObject> rows, boolean entry) {
		List<String> columns = new ArrayList<String>();
		StringBuilder ddl = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (fid BIGINT");
		if (entry) {
			ddl.append(", fentryid BIGINT, fseq INT");
		}
		for (String key : fields.keySet()) {
			columns.add(key);
			ddl.append(", f").append(key).append(' ').append(sqlType(key, fields.getJSONObject(key)));
		}
		DB.execute(null, ddl.append(')').toString());
		DB.execute(null, "DELETE FROM " + table + " WHERE fid = ?", new Object[] { id });
		StringBuilder insert = new StringBuilder("INSERT INTO ").append(table).append(" (fid").append(entry ? ", fentryid, fseq" : "");
		StringBuilder marks = new StringBuilder("?").append(entry ? ", ?, ?" : "");
		for (String key : columns) {
			insert.append(", f").append(key);
			marks.append(", ?");
		}
		insert.append(") VALUES (").append(marks).append(')');
		for (DynamicObject row : rows) {
			List<Object> values = new ArrayList<Object>();
			values.add(id);
			if (entry) {
				values.add(Store.key(row.get("id")));
				values.add(row.get("seq"));
			}
			for (String key : columns) {
				Object v = row.get(key);
				values.add(v instanceof DynamicObjectCollection ? null : v == null ? null : Values.comparable(v));
			}
			DB.execute(null, insert.toString(), values.toArray());
		}
	}

	/** The column of a field: a reference holds its id, another field the values of its property's type. */
	private static String sqlType(String key, JSONObject def) {
		kd.bos.dataentity.metadata.IDataEntityProperty p = kd.bos.entity.property.FieldProp.of(key, def);
		return kd.bos.algo.Sql.columnDefinition(p instanceof kd.bos.entity.property.BasedataProp ? Long.class
				: p.getPropertyType() == null ? String.class : p.getPropertyType());
	}
}
