// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

/** The base of a conversion (BOTP) plug-in: the conversion calls its events with its source and target types. */
public abstract class AbstractConvertPlugIn {

	private MainEntityType srcMainType;
	private MainEntityType tgtMainType;

	/** Stand-in helper: the conversion tells the plug-in its source and target entity types. */
	public void setContext(MainEntityType srcMainType, MainEntityType tgtMainType) {
		this.srcMainType = srcMainType;
		this.tgtMainType = tgtMainType;
	}

	public MainEntityType getTgtMainType() {
		return tgtMainType;
	}

	/** After the target objects were made; nothing to do by default. */
	public void afterConvert(AfterConvertEventArgs e) {
	}
}
