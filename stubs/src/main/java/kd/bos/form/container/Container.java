// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

/** A container of controls (panel, flex panel, merged column). */
public class Container extends Control {

	protected final List<Control> items = new ArrayList<Control>();

	public List<Control> getItems() {
		return items;
	}

	public void setBackgroundImg(String url) {
		// Only records the url. No image is loaded or checked in this stub.
		record("setBackgroundImg(" + url + ")");
	}
}
