// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

/** The design of a rich text editor. */
public class RichTextEditorAp extends ControlAp {

	public void setLockPrintable(boolean lockPrintable) {
		meta.put("lockPrintable", Boolean.valueOf(lockPrintable));
	}

	public void setAutoSave(boolean autoSave) {
		meta.put("autoSave", Boolean.valueOf(autoSave));
	}
}
