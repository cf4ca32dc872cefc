// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

/** The base of a basedata form's plug-ins. */
public abstract class AbstractBasePlugIn extends AbstractBillPlugIn {
}
