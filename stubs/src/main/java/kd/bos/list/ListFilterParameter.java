// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** The filters a list is opened with. */
public class ListFilterParameter {

	private final List<QFilter> qFilters = new ArrayList<QFilter>();
	private String orderBy;
	private String selectEntity;

	public ListFilterParameter() {
	}

	public ListFilterParameter(QFilter filter, String orderBy) {
		setFilter(filter);
		this.orderBy = orderBy;
	}

	public ListFilterParameter(List<QFilter> filters, String orderBy) {
		qFilters.addAll(filters);
		this.orderBy = orderBy;
	}

	public void setFilter(QFilter filter) {
		qFilters.clear();
		if (filter != null) {
			qFilters.add(filter);
		}
	}

	public QFilter getFilter() {
		return qFilters.isEmpty() ? null : qFilters.get(0);
	}

	public List<QFilter> getQFilters() {
		return qFilters;
	}

	public void setQFilters(List<QFilter> filters) {
		qFilters.clear();
		qFilters.addAll(filters);
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	/** The entry whose rows the list selects (a list of entry rows rather than bills). */
	public String getSelectEntity() {
		return selectEntity;
	}

	public void setSelectEntity(String selectEntity) {
		this.selectEntity = selectEntity;
	}
}
