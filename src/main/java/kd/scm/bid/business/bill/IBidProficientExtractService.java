package kd.scm.bid.business.bill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 评标专家抽取
 */
public interface IBidProficientExtractService {

    /**
     * 抽取条件（专家来源、专家类型、专业分类、专家级别）对应的专家过滤条件
     */
    List<QFilter> listQFilterByExtractCondition(DynamicObject extractCondition);
}
