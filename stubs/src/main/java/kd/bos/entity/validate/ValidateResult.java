// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

/** What one validator of an operation found: its error infos. */
public class ValidateResult {

	private final List<OperateErrorInfo> allErrorInfo = new ArrayList<OperateErrorInfo>();

	public List<OperateErrorInfo> getAllErrorInfo() {
		return allErrorInfo;
	}
}
