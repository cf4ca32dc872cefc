// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.control.events;

import java.util.EventObject;

/** A progress bar asks for the progress: the listener sets it (0-100) and a text. */
public class ProgressEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private int progress;
	private String text;

	public ProgressEvent(Object source) {
		super(source);
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
