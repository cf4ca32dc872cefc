/*
 * Builds the data filter for the bid app's portal bill-statistics cards. It takes the card's
 * scheme filters and replaces an organisation-name filter with an organisation-id filter that
 * matches either the owning or the entrusted organisation. It also limits rows to matching entity
 * types and then appends one access filter: an evaluator filter for the online evaluation form, or
 * a project-permission filter for every other form. All collected filters are AND-ed into the
 * single QFilter that is returned, and the form id is kept in the page cache.
 */
package kd.scm.bid.formplugin.bill.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.plugin.BillStatsCardCustomFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.formplugin.bill.DutyFilterList;

public class MultipleCardStatistic extends BillStatsCardCustomFilter {
    private static final String CACHE_FORMID = "cacheFormId";

    /**
     * Created anew by setDutyFilterList on each getCustomFilter call before it is read, so it is
     * null until the first filter build.
     */
    protected DutyFilterList dutyFilterList = null;

    public void setDutyFilterList() {
        this.dutyFilterList = new DutyFilterList();
    }

    /**
     * Returning true appears to make the platform use getCustomFilter's result instead of the
     * scheme filter; getCustomFilter re-applies the scheme filters itself.
     */
    public boolean isReplaceSchemaFilter() {
        return true;
    }

    // 重写多个卡片的控制
    public String getAppId() {
        // Used as the prefix of form ids ("bid_project", "bid_onlinebideval") and of the
        // entity-type LIKE pattern "bid%".
        return "bid";
    }

    public QFilter getCustomFilter() {
        RequestContext context = RequestContext.get();
        String userId = context.getUserId();

        // May be null when the card has no scheme filters; the else branch then starts an empty
        // list.
        List<QFilter> qFilters = getSchemaFilter();

        String appId = getAppId();
        String formId = (String) getConfigMap().get("entityid");
        if (qFilters != null) {
            Optional<QFilter> of = qFilters.stream().filter(filter -> "org.name".equals(filter.getProperty())).findFirst();
            Optional<QFilter> oftwo = qFilters.stream().filter(filter -> "org".equals(filter.getProperty())).findFirst();

            // A plain "org" filter is dropped without replacement, while an "org.name" filter is
            // translated below.
            if (oftwo.isPresent())
                qFilters.remove(oftwo.get());
            if (of.isPresent()) {
                // 获取组织名称筛选器
                QFilter f = of.get();

                // 移除筛选器
                qFilters.remove(f);

                // 获取动态对象集合
                DynamicObjectCollection orgs =
                        QueryServiceHelper.query("bos_org",
                                "id",
                                new QFilter[]{new QFilter("name",
                                        f.getCP(),
                                        f.getValue())});
                Set<?> orgIds = orgs.stream()
                        .map((final DynamicObject org) -> org.get("id"))
                        .collect(Collectors.toSet());
                QFilter q1 = null, q2 = null;
                // For the project form itself the org fields are on the row; for any other form
                // they are reached through its bidproject reference.
                if ((StringUtils.equals(formId, appId + "_project"))) {
                    q1 = new QFilter("org", "in", orgIds);
                    q1.or(new QFilter("entrustmentorgunit", "in", orgIds));
                } else {
                    q1 = new QFilter("bidproject.org", "in", orgIds);
                    q1.or(new QFilter("bidproject.entrustmentorgunit", "in", orgIds));
                }
                q2 = new QFilter("entitytypeid", "=", formId);
                // Rows pass if their entity type is the card's form or any type starting with the
                // app id, for example "bid_project" or "bid%".
                q2.or(new QFilter("entitytypeid", "like", appId + "%"));
                qFilters.add(q1);
                qFilters.add(q2);

            }
        } else {
            qFilters = new ArrayList<>();
        }

        // Stores the form id in the page cache under the "cacheFormId" key for later use by other
        // code on the same page.
        getPageCache().put(CACHE_FORMID, formId);
        IBidProjectService projectService = new BidProjectServiceImpl();


        if (StringUtils.equals(appId + "_onlinebideval", formId)) {
            qFilters.add(getProficientFilter());

        } else {
            setDutyFilterList();
            // Gets the set of project ids this user may see, using the responsibility business
            // number that dutyFilterList maps from the form id.
            Set<String> bidProIds = projectService.generatorPermissionFilter(userId, dutyFilterList.getRespBusinessNo(formId));

            if (StringUtils.equals(formId, appId + "_project")) {
                qFilters.add(new QFilter("id", "in", bidProIds.toArray(new String[0])));
            } else {
                qFilters.add(new QFilter("bidproject.id", "in", bidProIds.toArray(new String[0])));
            }
        }


        // The list is never empty here because one of the access filters above is always added;
        // the first filter becomes the root and every other filter is AND-ed onto it.
        QFilter toReturn = qFilters.remove(0);
        for (QFilter tempFilter : qFilters) {
            toReturn.and(tempFilter);
        }
        return toReturn;
    }

    /**
     * Matches evaluation rows whose evaluator expert is the current user; the context user id
     * string must parse as a long or Long.valueOf throws.
     */
    private QFilter getProficientFilter() {
        RequestContext requestContext = RequestContext.get();
        Long userId = Long.valueOf(requestContext.getUserId());
        QFilter filter = new QFilter("bidevaluator.proficientname.id", "=", userId);
        return filter;
    }

}
