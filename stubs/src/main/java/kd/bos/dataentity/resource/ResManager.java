// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

/** Resource texts: the stand-in gives back the (Chinese) text the code passes, formatted with the arguments. */
public class ResManager {

	public static String loadKDString(String text, String key, String project, Object... args) {
		if (text == null || args == null || args.length == 0) {
			return text;
		}
		try {
			if (text.contains("{0}")) {
				return MessageFormat.format(text, args);
			}
			return String.format(text, args);
		} catch (RuntimeException e) {
			return text;
		}
	}
}
