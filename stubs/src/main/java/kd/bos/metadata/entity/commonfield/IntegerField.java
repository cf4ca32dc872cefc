// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.metadata.entity.commonfield;

/** The design of a whole-number field. */
public class IntegerField extends Field {
}
