// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.orm.util;

import java.lang.reflect.AccessibleObject;

/** Reflection helpers. */
public class ReflectionUtils {

	public static void makeAccessible(AccessibleObject member) {
		if (member != null && !member.isAccessible()) {
			member.setAccessible(true);
		}
	}
}
