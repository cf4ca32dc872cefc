// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickListener;

/** A toolbar: its item clicks reach the listeners. */
public class Toolbar extends Control {

	private final List<ItemClickListener> itemClickListeners = new ArrayList<ItemClickListener>();

	public void addItemClickListener(ItemClickListener listener) {
		itemClickListeners.add(listener);
	}

	public List<ItemClickListener> getItemClickListeners() {
		return itemClickListeners;
	}
}
