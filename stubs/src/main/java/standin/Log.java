// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package standin;

import java.util.ArrayList;
import java.util.List;

/** What the forms showed during a run: messages, notifications, confirm boxes, child forms, control changes, events. */
public final class Log {

	private static final List<String> LINES = new ArrayList<String>();
	private static boolean echo;

	private Log() {
	}

	public static synchronized void line(String kind, String text) {
		String line = kind + ": " + text;
		LINES.add(line);
		if (echo) {
			System.out.println("  " + line);
		}
	}

	public static synchronized List<String> lines() {
		return new ArrayList<String>(LINES);
	}

	public static synchronized void clear() {
		LINES.clear();
	}

	public static void setEcho(boolean on) {
		echo = on;
	}
}
