// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.events;

import java.util.EventObject;

/** A click on a pager: the page asked for and the page size. */
public class PagerClickEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final int pageIndex;
	private final int pageRows;

	public PagerClickEvent(Object source, int pageIndex, int pageRows) {
		super(source);
		this.pageIndex = pageIndex;
		this.pageRows = pageRows;
	}

	public int getPageRows() {
		return pageRows;
	}
}
