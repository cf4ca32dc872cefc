/*
 * Reads and updates bid projects and finds which projects a user may access.
 * generatorPermissionFilter runs one filter against the project forms of both BidUtils.APP_BID and
 * BidUtils.APP_REBM and merges the ids into one set. The other lookups resolve the form from the
 * project id, and the step check delegates to BidStepInteractiveHelper.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.helper.BidStepInteractiveHelper;
import kd.scm.bid.business.util.BidUtils;
import kd.scm.bid.common.enums.BidStepEnum;

public class BidProjectServiceImpl implements IBidProjectService {

    protected static final String PROJECT = "project";

    @Override
    public Set<String> generatorPermissionFilter(String userId, String respBusiness) {
        // Ids are kept as strings in a set, so an id found more than once is stored once.
        Set<String> bidProjectIds = new HashSet<>();
        Long user = Long.valueOf(userId);
        // A project matches if a member row has this user and a respbusiness containing
        // respBusiness, or a leader row has this user and a respbusinessleader containing it. The
        // pattern "%kb%" matches "zb,kb", for example.
        QFilter memberFilter = new QFilter("memberentity.user", "=", user)
                .and(new QFilter("memberentity.respbusiness", "like", "%" + respBusiness + "%"));
        QFilter leaderFilter = new QFilter("memberleaderentity.userleader", "=", user)
                .and(new QFilter("memberleaderentity.respbusinessleader", "like", "%" + respBusiness + "%"));
        QFilter[] filters = new QFilter[]{memberFilter.or(leaderFilter)};
        // The same filters are applied to both apps' project forms.
        for (String appId : new String[]{BidUtils.APP_BID, BidUtils.APP_REBM}) {
            DynamicObjectCollection projects = QueryServiceHelper.query(appId + "_" + PROJECT, "id", filters);
            for (DynamicObject project : projects) {
                bidProjectIds.add(project.getString("id"));
            }
        }
        return bidProjectIds;
    }

    @Override
    public DynamicObject getBidProjectAllById(Long bidProjectId) {
        // Full load, unlike getBidProjectById, which returns only selectFields.
        return BusinessDataServiceHelper.loadSingle(bidProjectId, BidUtils.getFormIdById(PROJECT, bidProjectId));
    }

    @Override
    public DynamicObject getBidProjectById(Long bidProjectId, String selectFields) {
        return QueryServiceHelper.queryOne(BidUtils.getFormIdById(PROJECT, bidProjectId), selectFields,
                new QFilter[]{new QFilter("id", "=", bidProjectId)});
    }

    @Override
    public DynamicObjectCollection getMaDetailCollectionByProjectAndSec(DynamicObject bidProject, String sectionName) {
        DynamicObjectCollection sections = bidProject.getDynamicObjectCollection("bidsection");
        for (DynamicObject section : sections) {
            // Returns the projectentry rows of the first section whose name equals sectionName. A
            // null name, or no match, gives null.
            if (sectionName != null && sectionName.equals(section.getString("sectionname"))) {
                return section.getDynamicObjectCollection("projectentry");
            }
        }
        return null;
    }

    @Override
    public void saveCurrentBidStep(Object bidProjectId, BidStepEnum step) {
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId,
                BidUtils.getFormIdById(PROJECT, bidProjectId));
        if (bidProject == null) {
            return;
        }
        // Stores the step's alias in currentstep. A missing project returns without saving.
        bidProject.set("currentstep", step.getAlias());
        SaveServiceHelper.update(bidProject);
    }

    @Override
    public boolean checkNextStepUnStarted(DynamicObject bidProject, BidStepEnum step) {
        return BidStepInteractiveHelper.checkNextStepUnStarted(bidProject, step);
    }
}
