// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

/** The design of a flex panel. */
public class FlexPanelAp extends ContainerAp {

	public void setGrow(int grow) {
		meta.put("grow", Integer.valueOf(grow));
	}
}
