// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity.qing;

/** The data types of a Qing analysis field, with their numbers. */
public enum QingFieldType {
	Int(1), Number(2), String(3), Date(4), DateTime(5), Boolean(6);

	private final int number;

	QingFieldType(int number) {
		this.number = number;
	}

	public int toNumber() {
		return number;
	}
}
