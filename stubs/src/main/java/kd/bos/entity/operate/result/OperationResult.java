// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/** The result of an operation: success, the ids it succeeded on, its messages and errors. */
public class OperationResult {

	private boolean success = true;
	private boolean showMessage = true;
	private String message;
	private final List<Object> successPkIds = new ArrayList<Object>();
	private final List<OperateErrorInfo> allErrorInfo = new ArrayList<OperateErrorInfo>();
	private final ValidateResultCollection validateResult = new ValidateResultCollection();

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public void setShowMessage(boolean showMessage) {
		this.showMessage = showMessage;
	}

	/** The message, or the error messages joined when none was set. */
	public String getMessage() {
		if (message == null && !allErrorInfo.isEmpty()) {
			StringBuilder s = new StringBuilder();
			for (OperateErrorInfo e : allErrorInfo) {
				s.append(s.length() == 0 ? "" : "\n").append(e.getMessage());
			}
			return s.toString();
		}
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	public List<OperateErrorInfo> getAllErrorInfo() {
		return allErrorInfo;
	}

	public ValidateResultCollection getValidateResult() {
		return validateResult;
	}

	/** Adds an error; the result is then not a success. */
	public void addErrorInfo(OperateErrorInfo error) {
		allErrorInfo.add(error);
		success = false;
	}

	public void addErrorInfo(String message) {
		addErrorInfo(new OperateErrorInfo(message, null));
	}
}
