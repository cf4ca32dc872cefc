// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.list.IListView;
import standin.FormMeta;
import standin.FormView;

/** The platform's view of a list form (the stand-in's list is {@link standin.ListView}). */
public abstract class ListView extends FormView implements IListView {

	protected ListView(FormMeta meta, FormShowParameter parameter, FormView parent) {
		super(meta, parameter, parent);
	}

	/** The main organisations chosen in the list's filter panel. */
	public abstract List<Long> getSelectedMainOrgIds();
}
