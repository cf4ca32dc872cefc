/*
 * Contract for transferring bid projects to other handlers. It finds the projects a transfer may
 * touch, loads them, and maps their leader and member entries by user. It also reads the purchase
 * projects linked through the section entries.
 */
package kd.scm.bid.business.bill;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 招标项目转办
 */
public interface IBidTransferService {

    /**
     * Bid project with the given fields.
     */
    DynamicObject getBidProjectByIdAndFields(Object bidProjectId, String selectFields);

    /**
     * F7 variant of the above.
     */
    DynamicObject getBidProjectF7ByIdAndFields(Object bidProjectId, String selectFields);

    /**
     * F7 variant for several project ids, returned as an array.
     */
    DynamicObject[] getBidProjectF7ByIdsAndFields(List<Object> bidProjectIds, String selectFields);

    /**
     * 满足转办条件的项目id，没有时为null
     */
    List<Object> getBidProjectIdByEditFilter(List<QFilter> qFilters);

    /**
     * 项目组成员分录：用户id -> 分录行
     */
    Map<Object, DynamicObject> getBidProjectMemberEntityEntry(DynamicObject bidProject);

    /**
     * 各项目的项目经理（leaderUser+项目id）与项目组成员（user+项目id）的用户id
     */
    Map<String, List<Object>> getBidProjectMemberEntryUserMap(DynamicObject[] bidProjects);

    /**
     * 项目经理分录：用户id -> 分录行
     */
    Map<Object, DynamicObject> getBidProjectMemberLeaderEntry(DynamicObject bidProject);

    /**
     * 项目各标段的采购明细行（按关联的采购项目去重）
     */
    List<DynamicObject> getBidProjectSubEntryPurProject(DynamicObject bidProject);

    /**
     * 关联的采购项目名称，逗号分隔
     */
    String getBidProjectSubEntryPurProjectName(DynamicObject bidProject);
}
