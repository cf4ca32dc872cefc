// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.servicehelper.log;

import kd.bos.form.IFormView;
import kd.bos.log.api.AppLogInfo;
import standin.Log;

/** The business operation log: entries are recorded and printed. */
public class LogServiceHelper {

	public static void addLog(AppLogInfo logInfo) {
		Log.line("oplog", String.valueOf(logInfo));
	}

	public static void addLog(IFormView view, String opName, String opDescription) {
		Log.line("oplog", (view == null ? "" : view.getEntityId() + ": ") + opName + " - " + opDescription);
	}
}
