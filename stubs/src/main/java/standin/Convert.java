// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

/**
 * A push (BOTP conversion) by the rule of an operation of type "push": {"target": entity, "plugins": [convert
 * plug-in classes], "fields": {target field: source path}, "entries": {target entry: {"source": source entry path
 * (dots go down sub-entries), "filter": {source row field: value}, "fields": {target field: source row field}}}}. Each source bill gives one target
 * bill; an entry row keeps its source row's id in "srcbillentryid" and the bill its source in "ConvertSource".
 * The plug-ins get afterConvert; the targets are printed (the user saves them on the target form).
 */
final class Convert {

	private Convert() {
	}

	static List<DynamicObject> push(String sourceEntity, List<Object> sourceIds, JSONObject rule) {
		String target = rule.getString("target");
		ExtendedDataEntitySet set = new ExtendedDataEntitySet();
		List<DynamicObject> targets = new ArrayList<DynamicObject>();
		for (Object id : sourceIds) {
			DynamicObject source = Store.load(sourceEntity, id);
			if (source == null) {
				continue;
			}
			DynamicObject bill = Store.newObject(target);
			JSONObject fields = rule.getJSONObject("fields");
			if (fields != null) {
				for (Map.Entry<String, Object> e : fields.entrySet()) {
					bill.set(e.getKey(), source.get(String.valueOf(e.getValue())));
				}
			}
			JSONObject entries = rule.getJSONObject("entries");
			if (entries != null) {
				for (String entry : entries.keySet()) {
					JSONObject map = entries.getJSONObject(entry);
					DynamicObjectCollection rows = bill.getDynamicObjectCollection(entry);
					for (DynamicObject sourceRow : rows(source, map.getString("source"))) {
						if (!matches(sourceRow, map.getJSONObject("filter"))) {
							continue;
						}
						DynamicObject row = rows.addNew();
						row.set("srcbillentryid", sourceRow.getPkValue());
						JSONObject rowFields = map.getJSONObject("fields");
						if (rowFields != null) {
							for (Map.Entry<String, Object> e : rowFields.entrySet()) {
								row.set(e.getKey(), sourceRow.get(String.valueOf(e.getValue())));
							}
						}
					}
				}
			}
			ExtendedDataEntity extended = new ExtendedDataEntity(bill);
			extended.setValue("ConvertSource", new ArrayList<DynamicObject>(Collections.singletonList(source)));
			set.add(extended);
			targets.add(bill);
		}
		JSONArray plugins = rule.getJSONArray("plugins");
		if (plugins != null) {
			for (Object className : plugins) {
				AbstractConvertPlugIn plugin;
				try {
					plugin = (AbstractConvertPlugIn) Class.forName(className.toString()).newInstance();
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException("cannot create convert plug-in " + className, e);
				}
				plugin.setContext(FormMeta.entityType(sourceEntity), FormMeta.entityType(target));
				Log.line("event", "afterConvert " + className);
				plugin.afterConvert(new AfterConvertEventArgs(set));
			}
		}
		for (DynamicObject bill : targets) {
			Log.line("push", target + " " + Store.toJson(bill).toJSONString());
		}
		return targets;
	}

	/** Whether a source row passes the entry filter of a rule ({field: value}, every field equal; none: all rows). */
	private static boolean matches(DynamicObject row, JSONObject filter) {
		for (Map.Entry<String, Object> e : filter == null ? Collections.<String, Object>emptyMap().entrySet() : filter.entrySet()) {
			if (!String.valueOf(e.getValue()).equals(String.valueOf(row.get(e.getKey())))) {
				return false;
			}
		}
		return true;
	}

	/** The rows of an entry path of a bill ("a.b": the rows of b under every row of a). */
	private static List<DynamicObject> rows(DynamicObject owner, String path) {
		List<DynamicObject> rows = new ArrayList<DynamicObject>();
		int dot = path.indexOf('.');
		DynamicObjectCollection first = owner.getDynamicObjectCollection(dot < 0 ? path : path.substring(0, dot));
		for (DynamicObject row : first) {
			if (dot < 0) {
				rows.add(row);
			} else {
				rows.addAll(rows(row, path.substring(dot + 1)));
			}
		}
		return rows;
	}
}
