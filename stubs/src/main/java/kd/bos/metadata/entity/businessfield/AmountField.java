// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DecimalField;

/** The design of an amount field (a decimal field of an entity). */
public class AmountField extends DecimalField {

	public void setEntityMetadata(EntityMetadata entityMetadata) {
		meta.put("entity", entityMetadata == null ? null : entityMetadata.getId());
	}
}
