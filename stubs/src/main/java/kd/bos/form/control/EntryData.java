// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;

/** The rows an entry grid shows. */
public class EntryData {

	private final DynamicObject[] dataEntitys;

	public EntryData(DynamicObject[] dataEntitys) {
		this.dataEntitys = dataEntitys;
	}

	public DynamicObject[] getDataEntitys() {
		return dataEntitys;
	}
}
