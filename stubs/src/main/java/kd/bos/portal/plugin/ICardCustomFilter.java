// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.portal.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;

/** The custom filter of a statistics card of the portal: the card counts the bills that pass it. */
public interface ICardCustomFilter {

	void setDataModel(IDataModel dataModel);

	void setFormView(IFormView formView);

	void setPageCache(IPageCache pageCache);

	QFilter getCustomFilter();

	/** The filters of the card's scheme, handed to the custom filter before it is asked for its own. */
	void setSchemaFilter(List<QFilter> schemaFilter);

	/** The custom filters as a list: by default the one of getCustomFilter. */
	default List<QFilter> getCustomFilterList() {
		QFilter filter = getCustomFilter();
		return filter == null ? new ArrayList<QFilter>() : new ArrayList<QFilter>(Collections.singletonList(filter));
	}

	/** Whether the custom filters replace the filters of the card's scheme rather than adding to them. */
	default boolean isReplaceSchemaFilter() {
		return false;
	}
}
