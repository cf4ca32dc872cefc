// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

/** The tree of a tree list: its root, the node the user chose and the filters of its nodes. */
public class TreeListModel {

	private final TreeNode root = new TreeNode("", "0", "root");
	private final List<QFilter> treeFilter = new ArrayList<QFilter>();
	private Object currentNodeId = root.getId();

	public TreeNode getRoot() {
		return root;
	}

	public Object getCurrentNodeId() {
		return currentNodeId;
	}

	public void setCurrentNodeId(Object currentNodeId) {
		this.currentNodeId = currentNodeId;
	}

	public List<QFilter> getTreeFilter() {
		return treeFilter;
	}
}
