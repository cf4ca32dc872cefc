// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity.qing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rows a form gives Qing analysis, with the index of each field in a row. */
public class QingData {

	private Map<String, Integer> dataindex = new HashMap<String, Integer>();
	private List<Object[]> rows = new ArrayList<Object[]>();

	public Map<String, Integer> getDataindex() {
		return dataindex;
	}

	public void setDataindex(Map<String, Integer> dataindex) {
		this.dataindex = dataindex;
	}

	public List<Object[]> getRows() {
		return rows;
	}

	public void setRows(List<Object[]> rows) {
		this.rows = rows;
	}
}
