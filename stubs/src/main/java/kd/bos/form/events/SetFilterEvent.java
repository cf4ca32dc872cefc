// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** A list asks for its filter: the plug-ins add filters and may set the order. */
public class SetFilterEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private List<QFilter> qFilters = new ArrayList<QFilter>();
	private final List<QFilter> customQFilters = new ArrayList<QFilter>();
	private QFilter mainOrgQFilter;
	private QFilter specialDataPermQFilter;
	private String orderBy;

	public SetFilterEvent(Object source) {
		super(source);
	}

	public SetFilterEvent(Object source, List<QFilter> qFilters) {
		super(source);
		this.qFilters = qFilters;
	}

	public List<QFilter> getQFilters() {
		return qFilters;
	}

	public List<QFilter> getCustomQFilters() {
		return customQFilters;
	}

	public void addCustomQFilter(QFilter filter) {
		customQFilters.add(filter);
	}

	public QFilter getMainOrgQFilter() {
		return mainOrgQFilter;
	}

	public void setMainOrgQFilter(QFilter mainOrgQFilter) {
		this.mainOrgQFilter = mainOrgQFilter;
	}

	public QFilter getSpecialDataPermQFilter() {
		return specialDataPermQFilter;
	}

	public void setSpecialDataPermQFilter(QFilter specialDataPermQFilter) {
		this.specialDataPermQFilter = specialDataPermQFilter;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	/** Every filter the list applies: the plug-ins', the custom ones, the main-org and special permission ones. */
	public List<QFilter> allFilters() {
		List<QFilter> all = new ArrayList<QFilter>(qFilters);
		all.addAll(customQFilters);
		if (mainOrgQFilter != null) {
			all.add(mainOrgQFilter);
		}
		if (specialDataPermQFilter != null) {
			all.add(specialDataPermQFilter);
		}
		return all;
	}
}
