// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Entry rows are about to be deleted: the entry, the rows, and a cancel flag. */
public class BeforeDeleteRowEventArgs extends EventObject {

	private static final long serialVersionUID = 1L;

	private final IDataEntityProperty entryProp;
	private final int[] rowIndexs;
	private boolean cancel;

	public BeforeDeleteRowEventArgs(Object source, IDataEntityProperty entryProp, int[] rowIndexs) {
		super(source);
		this.entryProp = entryProp;
		this.rowIndexs = rowIndexs;
	}

	public IDataEntityProperty getEntryProp() {
		return entryProp;
	}

	public int[] getRowIndexs() {
		return rowIndexs;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
