// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.form.operate.FormOperate;

/** The operation plug-ins a form file binds to an operation ("opPlugins" in its definition). */
final class OperationPlugIns {

	private OperationPlugIns() {
	}

	/** Each plug-in gets the bill before the operation stores it. */
	static void beginTransaction(JSONObject def, FormOperate operate, DynamicObject bill) {
		JSONArray names = def.getJSONArray("opPlugins");
		if (names == null) {
			return;
		}
		BeginOperationTransactionArgs args = new BeginOperationTransactionArgs(operate.getOperateKey(),
				new DynamicObject[] {bill});
		for (String name : names.toJavaList(String.class)) {
			AbstractOperationServicePlugIn plugin;
			try {
				plugin = (AbstractOperationServicePlugIn) Class.forName(name).newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("cannot create operation plug-in " + name, e);
			}
			plugin.setOption(operate.getOption());
			Log.line("event", "beginOperationTransaction " + operate.getOperateKey() + " " + name);
			plugin.beginOperationTransaction(args);
		}
	}
}
