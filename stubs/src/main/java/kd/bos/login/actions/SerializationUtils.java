// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.login.actions;

/** JSON text of values: the same as kd.bos.dataentity.serialization.SerializationUtils. */
public class SerializationUtils {

	public static String toJsonString(Object value) {
		return kd.bos.dataentity.serialization.SerializationUtils.toJsonString(value);
	}

	public static <T> T fromJsonString(String text, Class<T> type) {
		return kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(text, type);
	}
}
