// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.filter;

/** A common filter column of a base data field whose values a plug-in sets itself. */
public class CustomBaseDataFilterColumn extends CommonFilterColumn {

	public CustomBaseDataFilterColumn() {
	}

	public CustomBaseDataFilterColumn(String fieldName) {
		super(fieldName);
	}
}
