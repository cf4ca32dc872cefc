// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;
import java.util.List;

/** The bookmarks of the WebOffice document. */
public class WebOfficeBookmarkEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final List<String> bookmarks;

	public WebOfficeBookmarkEvent(Object source, List<String> bookmarks) {
		super(source);
		this.bookmarks = bookmarks;
	}
}
