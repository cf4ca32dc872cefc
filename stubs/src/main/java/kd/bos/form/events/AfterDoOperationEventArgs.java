// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.operate.result.OperationResult;

/** After an operation ran: its key and result. */
public class AfterDoOperationEventArgs extends EventObject {

	private final String operateKey;
	private final OperationResult operationResult;

	public AfterDoOperationEventArgs(Object source, String operateKey, OperationResult operationResult) {
		super(source);
		this.operateKey = operateKey;
		this.operationResult = operationResult;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public OperationResult getOperationResult() {
		return operationResult;
	}
}
