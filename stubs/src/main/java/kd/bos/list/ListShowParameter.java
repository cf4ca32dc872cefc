// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/** Opens a list (or an F7 list) of bills of one entity. */
public class ListShowParameter extends FormShowParameter {

	private String billFormId;
	/**
	 * Nothing in this stub reads these flags after they are set, unlike the platform, where they
	 * shape the list that opens.
	 */
	private boolean multiSelect = true;
	private boolean lookUp;
	private ListFilterParameter listFilterParameter = new ListFilterParameter();
	private ListFilterParameter treeFilterParameter = new ListFilterParameter();
	private Long useOrgId;
	private boolean showUsed;
	private boolean showQuickFilter = true;
	private boolean showFilter = true;
	private boolean showFrequent;

	public String getBillFormId() {
		return billFormId;
	}

	public void setBillFormId(String billFormId) {
		this.billFormId = billFormId;
	}

	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

	public boolean isLookUp() {
		return lookUp;
	}

	public void setLookUp(boolean lookUp) {
		this.lookUp = lookUp;
	}

	public ListFilterParameter getListFilterParameter() {
		return listFilterParameter;
	}

	public void setListFilterParameter(ListFilterParameter listFilterParameter) {
		this.listFilterParameter = listFilterParameter;
	}

	/** The filters of the tree of a tree list (they filter its nodes, not its rows). */
	public ListFilterParameter getTreeFilterParameter() {
		return treeFilterParameter;
	}

	public void setUseOrgId(long useOrgId) {
		this.useOrgId = useOrgId;
	}

	public void setShowUsed(boolean showUsed) {
		this.showUsed = showUsed;
	}

	public void setShowQuickFilter(boolean showQuickFilter) {
		this.showQuickFilter = showQuickFilter;
	}

	public void setShowFilter(boolean showFilter) {
		this.showFilter = showFilter;
	}

	public void setShowFrequent(boolean showFrequent) {
		this.showFrequent = showFrequent;
	}
}
