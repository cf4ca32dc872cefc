// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/** An operation plug-in: the platform calls it on the server with the bills of an operation. */
public abstract class AbstractOperationServicePlugIn {

	/** The bills of the operation, before they are stored. */
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
	}
}
