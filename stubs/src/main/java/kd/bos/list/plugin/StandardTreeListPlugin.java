// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.TreeListModel;
import kd.bos.list.events.BuildTreeListFilterEvent;

/** The base of a tree list's plug-ins: the tree events besides the list events. */
public abstract class StandardTreeListPlugin extends AbstractListPlugin {

	private TreeListModel treeModel = new TreeListModel();

	public TreeListModel getTreeModel() {
		return treeModel;
	}

	/** The tree is built. */
	public void initializeTree(EventObject e) {
	}

	/** The tree's toolbar is built. */
	public void initTreeToolbar(EventObject e) {
	}

	/** A node is expanded or refreshed: the plug-in gives its child nodes. */
	public void refreshNode(RefreshNodeEvent e) {
	}

	/** The user chose a node: the plug-in builds the list's filter for it. */
	public void buildTreeListFilter(BuildTreeListFilterEvent e) {
	}
}
