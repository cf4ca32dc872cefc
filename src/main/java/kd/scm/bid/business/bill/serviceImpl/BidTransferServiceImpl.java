/*
 * Serves project data for one app, fixed at construction, and builds every form id as appId +
 * "_project". The loaders return only the selected fields. The entry helpers index member, leader
 * and purchase-project rows by primary key in LinkedHashMaps, so a repeated key keeps its first
 * position but holds the last row seen.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.bill.IBidTransferService;

public class BidTransferServiceImpl implements IBidTransferService {

    /**
     * App prefix used by getProjectFormId for every query.
     */
    protected String appId;

    public BidTransferServiceImpl(String appId) {
        this.appId = appId;
    }

    protected String getProjectFormId() {
        return appId + "_project";
    }

    @Override
    public DynamicObject getBidProjectByIdAndFields(Object bidProjectId, String selectFields) {
        return BusinessDataServiceHelper.loadSingle(bidProjectId, getProjectFormId(), selectFields);
    }

    @Override
    public DynamicObject getBidProjectF7ByIdAndFields(Object bidProjectId, String selectFields) {
        // Same load as getBidProjectByIdAndFields.
        return BusinessDataServiceHelper.loadSingle(bidProjectId, getProjectFormId(), selectFields);
    }

    @Override
    public DynamicObject[] getBidProjectF7ByIdsAndFields(List<Object> bidProjectIds, String selectFields) {
        // Null or empty input returns an empty array without querying.
        if (bidProjectIds == null || bidProjectIds.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(getProjectFormId(), selectFields,
                new QFilter[]{new QFilter("id", "in", bidProjectIds)});
    }

    @Override
    public List<Object> getBidProjectIdByEditFilter(List<QFilter> qFilters) {
        // qFilters must be non-null. When no project matches, the method returns null rather than
        // an empty list.
        DynamicObjectCollection projects = QueryServiceHelper.query(getProjectFormId(), "id",
                qFilters.toArray(new QFilter[0]));
        if (projects.isEmpty()) {
            return null;
        }
        List<Object> bidProjectIds = new ArrayList<>();
        for (DynamicObject project : projects) {
            Object id = project.get("id");
            // Keeps the first occurrence of each id, in query order.
            if (!bidProjectIds.contains(id)) {
                bidProjectIds.add(id);
            }
        }
        return bidProjectIds;
    }

    @Override
    public Map<Object, DynamicObject> getBidProjectMemberEntityEntry(DynamicObject bidProject) {
        return getEntryByUser(bidProject, "memberentity", "user");
    }

    @Override
    public Map<String, List<Object>> getBidProjectMemberEntryUserMap(DynamicObject[] bidProjects) {
        Map<String, List<Object>> userMap = new HashMap<>();
        for (DynamicObject bidProject : bidProjects) {
            if (bidProject == null) {
                continue;
            }
            Object bidProjectId = bidProject.getPkValue();
            // Keys combine a prefix with the project id, so project 1001 gives "leaderUser1001"
            // and "user1001", each holding the user primary keys. Null projects are skipped.
            userMap.put("leaderUser" + bidProjectId,
                    new ArrayList<>(getBidProjectMemberLeaderEntry(bidProject).keySet()));
            userMap.put("user" + bidProjectId, new ArrayList<>(getBidProjectMemberEntityEntry(bidProject).keySet()));
        }
        return userMap;
    }

    @Override
    public Map<Object, DynamicObject> getBidProjectMemberLeaderEntry(DynamicObject bidProject) {
        return getEntryByUser(bidProject, "memberleaderentity", "userleader");
    }

    @Override
    public List<DynamicObject> getBidProjectSubEntryPurProject(DynamicObject bidProject) {
        // Keyed by purchase project primary key, so a purchase project that appears in several
        // sections yields one entry, the last one seen. Rows without a purentryproject are
        // skipped.
        Map<Object, DynamicObject> purProjects = new LinkedHashMap<>();
        for (DynamicObject section : bidProject.getDynamicObjectCollection("bidsection")) {
            for (DynamicObject projectEntry : section.getDynamicObjectCollection("projectentry")) {
                DynamicObject purProject = projectEntry.getDynamicObject("purentryproject");
                if (purProject != null) {
                    purProjects.put(purProject.getPkValue(), projectEntry);
                }
            }
        }
        return new ArrayList<>(purProjects.values());
    }

    @Override
    public String getBidProjectSubEntryPurProjectName(DynamicObject bidProject) {
        StringBuilder names = new StringBuilder();
        for (DynamicObject purProject : getBidProjectSubEntryPurProject(bidProject)) {
            if (names.length() > 0) {
                names.append(',');
            }
            // purentryproject is non-null here because getBidProjectSubEntryPurProject skips rows
            // without it. Names are comma-joined in first-seen order, and the result is "" when
            // there are none.
            names.append(purProject.getDynamicObject("purentryproject").getString("name"));
        }
        return names.toString();
    }

    /**
     * Rows with a null user are skipped. A user who appears twice maps to the later row.
     */
    protected Map<Object, DynamicObject> getEntryByUser(DynamicObject bidProject, String entryName, String userField) {
        Map<Object, DynamicObject> entryMap = new LinkedHashMap<>();
        for (DynamicObject entry : bidProject.getDynamicObjectCollection(entryName)) {
            DynamicObject user = entry.getDynamicObject(userField);
            if (user != null) {
                entryMap.put(user.getPkValue(), entry);
            }
        }
        return entryMap;
    }
}
