// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The values chosen in a list's filter panel, by field. */
public class ControlFilters {

	private final Map<String, List<Object>> filters = new LinkedHashMap<String, List<Object>>();

	public List<Object> getFilter(String fieldName) {
		return filters.get(fieldName);
	}

	public void setFilter(String fieldName, Object value) {
		List<Object> values = new ArrayList<Object>();
		if (value instanceof List) {
			values.addAll((List<?>) value);
		} else {
			values.add(value);
		}
		filters.put(fieldName, values);
	}

	public Map<String, List<Object>> getFilters() {
		return filters;
	}
}
