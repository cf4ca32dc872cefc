/*
 * Turns the report header filter panel into ORM filters on bid projects. getBidFilter ANDs one
 * condition per recognised filter item onto a base id filter, then adds the organisation scope
 * from handleOrgFilter. It loads the matching project ids, optionally intersects them with
 * projects whose report data has a decision date in range, and returns a bidproject.id filter for
 * the report data query. Several conditions are resolved by loading related bills (decision, step
 * or report data) and turning their linked projects into id sets. The caller supplies the
 * quick-search project ids as the starting set.
 */
package kd.scm.bid.formplugin.report.biddetailquery;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FastFilter;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.formplugin.bill.util.BidHistoryUtil;

/**
 * @Descroption 招标信息汇总表头部过滤条件
 */
public class BidDetailQueryHeadFilter {

    public static IBidProjectService projectService = new BidProjectServiceImpl();

    public static String ROW_ORG = "org";
    public static String FLAG_MULTIPLE = "multiple";
    public static String FLAG_FILTER = "filter";
    public static String FLAG_STARTDATE = "_startdate"; //筛选开始日期后缀
    public static String FLAG_ENDDATE = "_enddate";     //筛选结束日期后缀
    
    public List<QFilter> getBidFilter(FilterInfo filterInfo, String appId, Set<Long> searchQFilter) {
    	
    	List<QFilter> bidFilter = new ArrayList<>();
    	List<FilterItemInfo> filterItems = filterInfo.getFilterItems();
    	String formId = appId + "_project";
    	 
    	// 初始化过滤条件
    	QFilter bidIdFilter = null;
    	// A null or empty search set means no restriction, so id != -1 matches every project; each
    	// later condition is ANDed onto this same object.
    	if (searchQFilter != null && searchQFilter.size() > 0) {
    		bidIdFilter = new QFilter("id", "in", searchQFilter);
    	}else{
    		bidIdFilter = new QFilter("id", "!=", -1);
    	}
    	
    	boolean orgFlag = false;
    	for (FilterItemInfo filterItemInfo : filterItems) {
    		// Property names are matched with contains and the first matching branch wins, so the
    		// branch order decides which field a name maps to; for example, a name containing both
    		// purmodel and billstatus is treated as purmodel.
    		if (filterItemInfo.getPropName().contains("orgfilter.id")) {
    			//组织
    			QFilter orgFilter = new QFilter("org.id", filterItemInfo.getCompareType(), filterItemInfo.getValue());
    			bidIdFilter.and(orgFilter);
    		} else if (filterItemInfo.getPropName().contains("orgfilter.name")) {
    			//组织
    			QFilter orgFilter = new QFilter("org.name", filterItemInfo.getCompareType(), filterItemInfo.getValue());
    			// An organisation name value equal to the literal EMPTY adds no condition.
    			if (orgFilter != null && orgFilter.getValue() != null) {
    				String s = orgFilter.getValue().toString();
    				if (!StringUtils.equals(s, "EMPTY")) {
    					bidIdFilter.and(orgFilter);
    				}
    			}
    		} else if (filterItemInfo.getPropName().contains("purprojectset.id")) {
    			//采购项目
    			QFilter orgFilter = new QFilter("bidsection.projectentry.purentryproject.id", filterItemInfo.getCompareType(), filterItemInfo.getValue());
    			bidIdFilter.and(orgFilter);
    		} else if (filterItemInfo.getPropName().contains("purprojectset.name")) {
    			//采购项目
    			QFilter orgFilter = new QFilter("bidsection.projectentry.purentryproject.name", filterItemInfo.getCompareType(), filterItemInfo.getValue());
    			bidIdFilter.and(orgFilter);
    		} else if (filterItemInfo.getPropName().contains("bidpurtype.id")) {
    			//项目类型
    			QFilter orgFilter = new QFilter("purtype.id", filterItemInfo.getCompareType(), filterItemInfo.getValue());
    			bidIdFilter.and(orgFilter);
    		} else if (filterItemInfo.getPropName().contains("bidpurtype.name")) {
    			//项目类型
    			QFilter orgFilter = new QFilter("purtype.name", filterItemInfo.getCompareType(), filterItemInfo.getValue());
    			bidIdFilter.and(orgFilter);
    		} else if (filterItemInfo.getPropName().contains("bidmode.id")) {
    			//招标方式
    			QFilter orgFilter = new QFilter("bidmode.id", filterItemInfo.getCompareType(), filterItemInfo.getValue());
    			bidIdFilter.and(orgFilter);
    		} else if (filterItemInfo.getPropName().contains("bidmode.name")) {
    			//招标方式
    			QFilter orgFilter = new QFilter("bidmode.name", filterItemInfo.getCompareType(), filterItemInfo.getValue());
    			bidIdFilter.and(orgFilter);
    		} else if (filterItemInfo.getPropName().contains("purmodel")) {
    			//采购模式
    			QFilter orgFilter = new QFilter("purmodel", filterItemInfo.getCompareType(), filterItemInfo.getValue());
    			bidIdFilter.and(orgFilter);
    		} else if (filterItemInfo.getPropName().contains("billstatus")) {
    			QFilter resultFilter = null;
    			// The status item accepts not_x, which excludes status X, or x, which keeps only
    			// X; any other value adds no condition.
    			if (StringUtils.equals("not_x", filterItemInfo.getValue().toString())) {
    				resultFilter = new QFilter("billstatus", "!=", "X");
    			} else if (StringUtils.equals("x", filterItemInfo.getValue().toString())) {
    				resultFilter = new QFilter("billstatus", "=", "X");
    			}
    			
    			if (resultFilter != null) {
					bidIdFilter.and(resultFilter);
				}
    		} else if (filterItemInfo.getPropName().contains("setupdate")) {
    			//立项日期
    			QFilter orgFilter = new QFilter("setupdate", filterItemInfo.getCompareType(), filterItemInfo.getValue());
    			bidIdFilter.and(orgFilter);
    		} else if (filterItemInfo.getPropName().contains("bidcurrentstep")) {
    			//当前阶段
    			if (!"ALL".equals(filterItemInfo.getValue()) && !"_project".equals(filterItemInfo.getValue())) {
    				//非所有阶段需进行过滤
    				String entitytype = appId + filterItemInfo.getValue();
					 // Except for ALL and _project, the step value is a suffix naming the step
					 // bill entity; for example, _bidpublish gives bid_bidpublish. The projects
					 // referenced by that entity's bills become the allowed id set.
					 DynamicObject[] dynamicObjects = new DynamicObject[0];
					 QFilter qFilter = new QFilter("entitytypeid","=",entitytype);
					 QFilter status = new QFilter("billstatus", "!=", "XX");
					 // The publish step also applies the publish-list condition from
					 // BidHistoryUtil.
					 if ("_bidpublish".equals(filterItemInfo.getValue())) {
						 //对应发布阶段
						 QFilter publishListQFilter = BidHistoryUtil.getPublishListQFilter();
						 dynamicObjects = BusinessDataServiceHelper.load(entitytype, "bidproject.id", new QFilter[]{qFilter, status, publishListQFilter});
					 } else {
						 dynamicObjects = BusinessDataServiceHelper.load(entitytype, "bidproject.id", new QFilter[]{qFilter, status});
					 }
					 
					 Set<Long> Ids = new HashSet<Long>(16);
					 for (DynamicObject id : dynamicObjects) {
						 // Bills with no linked project are skipped.
						 if(id.getDynamicObject("bidproject")!=null){
							 long aLong = id.getDynamicObject("bidproject").getLong("id");
							 Ids.add(aLong);
						 }
					 }
					 QFilter idFilter = new QFilter("id","in",Ids);
					 bidIdFilter.and(idFilter);
    			}
    		} else if(filterItemInfo.getPropName().contains("signstatus")){
    			// The contract-status branch reads the signstatus items straight from filterInfo
    			// through getSignDecisionFilter instead of using the current item's value.
    			QFilter resultFilter = getSignDecisionFilter(filterInfo, appId);
    			bidIdFilter.and(resultFilter);
    		}
    	}
    	// Removing the step items from the shared FilterInfo means a later call with the same
    	// FilterInfo no longer applies a step filter; this includes the item the query plugin
    	// injected.
    	filterInfo.getFilterItems().removeIf(row->row.getPropName().contains("bidcurrentstep"));//此处如果筛选不为空则去掉后面阶段的筛选
    	if (!orgFlag) {// 增加组织过滤
    		// Organisation scope is ANDed on unless handleOrgFilter returns null.
    		QFilter orgQFilter = handleOrgFilter(appId);
    		if (orgQFilter != null) {
    			bidIdFilter.and(orgQFilter);
    		}
    	}
    	
    	//按项目实体类型过滤
        QFilter entitytypeid = new QFilter("entitytypeid","=",formId);
		// The combined conditions run together with an entity type check, so only bills of this
		// app's project entity are returned.
		DynamicObject[] ids = BusinessDataServiceHelper.load(formId, "id", new QFilter[]{bidIdFilter,entitytypeid});
		Set<Long> projectIds = new HashSet<Long>(16);
		if(ids !=null){
			for (DynamicObject id : ids) {
				projectIds.add(id.getLong("id"));
			}
			// When decision-date items exist, getDecisionFilter yields an id filter of projects
			// with report rows in that range, and reloading with the current ids keeps only
			// projects in both sets.
			QFilter def = getDecisionFilter(filterInfo, appId);
			if(def!=null&&ids!=null){
				formId = appId + "_project";
				DynamicObject[] loads = BusinessDataServiceHelper.load(formId, "id", new QFilter[]{def,new QFilter("id", "in", projectIds)});
				projectIds.clear();
				// If no project passes both filters, the set becomes {-1}, so the returned
				// bidproject.id filter matches no report row.
				if(loads ==null||loads.length==0){
					projectIds.add(-1L);
					bidFilter.add(new QFilter("bidproject.id", "in", projectIds));
					return bidFilter;
				}else{
					for (DynamicObject id : loads) {
						projectIds.add(id.getLong("id"));
					}
				}
			}
			bidFilter.add(new QFilter("bidproject.id", "in", projectIds));
		}
    	return bidFilter;
    }
    
