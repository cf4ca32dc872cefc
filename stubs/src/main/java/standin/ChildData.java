// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

/**
 * The data a child form hands back as the platform gives it: a list's chosen rows as a ListSelectedRowCollection;
 * a run's JSON for a dynamic form as Java values (an object with "_entity" a DynamicObject, other objects
 * HashMaps, arrays ArrayLists, the outer array an Object[] when the run says "as": "array").
 */
public final class ChildData {

	private ChildData() {
	}

	/** The run's data of a closing dynamic form as Java values. */
	static Object convert(Object data, String as) {
		Object value = plain(data);
		if ("array".equals(as) && value instanceof List) {
			return ((List<?>) value).toArray();
		}
		return value;
	}

	/** JSON as plain Java values: objects become LinkedHashMaps (DynamicObjects with "_entity"), arrays ArrayLists. */
	public static Object plain(Object v) {
		if (v instanceof JSONObject) {
			JSONObject json = (JSONObject) v;
			String entity = json.getString("_entity");
			if (entity != null) {
				DynamicObject stored = json.get("id") == null ? null : Store.load(entity, json.get("id"));
				DynamicObject obj = stored != null ? stored : Store.newObject(entity);
				for (Map.Entry<String, Object> e : json.entrySet()) {
					if (!"_entity".equals(e.getKey()) && (stored == null || !"id".equals(e.getKey()))) {
						obj.set(e.getKey(), plain(e.getValue()));
					}
				}
				return obj;
			}
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, Object> e : json.entrySet()) {
				map.put(e.getKey(), plain(e.getValue()));
			}
			return map;
		}
		if (v instanceof JSONArray) {
			List<Object> list = new ArrayList<Object>();
			for (Object o : (JSONArray) v) {
				list.add(plain(o));
			}
			return list;
		}
		return v;
	}

	/** The rows of a list with no metadata chosen by id (the run's data: an id or an array of ids). */
	static ListSelectedRowCollection selection(String entity, Object data) {
		ListSelectedRowCollection rows = new ListSelectedRowCollection();
		if (data == null) {
			return rows;
		}
		List<?> ids = data instanceof List ? (List<?>) data : java.util.Collections.singletonList(data);
		for (Object id : ids) {
			ListSelectedRow row = new ListSelectedRow(Store.key(id));
			DynamicObject stored = entity == null ? null : Store.load(entity, id);
			if (stored != null) {
				row.setPrimaryKeyValue(stored.getPkValue());
				row.setBillNo(stored.containsProperty("billno") ? stored.getString("billno") : stored.getString("number"));
				row.setName(stored.getString("name"));
			}
			row.setFormID(entity);
			rows.add(row);
		}
		return rows;
	}
}
