// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.list;

import standin.Log;

/** A plain list column: the field it shows, its caption and whether it is visible. */
public class ListColumn implements IListColumn {

	private String listFieldKey;
	private String caption;
	private int visible = 0xF;

	public ListColumn() {
	}

	public ListColumn(String listFieldKey, String caption) {
		this.listFieldKey = listFieldKey;
		this.caption = caption;
	}

	@Override
	public String getListFieldKey() {
		return listFieldKey;
	}

	@Override
	public void setListFieldKey(String key) {
		this.listFieldKey = key;
	}

	@Override
	public String getCaption() {
		return caption;
	}

	@Override
	public boolean isVisible() {
		return visible != 0;
	}

	@Override
	public void setVisible(int visible) {
		this.visible = visible;
		Log.line("column", listFieldKey + ".visible=" + visible);
	}

	@Override
	public String toString() {
		return listFieldKey;
	}
}
