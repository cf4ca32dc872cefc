package kd.scm.bid.business.basedata;

/**
 * 采购项目
 */
public interface IPurProjectService {

    /**
     * 把主数据项目（bd_project）导入为采购项目（whereabouts_purproject），来源为 source；已导入的不再导入
     */
    void importBdProjectById(Object bdProjectId, Long ecProjectId, String whereabouts, String source);
}
