// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ContainerAp;

/** The design of an attachment panel. */
public class AttachmentPanelAp extends ContainerAp {
}
