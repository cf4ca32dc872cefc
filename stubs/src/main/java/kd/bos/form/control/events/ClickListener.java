// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.control.events;

import java.util.EventObject;

/** Receives button clicks. */
public interface ClickListener {

	default void beforeClick(BeforeClickEvent evt) {
	}

	default void click(EventObject evt) {
	}
}
