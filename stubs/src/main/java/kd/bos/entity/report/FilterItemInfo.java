// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity.report;

import java.util.Date;

import standin.Store;

/** One condition of a report's filter: a property, a compare type and a value. */
public class FilterItemInfo {

	private String propName;
	private String compareType = "=";
	private Object value;

	public FilterItemInfo() {
	}

	public FilterItemInfo(String propName, Object value, String compareType) {
		this.propName = propName;
		this.value = value;
		this.compareType = compareType;
	}

	public String getPropName() {
		return propName;
	}

	public void setPropName(String propName) {
		this.propName = propName;
	}

	public String getCompareType() {
		return compareType;
	}

	public void setCompareType(String compareType) {
		this.compareType = compareType;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public Date getDate() {
		return value == null ? null : Store.Values.toDate(value);
	}

	@Override
	public String toString() {
		return propName + " " + compareType + " " + value;
	}
}
