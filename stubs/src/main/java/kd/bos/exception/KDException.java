// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.exception;

/** The platform's unchecked exception: the message of its error code (formatted with the arguments) and a cause. */
public class KDException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(format(errorCode, args), cause);
	}

	protected KDException(String message) {
		super(message);
	}

	private static String format(ErrorCode errorCode, Object... args) {
		if (errorCode == null || errorCode.getMessage() == null) {
			return null;
		}
		return args == null || args.length == 0 ? errorCode.getMessage() : String.format(errorCode.getMessage(), args);
	}
}
