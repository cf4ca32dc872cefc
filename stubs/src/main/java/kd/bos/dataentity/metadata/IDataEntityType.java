// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** A data entity type: a name and its properties. */
public interface IDataEntityType {

	String getName();

	IDataEntityType getParent();

	DataEntityPropertyCollection getProperties();
}
