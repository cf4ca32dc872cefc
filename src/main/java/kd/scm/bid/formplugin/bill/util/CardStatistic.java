/*
 * Builds the query filter for a portal card that lists bid-application bills, starting from the
 * schema filter list handed in through setSchemaFilter. An "org.name" condition is turned into
 * organization ids matched against the bill's own or entrusting organization, and an entity-type
 * condition is added. Then either a project-permission filter for the current user or an evaluator
 * filter is added, and every condition is ANDed into one QFilter. The view and page cache must be
 * set before getCustomFilter runs. The list given to setSchemaFilter is changed in place, since
 * the field holds that same reference.
 */
package kd.scm.bid.formplugin.bill.util;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.plugin.ICardCustomFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.formplugin.bill.DutyFilterList;

public class CardStatistic implements ICardCustomFilter {

	/**
	 * Key under which getCustomFilter stores the card's form id in the page cache.
	 */
	private static final String CACHE_FORMID = "cacheFormId";

	/**品牌的业务元数据二次开发filter**/
	private List<QFilter> schemaFilters = null;
	
	/**
	 * 动态模型
	 */
	private IDataModel dataModel = null;
	
	/**
	 * 页面
	 */
	private IFormView formView = null;
	
	/**
	 * 页面缓存
	 */
	private IPageCache pageCache = null;

	protected DutyFilterList dutyFilterList = null;
	
	/**
	 * Creates a new DutyFilterList on each call; getCustomFilter calls this right before it reads
	 * dutyFilterList.
	 */
	public void setDutyFilterList(){
		this.dutyFilterList = new DutyFilterList();
	}
	
	public void setDataModel(IDataModel pDataModel){
		this.dataModel = pDataModel;
	}
	
	public void setFormView(IFormView pFormView){
		this.formView = pFormView;
	}
	
	public void setPageCache(IPageCache pPageCache){
		this.pageCache = pPageCache;
	}
	
	public IDataModel getDataModel(){
		return dataModel;
	}
	
	public IFormView getFormView(){
		return this.formView;
	}
	
	public IPageCache getPageCache(){
		return this.pageCache;
	}
	
	public String getAppId(){
		return "bid";
	}
	
	@Override
	public QFilter getCustomFilter() {
		RequestContext context = RequestContext.get();
		String userId = context.getUserId();
		List<QFilter> qFilters = schemaFilters;
		String appId = this.getAppId();
		// The form id comes from the "entityid" custom parameter of the view's show parameter, so
		// setFormView must have been called first.
		String formId = (String) getFormView().getFormShowParameter()
				.getCustomParam("entityid");
		// With no schema filters set, the method only caches the form id and returns null.
		if (qFilters != null) {
			qFilters.remove(null);
			Optional<QFilter> of = qFilters.stream()
					.filter(filter1 -> "org.name".equals(filter1.getProperty()))
					.findFirst();
			Optional<QFilter> oftwo = qFilters.stream()
					.filter(filter1 -> "org".equals(filter1.getProperty()))
					.findFirst();
			if (oftwo.isPresent()) {
				qFilters.remove(oftwo.get());
			}
			// The name condition is replaced by an id condition: its operator and value are
			// applied to bos_org names. For example, name like "%East%" matching orgs 101 and 102
			// gives "org in {101,102} or entrustmentorgunit in {101,102}". A plain "org" condition
			// is removed even when no name condition is present.
			if (of.isPresent()) {
				QFilter f = of.get();
				qFilters.remove(f);
				DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id",
						new QFilter[] { new QFilter("name", f.getCP(), f.getValue()) });
				Set<?> orgIds = (Set) orgs.stream().map(org -> org.get("id"))
						.collect(Collectors.toSet());
				QFilter q1 = null;
				QFilter q2 = null;
				// The project form filters on its own fields, while every other form reaches the
				// project through its bidproject reference.
				if (StringUtils.equals(formId, appId + "_project")) {
					q1 = new QFilter("org", "in", orgIds);
					q1.or(new QFilter("entrustmentorgunit", "in", orgIds));
				} else {
					q1 = new QFilter("bidproject.org", "in", orgIds);
					q1.or(new QFilter("bidproject.entrustmentorgunit", "in", orgIds));
				}
				q2 = new QFilter("entitytypeid", "=", formId);
				q2.or(new QFilter("entitytypeid", "like", appId + "%"));
				qFilters.add(q1);
				qFilters.add(q2);
			}
		}

		//保存formId缓存
		getPageCache().put(CACHE_FORMID, formId);
		IBidProjectService projectService = new BidProjectServiceImpl();
		if (qFilters != null) {
			// The online bid evaluation form is limited to records where the current user is an
			// evaluator. Other forms are limited to the project ids this user may see for the
			// form's responsibility business number.
			if (!StringUtils.equals(appId + "_onlinebideval", formId)) {
				//生成标段过滤条件
				this.setDutyFilterList();
				Set<String> bidProIds = projectService.generatorPermissionFilter(userId,
						dutyFilterList.getRespBusinessNo(formId));
				if (StringUtils.equals(formId, appId + "_project")) {
					qFilters.add(new QFilter("id", "in", bidProIds.toArray(new String[0])));
				} else {
					qFilters.add(new QFilter("bidproject.id", "in", bidProIds.toArray(new String[0])));
				}
			} else {
				qFilters.add(getProficientFilter());
			}
		}
		QFilter toReturn = null;
		if (qFilters != null) {
			// At this point the list holds at least one filter, because one of the two branches
			// above always adds one. The first filter is the base, and each remaining filter is
			// ANDed onto it.
			toReturn = qFilters.remove(0);
			for (QFilter tempFilter : qFilters) {
				toReturn.and(tempFilter);
			}
		}
		return toReturn;
	}

	public void setSchemaFilter(List<QFilter> pSchemaFilter) {
		schemaFilters = pSchemaFilter;
	}

	/**
	 * 二开用getSchemaFilters替换getCustomFilterList
	 * 
	 * @return true 替换
	 */
	@Override
	public boolean isReplaceSchemaFilter() {
		return true;
	}

	private QFilter getProficientFilter() {
		RequestContext requestContext = RequestContext.get();
		// The user id from the request context is parsed as a Long to compare it with the
		// evaluator's expert id.
		Long userId = Long.valueOf(requestContext.getUserId());
		QFilter filter = new QFilter("bidevaluator.proficientname.id", "=", userId);
		return filter;
	}

	@Override
	public List<QFilter> getCustomFilterList() {
		return null;
	}

}
