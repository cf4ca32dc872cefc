// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.metadata.entity.commonfield;

/** The design of a long whole-number field. */
public class BigIntField extends Field {
}
