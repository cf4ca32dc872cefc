// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.metadata.entity.commonfield;

/** The design of a large text field. */
public class LargeTextField extends TextField {
}
