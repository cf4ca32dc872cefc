// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/** An operation plug-in: the platform calls it on the server with the bills of an operation and its options. */
public abstract class AbstractOperationServicePlugIn {

	private OperateOption option = OperateOption.create();

	/** The options the caller (a form's or a list's operation) passed along. */
	public OperateOption getOption() {
		return option;
	}

	/** Set by the platform before the plug-in's events. */
	public void setOption(OperateOption option) {
		this.option = option;
	}

	/** The bills of the operation, before they are stored. */
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
	}
}
