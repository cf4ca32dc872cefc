// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ContainerAp;

/** The design of a group of entry grid columns under one heading. */
public class EntryFieldGroupAp extends ContainerAp {
}
