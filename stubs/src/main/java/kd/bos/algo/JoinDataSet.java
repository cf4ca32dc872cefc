// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A join of two data sets being described: on(...) the keys, select(...) the fields, finish() runs it. */
public class JoinDataSet {

	private final DataSet left;
	private final DataSet right;
	private final String joinType;
	private final List<String[]> keys = new ArrayList<String[]>();
	private List<String> leftFields;
	private List<String> rightFields;

	JoinDataSet(DataSet left, DataSet right, String joinType) {
		this.left = left;
		this.right = right;
		this.joinType = joinType;
	}

	public JoinDataSet on(String leftField, String rightField) {
		keys.add(new String[] { leftField, rightField });
		return this;
	}

	/** The fields of each side: names or SQL expressions ("case when ... end as x"). */
	public JoinDataSet select(String[] leftFields, String[] rightFields) {
		this.leftFields = leftFields == null ? null : Arrays.asList(leftFields);
		this.rightFields = rightFields == null ? null : Arrays.asList(rightFields);
		return this;
	}

	public DataSet finish() {
		return Sql.join(left, right, joinType, keys, leftFields, rightFields);
	}
}
