// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.control;

/** A button: its clicks reach the click listeners. */
public class Button extends Control {

	/**
	 * Only records the caption; the platform shows the new caption on the button in the client.
	 */
	public void setCaption(Object caption) {
		record("setCaption(" + caption + ")");
	}

	private final java.util.List<kd.bos.form.control.events.UploadListener> uploadListeners =
			new java.util.ArrayList<kd.bos.form.control.events.UploadListener>();

	/** An upload button: files uploaded through it reach these listeners. */
	public void addUploadListener(kd.bos.form.control.events.UploadListener listener) {
		uploadListeners.add(listener);
	}

	public java.util.List<kd.bos.form.control.events.UploadListener> getUploadListeners() {
		return uploadListeners;
	}

	/** The user uploads files through the button: its listeners get upload and afterUpload. */
	public void fireUpload(java.util.List<java.util.Map<String, Object>> files) {
		kd.bos.form.control.events.UploadEvent event = new kd.bos.form.control.events.UploadEvent(this, files.toArray(), key);
		standin.Log.line("event", "upload " + key);
		for (kd.bos.form.control.events.UploadListener listener : new java.util.ArrayList<kd.bos.form.control.events.UploadListener>(uploadListeners)) {
			listener.upload(event);
		}
		for (kd.bos.form.control.events.UploadListener listener : new java.util.ArrayList<kd.bos.form.control.events.UploadListener>(uploadListeners)) {
			listener.afterUpload(event);
		}
	}
}
