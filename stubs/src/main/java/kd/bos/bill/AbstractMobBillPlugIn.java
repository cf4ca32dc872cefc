// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.bill;

/** The base of a mobile bill form's plug-ins. */
public abstract class AbstractMobBillPlugIn extends AbstractBillPlugIn {
}
