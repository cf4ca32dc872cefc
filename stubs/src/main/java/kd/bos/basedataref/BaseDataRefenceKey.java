// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.basedataref;

/** One reference to a basedata row: the entity whose data refers to it. */
public class BaseDataRefenceKey {

	private final String refEntityKey;

	public BaseDataRefenceKey(String refEntityKey) {
		this.refEntityKey = refEntityKey;
	}

	public String getRefEntityKey() {
		return refEntityKey;
	}
}
