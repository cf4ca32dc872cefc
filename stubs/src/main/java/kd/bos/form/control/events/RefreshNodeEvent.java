// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.control.events;

import java.util.EventObject;

/** A tree node is refreshed: the node id, and the child nodes the listener gives. */
public class RefreshNodeEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final Object nodeId;
	private java.util.List<?> childNodes;

	public RefreshNodeEvent(Object source, Object nodeId) {
		super(source);
		this.nodeId = nodeId;
	}

	public Object getNodeId() {
		return nodeId;
	}

	public java.util.List<?> getChildNodes() {
		return childNodes;
	}

	public void setChildNodes(java.util.List<?> childNodes) {
		this.childNodes = childNodes;
	}
}
