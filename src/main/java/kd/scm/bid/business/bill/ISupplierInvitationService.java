/*
 * Contract for supplier shortlisting and invitation letters of a bid project. It moves the
 * invitation deadline, reads the latest bills and the shortlisting form id, and lists the
 * attachments of an attachment panel.
 */
package kd.scm.bid.business.bill;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 供应商入围（supplierinvitation）与邀请函（invitation）
 */
public interface ISupplierInvitationService {

    /**
     * 项目邀请函的截止时间改为给定时间
     */
    void changeInvitationDeadLine(Object bidProjectId, Date deadline);

    /**
     * 供应商入围的表单标识
     */
    String getFormId();

    /**
     * 项目最新的（未废弃的）邀请函
     */
    DynamicObject getInvitationByProjectId(Long bidProjectId);

    /**
     * Shortlisting bill by id.
     */
    DynamicObject getSupplierInvitationById(Long supplierInvitationId);

    /**
     * 项目最新的（未废弃的）供应商入围单，指定字段（为空时取id）
     */
    DynamicObject getSupplierInvitationByProjectId(Long bidProjectId, String selectFields);

    /**
     * 附件面板上的附件（name、url）
     */
    List<Map<String, Object>> listAttach(String formId, Object pkValue, String attachKey);
}
