package kd.scm.bid.business.bill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 澄清（questionclarify）
 */
public interface IQuestionClarifyService {

    /**
     * 评标单废弃（invalid = true）时废弃其澄清单，还原（false）时恢复澄清单原状态
     */
    void autiAndunAutiInvalidByProject(Long bidEvaluationId, String appId, boolean invalid);

    /**
     * 评标单是否有关联的（未废弃的）澄清单
     */
    boolean checkExistQuery(DynamicObject bidEvaluation);

    /**
     * 项目是否有处理中的澄清单：有时返回提示，没有时返回null
     */
    String checkQueryIsProcess(Long bidProjectId, String appId);

    /**
     * 供应商在项目本环节是否已有待澄清的澄清单
     */
    Boolean checkRepeatedSupplier(Object bidProjectId, String openType, Object supplierId);

    /**
     * 把供应商最近一次已澄清的报价写回项目的定标单
     */
    void clarifyWriteBackBidDesicion(String appId, DynamicObject bidProject);

    /**
     * 项目本环节评标单的状态，没有评标单时为空串
     */
    String getBidEvalutionStatus(Object bidProjectId, String openType);

    /**
     * 项目本环节当前评标单的澄清单列表过滤条件
     */
    List<QFilter> getCurrentQCListQFilterList(Object bidProjectId, String openType);

    /**
     * 项目本环节是否有待澄清或已提交待确认的澄清单
     */
    Boolean judgeHaveUnClarifiedData(Object bidProjectId, String evalType);

    /**
     * 刷新澄清单：已过澄清截止时间仍未澄清的改为未澄清（逾期）
     */
    void refreshCurrentQCListData(Object bidProjectId, String openType);
}
