// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterListener;

/** A search box: entered text reaches its listeners. */
public class Search extends Control {

	private final List<SearchEnterListener> enterListeners = new ArrayList<SearchEnterListener>();

	public void addEnterListener(SearchEnterListener listener) {
		enterListeners.add(listener);
	}

	/** The user enters text: the listeners are told. */
	public void fireSearch(String text) {
		standin.Log.line("event", "search " + key + " " + text);
		for (SearchEnterListener listener : new ArrayList<SearchEnterListener>(enterListeners)) {
			listener.search(new kd.bos.form.control.events.SearchEnterEvent(this, text));
		}
	}
}
