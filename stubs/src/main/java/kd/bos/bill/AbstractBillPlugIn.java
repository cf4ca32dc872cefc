// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

/** The base of a bill form's plug-ins. */
public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
