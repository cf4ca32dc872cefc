// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import standin.Store.Values;

/**
 * JSON text of values (fastjson). Data entities are written as maps of their values (entries as lists,
 * multi-language texts as maps of their languages); read
 * back, JSON objects are LinkedHashMaps and arrays ArrayLists (or sets, when a Set is asked for).
 */
public class SerializationUtils {

	public static String toJsonString(Object value) {
		return JSON.toJSONString(Values.plain(value, true));
	}

	@SuppressWarnings("unchecked")
	public static <T> T fromJsonString(String text, Class<T> type) {
		if (text == null) {
			return null;
		}
		if (type == Object.class || Map.class.isAssignableFrom(type) && type.isAssignableFrom(LinkedHashMap.class)
				|| List.class.isAssignableFrom(type) && type.isAssignableFrom(ArrayList.class)) {
			return (T) plain(JSON.parse(text));
		}
		if (Set.class.isAssignableFrom(type) && type.isAssignableFrom(LinkedHashSet.class)) {
			Object parsed = plain(JSON.parse(text));
			return (T) (parsed instanceof List ? new LinkedHashSet<Object>((List<Object>) parsed) : parsed);
		}
		return JSON.parseObject(text, type);
	}

	private static Object plain(Object v) {
		return standin.ChildData.plain(v);
	}
}
