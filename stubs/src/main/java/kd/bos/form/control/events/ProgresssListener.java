// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.control.events;

/** Told each time a progress bar ticks. */
public interface ProgresssListener {

	void onProgress(ProgressEvent e);
}
