// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.logging;

import java.util.logging.Logger;

/** The business log: lines written through java.util.logging. */
public class BizLog {

	private static final Logger LOGGER = Logger.getLogger("bizlog");

	public static void log(String message) {
		LOGGER.info(message);
	}
}
