// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import standin.Settings;

/**
 * Code rules: every entity has one (prefix: the part of the entity number after the app, upper case, and
 * "-"; numbers modifiable) unless the run's parameter "coderule.&lt;entity&gt;" is false. A run may give
 * {"prefix": ..., "modifiable": ...} there instead. Numbers come from one counter per entity: PREFIX-0001, ...
 */
public class CodeRuleServiceHelper {

	private static final Map<String, Integer> COUNTERS = new HashMap<String, Integer>();

	public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject data, String orgId) {
		Object setting = Settings.param("coderule." + entityNumber);
		if (Boolean.FALSE.equals(setting) || "false".equals(setting)) {
			return null;
		}
		String prefix = defaultPrefix(entityNumber);
		boolean modifiable = true;
		if (setting instanceof Map) {
			Map<?, ?> m = (Map<?, ?>) setting;
			if (m.get("prefix") != null) {
				prefix = m.get("prefix").toString();
			}
			if (m.get("modifiable") != null) {
				modifiable = Boolean.parseBoolean(m.get("modifiable").toString());
			}
		}
		return new CodeRuleInfo(entityNumber, prefix, modifiable);
	}

	public static boolean isExist(String entityNumber, DynamicObject data, String orgId) {
		return getCodeRule(entityNumber, data, orgId) != null;
	}

	/** The next number of the entity's rule; null when it has none. */
	public static String getNumber(String entityNumber, DynamicObject data, String orgId) {
		CodeRuleInfo rule = getCodeRule(entityNumber, data, orgId);
		return rule == null ? null : getNumber(rule, data);
	}

	public static synchronized String getNumber(CodeRuleInfo rule, DynamicObject data) {
		Integer last = COUNTERS.get(rule.getEntityNumber());
		int next = last == null ? 1 : last.intValue() + 1;
		COUNTERS.put(rule.getEntityNumber(), Integer.valueOf(next));
		return rule.getPrefix() + String.format("%04d", Integer.valueOf(next));
	}

	/** Stand-in helper: the counters start again (a new run). */
	public static synchronized void reset() {
		COUNTERS.clear();
	}

	private static String defaultPrefix(String entityNumber) {
		String name = entityNumber == null ? "" : entityNumber;
		int i = name.indexOf('_');
		return (i >= 0 ? name.substring(i + 1) : name).toUpperCase() + "-";
	}
}
