// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgresssListener;

/** A progress bar: started, set, and ticking to its listeners. */
public class ProgressBar extends Control {

	private final List<ProgresssListener> progressListeners = new ArrayList<ProgresssListener>();
	private int percent;

	public void addProgressListener(ProgresssListener listener) {
		progressListeners.add(listener);
	}

	/**
	 * Only records the call; no ticks follow on their own as on the platform, so listeners run
	 * only when fireProgress is called.
	 */
	public void start() {
		record("start()");
	}

	public void stop() {
		record("stop()");
	}

	public void setPercent(int percent) {
		this.percent = percent;
		record("setPercent(" + percent + ")");
	}

	public void setPercent(int percent, String text) {
		this.percent = percent;
		record("setPercent(" + percent + ", " + text + ")");
	}

	/** The bar ticks: each listener sets the progress and text, which are recorded. */
	public void fireProgress() {
		for (ProgresssListener listener : new ArrayList<ProgresssListener>(progressListeners)) {
			kd.bos.form.control.events.ProgressEvent event = new kd.bos.form.control.events.ProgressEvent(this);
			listener.onProgress(event);
			percent = event.getProgress();
			record("progress(" + event.getProgress() + ", " + event.getText() + ")");
		}
	}
}
