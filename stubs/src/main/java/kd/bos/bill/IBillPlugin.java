// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.bill;

/** Marks a plug-in of a bill form. */
public interface IBillPlugin {
}
