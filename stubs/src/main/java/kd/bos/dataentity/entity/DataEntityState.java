// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.dataentity.entity;

/** The state flags of a data entity. */
public class DataEntityState {

	private boolean fromDatabase;
	private boolean pushChanged;

	public boolean getFromDatabase() {
		return fromDatabase;
	}

	public void setFromDatabase(boolean fromDatabase) {
		this.fromDatabase = fromDatabase;
	}

	public void setPushChanged(boolean pushChanged) {
		this.pushChanged = pushChanged;
	}
}