    /**
     * Decision bill statuses that getSignDecisionFilter treats as unsigned.
     */
    private static final String[] arr = {"A","B","C","D","I","X",};

    /**
     * 签订信息头部筛选面板-合同状态查询
     * @param filterInfo
     * @param appId
     * @return
     */
    private QFilter getSignDecisionFilter(FilterInfo filterInfo, String appId) {
    	// The loop returns on its first pass, so only the first signstatus item counts. unsign
    	// maps to the statuses in arr, partsigned maps to R, and any other value maps to S. The
    	// projects of matching decision bills then become an id in-filter.
    	List<FilterItemInfo> descSignStatus = filterInfo.getFilterItems("signstatus");
    	if(null!=descSignStatus && !descSignStatus.isEmpty()){
    		QFilter qFilter = null;
    		for (FilterItemInfo signStatus : descSignStatus) {
				//签订状态为未签订
    			 if("unsign".equals(signStatus.getValue())){
    				 qFilter = new QFilter("billstatus","in",arr);
    			 }else if ("partsigned".equals(signStatus.getValue())) {
    				 // 部分签订
    				 qFilter = new QFilter("billstatus","=","R");
    			 } else {
    				 // 已签订
    				 qFilter = new QFilter("billstatus","=","S");
    			 }
    			 if (qFilter != null){
    				 DynamicObject[] bidprojects = BusinessDataServiceHelper.load(appId + "_decision", "bidproject", qFilter.toArray());
    				 
    				 // No matching decision bill gives id = -1, which excludes every project.
    				 if (bidprojects == null || bidprojects.length == 0) {
    					 return new QFilter("id","=",-1);
    				 }
    				 
    				 Set<Long> projectIds = new HashSet<>(16);
    				 for (DynamicObject bidproject : bidprojects) {
    					 DynamicObject bidproject1 = bidproject.getDynamicObject("bidproject");//获取关联的招标项目
    					 projectIds.add((Long) bidproject1.getPkValue());//将项目添加到前面的QFilter
    				 }
    				 return new QFilter("id","in",projectIds);
    			 }
			}
    	}
    	return null;
    }

