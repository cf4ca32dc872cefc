// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.service;

/** The platform's services by interface. */
public class ServiceFactory {

	public static <T> T getService(Class<T> type) {
		try {
			return type.newInstance();
		} catch (InstantiationException e) {
			throw new IllegalStateException("no service " + type.getName(), e);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("no service " + type.getName(), e);
		}
	}
}
