// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.control.events;

/** Told when files are uploaded to, or removed from, an attachment control. */
public interface UploadListener {

	default void upload(UploadEvent evt) {
	}

	default void afterUpload(UploadEvent evt) {
	}

	default void remove(UploadEvent evt) {
	}
}
