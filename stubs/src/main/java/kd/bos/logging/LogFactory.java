// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Gives the logger of a class; it writes through java.util.logging. */
public class LogFactory {

	public static Log getLog(Class<?> type) {
		final Logger logger = Logger.getLogger(type.getName());
		return new Log() {
			public void info(String message) {
				logger.info(message);
			}

			public void error(String message) {
				logger.severe(message);
			}

			public void error(Throwable error) {
				logger.log(Level.SEVERE, String.valueOf(error), error);
			}

			public void error(String message, Throwable error) {
				logger.log(Level.SEVERE, message, error);
			}

			public boolean isErrorEnabled() {
				return logger.isLoggable(Level.SEVERE);
			}
		};
	}
}
