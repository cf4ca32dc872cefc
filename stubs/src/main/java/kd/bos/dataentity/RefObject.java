// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.dataentity;

/** A holder for a value passed by reference. */
public class RefObject<T> {

	private T value;

	public RefObject() {
	}

	public RefObject(T value) {
		this.value = value;
	}

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}
}
