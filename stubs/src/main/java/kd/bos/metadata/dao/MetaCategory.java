// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.metadata.dao;

/** The kinds of design metadata. */
public enum MetaCategory {
	Form, Entity
}
