// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;

/** A base data (F7) field: the list it opens is filtered by its listeners. */
public class BasedataEdit extends FieldEdit {

	private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<BeforeF7SelectListener>();
	private final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<AfterF7SelectListener>();

	public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
		beforeF7SelectListeners.add(listener);
	}

	public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
		return beforeF7SelectListeners;
	}

	public void addAfterF7SelectListener(AfterF7SelectListener listener) {
		afterF7SelectListeners.add(listener);
	}

	public List<AfterF7SelectListener> getAfterF7SelectListeners() {
		return afterF7SelectListeners;
	}

	/**
	 * This stub only records the call and changes nothing the field shows, unlike the platform
	 * editor, which sets the property displayed for the chosen base data.
	 */
	public void setDisplayProp(String displayProp) {
		record("setDisplayProp(" + displayProp + ")");
	}

	private final List<kd.bos.form.field.events.BasedataFuzzySearchListener> fuzzySearchListeners =
			new java.util.ArrayList<kd.bos.form.field.events.BasedataFuzzySearchListener>();
	private final List<kd.bos.form.field.events.BeforeF7ViewDetailListener> viewDetailListeners =
			new java.util.ArrayList<kd.bos.form.field.events.BeforeF7ViewDetailListener>();

	public void setF7BatchFill(boolean batchFill) {
		record("setF7BatchFill(" + batchFill + ")");
	}

	public void setF7MultipleSelect(boolean multipleSelect) {
		record("setF7MultipleSelect(" + multipleSelect + ")");
	}

	public void addBasedataFuzzySearchListener(kd.bos.form.field.events.BasedataFuzzySearchListener listener) {
		fuzzySearchListeners.add(listener);
	}

	public List<kd.bos.form.field.events.BasedataFuzzySearchListener> getBasedataFuzzySearchListeners() {
		return fuzzySearchListeners;
	}

	public void addBeforeF7ViewDetailListener(kd.bos.form.field.events.BeforeF7ViewDetailListener listener) {
		viewDetailListeners.add(listener);
	}

	public List<kd.bos.form.field.events.BeforeF7ViewDetailListener> getBeforeF7ViewDetailListeners() {
		return viewDetailListeners;
	}
}
