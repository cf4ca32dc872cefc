// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package standin;

import kd.bos.form.control.Control;

/** Creates the control class a metadata type name stands for. */
final class Controls {

	private static final String[] PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.form.container.",
			"kd.bos.list.", "kd.bos.report.", "kd.bos.form.control.grid.", "kd.bos.ext.form.control."};

	private Controls() {
	}

	static Control create(String type) {
		if (type == null) {
			return null;
		}
		for (String pkg : PACKAGES) {
			try {
				return (Control) Class.forName(pkg + type).newInstance();
			} catch (ClassNotFoundException e) {
				continue;
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("cannot create control " + type, e);
			}
		}
		throw new IllegalStateException("no control type " + type);
	}
}
