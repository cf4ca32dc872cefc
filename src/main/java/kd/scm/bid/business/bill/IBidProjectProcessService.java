package kd.scm.bid.business.bill;

import java.util.Map;

/**
 * 项目进度
 */
public interface IBidProjectProcessService {

    /**
     * 项目各环节（已有单据的）进度：键为环节（zblx、gfrw、bsbz、fb、dy、kb、pb、swtp、db、zbjd、bdbz），
     * 值含 billStatus、planTime、realTime、modifytime、jdTime、bzTime、spTime
     */
    Map<String, Map<String, Object>> getProjectProcessData(String bidProjectId);
}
