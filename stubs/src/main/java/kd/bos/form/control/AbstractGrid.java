// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.control;

import kd.bos.form.container.Container;

/** The base of grids: a grid's paging state. */
public abstract class AbstractGrid extends Container {

	/** Paging state of a grid: page size and focused row. */
	public static class GridState {

		private int pageRows = 50;
		private int focusRow = -1;

		public int getFocusRow() {
			return focusRow;
		}

		public void setFocusRow(int focusRow) {
			this.focusRow = focusRow;
		}

		public int getPageRows() {
			return pageRows;
		}
	}
}
