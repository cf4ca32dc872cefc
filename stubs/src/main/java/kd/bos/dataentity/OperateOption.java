// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.dataentity;

import java.util.LinkedHashMap;
import java.util.Map;

/** Named string variables passed along with an operation. */
public class OperateOption {

	private final Map<String, String> variables = new LinkedHashMap<String, String>();

	public static OperateOption create() {
		return new OperateOption();
	}

	public void setVariableValue(String name, String value) {
		variables.put(name, value);
	}

	public String getVariableValue(String name) {
		return variables.get(name);
	}

	public boolean tryGetVariableValue(String name, RefObject<String> value) {
		if (!variables.containsKey(name)) {
			return false;
		}
		if (value != null) {
			value.setValue(variables.get(name));
		}
		return true;
	}

	public Map<String, String> getVariables() {
		return variables;
	}

	@Override
	public String toString() {
		return variables.toString();
	}
}
