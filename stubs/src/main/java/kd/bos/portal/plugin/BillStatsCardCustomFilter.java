// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.portal.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/** The base of a bill statistics card's custom filter: the card's settings and the filters of its scheme. */
public abstract class BillStatsCardCustomFilter implements ICardCustomFilter {

	private IDataModel dataModel;
	private IFormView formView;
	private IPageCache pageCache;
	private List<kd.bos.orm.query.QFilter> schemaFilter = new ArrayList<kd.bos.orm.query.QFilter>();
	private Map<String, Object> configMap = new HashMap<String, Object>();

	@Override
	public void setDataModel(IDataModel dataModel) {
		this.dataModel = dataModel;
	}

	public IDataModel getDataModel() {
		return dataModel;
	}

	@Override
	public void setFormView(IFormView formView) {
		this.formView = formView;
	}

	public IFormView getFormView() {
		return formView;
	}

	@Override
	public void setPageCache(IPageCache pageCache) {
		this.pageCache = pageCache;
	}

	public IPageCache getPageCache() {
		return pageCache;
	}

	/** The filters of the card's scheme. */
	public List<kd.bos.orm.query.QFilter> getSchemaFilter() {
		return schemaFilter;
	}

	public void setSchemaFilter(List<kd.bos.orm.query.QFilter> schemaFilter) {
		this.schemaFilter = schemaFilter;
	}

	/** The card's settings (e.g. "entityid", the entity it counts). */
	public Map<String, Object> getConfigMap() {
		return configMap;
	}
}
