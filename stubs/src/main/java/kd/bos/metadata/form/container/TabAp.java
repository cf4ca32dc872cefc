// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

/** The design of a tab control: its pages are its items. */
public class TabAp extends ContainerAp {
}