    /**
     * 获取招标方案管理员id
     *
     * @return
     */
    public String getBidAdminRoleID(String appId) {
        // Returns a fixed role id for the bid app and another for any other app id.
        if (StringUtils.equals("bid", appId)){
            return "/FFXFSRKI73+";
        } else {
            return "/V6OAY0JH+8R";
        }

    }

    /**
     * 获取头部快速搜索面板 过滤条件Qfilter[]
     *
     * @param filterInfo
     * @return
     */
    public List<QFilter> getQFilterBySearch(FilterInfo filterInfo, String appId) {
        // Returns the quick-search filters unchanged, or null when there are none; callers treat
        // null as no search.
        FastFilter fastFilter = filterInfo.getFastFilter();
        if (fastFilter != null) {
            if (fastFilter.getQFilters() != null && fastFilter.getQFilters().size() != 0) {
                return fastFilter.getQFilters();
            }
        }
        return null;
    }

    /**
     * 按当前用户有权限的组织或委托组织构建项目过滤条件
     *
     * @return
     */
    public QFilter handleOrgFilter(String appId) {
        // Looks up the current user's permitted organisations for the project form and the fixed
        // permission item. With all-organisation permission, it matches projects whose org or
        // entrusting org is not -1. Otherwise it matches projects whose org or entrusting org is
        // in the permitted list.
        Long userId = RequestContext.get().getCurrUserId();
        String formId = appId + "_project";
        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(userId, appId, formId, "47150e89000000ac");
        if (allPermOrgs.hasAllOrgPerm()) {
            //全部组织分支
            return new QFilter("org", "!=", -1).or(new QFilter("entrustmentorgunit", "!=", -1));
        } else {
            QFilter qFilter = new QFilter("org", "in", allPermOrgs.getHasPermOrgs());
            qFilter.or(getEntrustmentorgunitQFilter(allPermOrgs.getHasPermOrgs()));
            return qFilter;
        }
    }
    
