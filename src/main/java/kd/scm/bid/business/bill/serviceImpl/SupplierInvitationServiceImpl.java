/*
 * Looks up a bid project's supplier invitation and invitation bills and changes invitation
 * deadlines. Form ids are resolved from the project or the bill key, except in getFormId, which is
 * fixed to the APP_BID app. Project lookups skip INVALID and INVALIDXX bills, and where a single
 * bill is returned it is the newest by createtime.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.ISupplierInvitationService;
import kd.scm.bid.business.util.BidUtils;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.formplugin.bill.helper.AttachmentHelper;

public class SupplierInvitationServiceImpl implements ISupplierInvitationService {

    protected static final String SUPPLIERINVITATION = "supplierinvitation";
    protected static final String INVITATION = "invitation";

    @Override
    public void changeInvitationDeadLine(Object bidProjectId, Date deadline) {
        // Every non-invalid invitation of the project gets the same deadline, and the whole array
        // is saved, even when it is empty.
        DynamicObject[] invitations = BidUtils.loadFull(BidUtils.getFormIdByProject(INVITATION, bidProjectId),
                getInvitationFilters(bidProjectId));
        for (DynamicObject invitation : invitations) {
            invitation.set("deadlinedate", deadline);
        }
        SaveServiceHelper.save(invitations);
    }

    @Override
    public String getFormId() {
        return BidUtils.APP_BID + "_" + SUPPLIERINVITATION;
    }

    @Override
    public DynamicObject getInvitationByProjectId(Long bidProjectId) {
        DynamicObject[] invitations = BidUtils.loadFull(BidUtils.getFormIdByProject(INVITATION, bidProjectId),
                getInvitationFilters(bidProjectId), "createtime desc");
        return invitations.length == 0 ? null : invitations[0];
    }

    @Override
    public DynamicObject getSupplierInvitationById(Long supplierInvitationId) {
        return BusinessDataServiceHelper.loadSingle(supplierInvitationId,
                BidUtils.getFormIdById(SUPPLIERINVITATION, supplierInvitationId));
    }

    @Override
    public DynamicObject getSupplierInvitationByProjectId(Long bidProjectId, String selectFields) {
        // A null selectFields reads only id, and the result is a query row, not a fully loaded
        // bill.
        DynamicObjectCollection rows = QueryServiceHelper.query(
                BidUtils.getFormIdByProject(SUPPLIERINVITATION, bidProjectId),
                selectFields == null ? "id" : selectFields,
                new QFilter[]{new QFilter("bidproject.id", "=", bidProjectId), new QFilter("billstatus", "not in",
                        new String[]{BillStatusEnum.INVALIDXX.getVal(), BillStatusEnum.INVALID.getVal()})},
                "createtime desc");
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public List<Map<String, Object>> listAttach(String formId, Object pkValue, String attachKey) {
        return AttachmentHelper.listAttach(formId, pkValue, attachKey);
    }

    /**
     * Invitations hold their state in a field named status, whereas supplier invitations are
     * filtered on billstatus.
     */
    protected QFilter[] getInvitationFilters(Object bidProjectId) {
        return new QFilter[]{new QFilter("bidproject.id", "=", bidProjectId),
                new QFilter("status", "not in", new String[]{BillStatusEnum.INVALIDXX.getVal(), BillStatusEnum.INVALID.getVal()})};
    }
}
