// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

/** A node of a tree: its parent's id, its id, its text and its children. */
public class TreeNode {

	private String parentid;
	private String id;
	private String text;
	private List<TreeNode> children;

	public TreeNode() {
	}

	public TreeNode(String parentId, String id, String text) {
		this.parentid = parentId;
		this.id = id;
		this.text = text;
	}

	public String getParentid() {
		return parentid;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public List<TreeNode> getChildren() {
		return children;
	}

	public void addChild(TreeNode child) {
		if (children == null) {
			children = new ArrayList<TreeNode>();
		}
		children.add(child);
	}

	/** This node or the descendant with the id, searched at most depth levels down; null when none. */
	public TreeNode getTreeNode(String nodeId, int depth) {
		if (nodeId != null && nodeId.equals(id)) {
			return this;
		}
		if (depth <= 0 || children == null) {
			return null;
		}
		for (TreeNode child : children) {
			TreeNode found = child.getTreeNode(nodeId, depth - 1);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return id + " " + text;
	}
}
