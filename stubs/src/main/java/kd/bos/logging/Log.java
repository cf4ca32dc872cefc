// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.logging;

/** A logger of a class. */
public interface Log {

	void info(String message);

	void error(String message);

	void error(Throwable error);

	void error(String message, Throwable error);

	boolean isErrorEnabled();
}