    public QFilter getDecisionFilter(FilterInfo filterInfo, String appid){
    	//按定标日期筛选项目
    	List<FilterItemInfo> planprojectdatefilter = filterInfo.getFilterItems("biddecisiondate");
    	if(planprojectdatefilter!=null&&!planprojectdatefilter.isEmpty()){
    		QFilter qFilter = null;
    		for(FilterItemInfo ilterItemInfo:planprojectdatefilter){
    			if(qFilter==null){
    				QFilter qFilter2 = new QFilter("decisiondate",ilterItemInfo.getCompareType(),ilterItemInfo.getDate());
    				qFilter = qFilter2;
    			}else{
    				QFilter qFilter2 = new QFilter("decisiondate",ilterItemInfo.getCompareType(),ilterItemInfo.getDate());
    				qFilter.and(qFilter2);
    			}
    		}
    		if(qFilter!=null){
    			// The date conditions run against the report data entity, and the linked projects
    			// become an id in-filter; if no row matches, the result is id = -1.
    			DynamicObject[] bidprojects = BusinessDataServiceHelper.load(appid+"_report_data", "bidproject", qFilter.toArray());
   				if (bidprojects == null || bidprojects.length == 0) {
   					return new QFilter("id","=",-1);
   				}else{
   					Set<Long> projectIds = new HashSet<Long>(16);
   					for (DynamicObject bidproject : bidprojects) {
   						DynamicObject bidproject1 = bidproject.getDynamicObject("bidproject");//获取源单
   						projectIds.add((Long) bidproject1.getPkValue());
   					}
   					return new QFilter("id","in",projectIds);
   				}
    		}
    	}
    	return null;
    }
    /**
     * 委托组织过滤条件
     *
     * @return
     */
    public QFilter getEntrustmentorgunitQFilter(Object value) {
        // Matches projects entrusted by any of the given organisations; handleOrgFilter ORs this
        // with the owning-organisation condition.
        return new QFilter("entrustmentorgunit", "in", value);
    }
}
