// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.metadata.dao;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import standin.FormMeta;

/** Design metadata by id; in the stand-in the id of a form's or entity's metadata is its number. */
public class MetadataDao {

	public static String getIdByNumber(String number, MetaCategory category) {
		return number;
	}

	/** A {@link FormMetadata} (its entity from the form file) or an {@link EntityMetadata}. */
	public static Object readRuntimeMeta(String id, MetaCategory category) {
		if (category == MetaCategory.Form) {
			FormMeta meta = FormMeta.get(id);
			return new FormMetadata(id, meta == null ? id : meta.getEntity());
		}
		return new EntityMetadata(id);
	}
}
