// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

/** The design of a base data field: the entity it refers to and the property it shows. */
public class BasedataField extends Field {

	public void setBaseEntityNumber(String baseEntityNumber) {
		meta.put("baseEntityNumber", baseEntityNumber);
	}

	public void setViewDetail(boolean viewDetail) {
		meta.put("viewDetail", Boolean.valueOf(viewDetail));
	}

	public void setDisplayProp(String displayProp) {
		meta.put("displayProp", displayProp);
	}
}
