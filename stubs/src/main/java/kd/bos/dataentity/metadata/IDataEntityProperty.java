// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

/** A property of a data entity type. */
public interface IDataEntityProperty {

	String getName();

	LocaleString getDisplayName();

	/** The Java type of the values the property holds (Object when not known). */
	Class<?> getPropertyType();

	IDataEntityType getParent();
}
