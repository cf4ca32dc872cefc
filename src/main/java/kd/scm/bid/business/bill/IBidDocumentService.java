/*
 * Contract for bid document bills: the audit check per project, the revise check, and loading by
 * id.
 */
package kd.scm.bid.business.bill;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 标书编制
 */
public interface IBidDocumentService {

    /**
     * 项目的标书编制是否都已审核
     */
    boolean checkDocumentAudited(Long bidProjectId);

    /**
     * 标书能否修订：能时返回null，否则返回原因
     */
    String checkReviseDocument(Long bidDocumentId);

    DynamicObject getBidDocumentById(Long bidDocumentId);

    /**
     * Same, loading only the selected fields.
     */
    DynamicObject getBidDocumentById(Long bidDocumentId, String selectFields);
}
