// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.orm.query.QFilter;

/** A tree list builds the filter of the node the user chose: the plug-ins may set it. */
public class BuildTreeListFilterEvent extends EventObject {

	private static final long serialVersionUID = 1L;
	private final Object nodeId;
	private QFilter filter;
	private boolean cancel;

	public BuildTreeListFilterEvent(Object source, Object nodeId) {
		super(source);
		this.nodeId = nodeId;
	}

	public Object getNodeId() {
		return nodeId;
	}

	public QFilter getFilter() {
		return filter;
	}

	public void setFilter(QFilter filter) {
		this.filter = filter;
	}

	public void addQFilter(QFilter add) {
		filter = filter == null ? add : filter.and(add);
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
