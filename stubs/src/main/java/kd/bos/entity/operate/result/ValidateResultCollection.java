// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/**
 * The validators' results of an operation. The stand-in runs no validators, so the list is empty unless
 * someone adds to it; its items are the validate results (kd.bos.entity.validate.ValidateResult).
 */
public class ValidateResultCollection {

	private final List<Object> validateErrors = new ArrayList<Object>();

	public List<Object> getValidateErrors() {
		return validateErrors;
	}
}
