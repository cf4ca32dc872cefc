/*
 * Contract for business talks on a bid project. It lists and finds rounds, checks for unaudited
 * rounds and finished bid documents, and creates the next round from the last audited one.
 */
package kd.scm.bid.business.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 商务谈判
 */
public interface IBidBustalkService {

    /**
     * 项目的标书编制是否都已审核
     */
    boolean checkBidDocFinished(Long bidProjectId);

    /**
     * 由最后一轮已审核的谈判生成下一轮谈判，成功时返回true
     */
    boolean createNextJudge(Long bidProjectId);

    /**
     * 项目的（未废弃的）各轮谈判（id、judge_num、billstatus），按给定排序
     */
    DynamicObjectCollection findBustalkByBidprojectId(Long bidProjectId, String orderBy);

    /**
     * 项目是否有未审核的谈判
     */
    boolean findBustalkByUnaudit(Long bidProjectId);

    /**
     * 项目轮次最大的（未废弃的）谈判
     */
    DynamicObject findMaxJudgenumBustalk(Long bidProjectId);

    /**
     * Business talk bill by id.
     */
    DynamicObject getBustalkById(Long bustalkId);

    /**
     * Same, loading only the listed fields.
     */
    DynamicObject getBustalkById(Long bustalkId, String selectFields);
}
