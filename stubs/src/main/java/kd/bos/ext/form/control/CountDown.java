// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.control.Control;

/** A count-down control: its duration and start are recorded. */
public class CountDown extends Control {

	private final List<CountDownListener> countDownListeners = new ArrayList<CountDownListener>();

	public void addCountDownListener(CountDownListener listener) {
		countDownListeners.add(listener);
	}

	public void setDuration(int seconds) {
		record("setDuration(" + seconds + ")");
	}

	/**
	 * Only records the call. Nothing counts down in this stub and no listener is ever told, unlike
	 * the platform control, which runs its count-down on the client.
	 */
	public void start() {
		record("start()");
	}
}
