// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity.operate.result;

/** An error of an operation. */
public class OperateErrorInfo implements IOperateInfo {

	private String message;
	private Object pkValue;

	public OperateErrorInfo() {
	}

	public OperateErrorInfo(String message, Object pkValue) {
		this.message = message;
		this.pkValue = pkValue;
	}

	@Override
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public Object getPkValue() {
		return pkValue;
	}

	@Override
	public String toString() {
		return message;
	}
}
