// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

/** Opens a basedata form: a bill show parameter. */
public class BaseShowParameter extends BillShowParameter {
}
