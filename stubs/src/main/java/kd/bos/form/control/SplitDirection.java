// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.control;

/** Which side of a split container folds. */
public enum SplitDirection {
	left, right, up, down
}
