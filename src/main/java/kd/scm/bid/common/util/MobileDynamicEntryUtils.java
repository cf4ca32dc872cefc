/*
 * Rebuilds a mobile grid control in two steps. It first makes a column list from a map of field
 * key to "caption:width", then makes one row map per data item holding the same keys. Both lists
 * go to the client in one updateControlMetadata call. The column order and the row key order both
 * follow the iteration order of fieldsMap, so a LinkedHashMap keeps them stable.
 */
package kd.scm.bid.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;

/**
 * 移动端动态表格：按“字段标识 -> 列标题:列宽”重建表格列，并把行数据送到表格控件
 */
public class MobileDynamicEntryUtils {

	/**
	 * @param view 移动表单视图
	 * @param entryKey 表格控件标识
	 * @param dataList 行数据（字段标识 -> 显示值）
	 * @param fieldsMap 字段标识 -> "列标题:列宽"，按顺序成列；seq 列为行号
	 */
	public static void rebuildGridCols(IFormView view, String entryKey, List<Map<String, Object>> dataList,
			Map<String, String> fieldsMap) {
		List<Map<String, Object>> columns = new ArrayList<>(fieldsMap.size());
		for (Map.Entry<String, String> field : fieldsMap.entrySet()) {
			String setting = field.getValue();
			// lastIndexOf lets a caption hold a colon, for example "Qty:Unit:80" gives caption
			// "Qty:Unit" and width "80"; with no colon the whole string is the caption and the
			// width is "".
			int split = setting.lastIndexOf(':');
			Map<String, Object> column = new HashMap<>(4);
			column.put("key", field.getKey());
			column.put("caption", split < 0 ? setting : setting.substring(0, split));
			column.put("width", split < 0 ? "" : setting.substring(split + 1));
			columns.add(column);
		}

		List<Map<String, Object>> rows = new ArrayList<>(dataList.size());
		for (int i = 0; i < dataList.size(); i++) {
			Map<String, Object> data = dataList.get(i);
			// LinkedHashMap puts id first and then the fields in column order; the extra slot is
			// for id.
			Map<String, Object> row = new LinkedHashMap<>(fieldsMap.size() + 1);
			row.put("id", data.get("id"));
			for (String key : fieldsMap.keySet()) {
				// A seq field missing from the data is filled with the 1-based row index, so the
				// third row shows 3.
				Object value = "seq".equals(key) && data.get(key) == null ? Integer.valueOf(i + 1) : data.get(key);
				// Nulls become "" so the grid shows blank cells.
				row.put(key, value == null ? "" : value);
			}
			rows.add(row);
		}

		Map<String, Object> props = new HashMap<>(2);
		props.put("columns", columns);
		props.put("data", rows);
		view.updateControlMetadata(entryKey, props);
	}
}
