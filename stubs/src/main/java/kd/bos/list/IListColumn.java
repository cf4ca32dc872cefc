// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.list;

/** A column of a bill list. */
public interface IListColumn {

	String getListFieldKey();

	void setListFieldKey(String key);

	String getCaption();

	boolean isVisible();

	void setVisible(int visible);
}
