// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity.datamodel;

/** The platform's data model of a form. */
public abstract class AbstractFormDataModel implements IDataModel {
}
