/*
 * Creates and reads a bid project's decision bills. createByLastStep deletes any decision still in
 * DISBEGIN and stops if another valid decision remains. Otherwise it seeds a new DISBEGIN decision
 * from the last finished step: the latest bustalk when that step is BidBustalk, otherwise the
 * latest evaluation, then bid opening, and finally the project itself. Sections are copied by
 * name, and only suppliers not flagged invalid carry over. The other methods load a decision in
 * full or as a row, and resolve its project.
 */
package kd.scm.bid.business.bill.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidDecisionService;
import kd.scm.bid.business.helper.BidStepInteractiveHelper;
import kd.scm.bid.business.util.BidUtils;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;

public class BidDecisionServiceImpl implements IBidDecisionService {

    protected static final String DECISION = "decision";

    @Override
    public boolean checkBidDocFinished(Object bidDecisionId) {
        Object bidProjectId = getBidProjectId(bidDecisionId);
        if (bidProjectId == null) {
            // A decision with no project found counts as having finished documents, so the check
            // passes.
            return true;
        }
        return new BidDocumentServiceImpl().checkDocumentAudited(BidUtils.toLong(bidProjectId));
    }

    @Override
    public void createByLastStep(DynamicObject bidProject, BidStepEnum lastStep) {
        // Only the pk of the passed object is used; the project is reloaded through
        // BidStepInteractiveHelper, and the app id comes from it.
        DynamicObject project = BidStepInteractiveHelper.loadProject(bidProject.getPkValue());
        String appId = BidUtils.getAppIdById("project", project.getPkValue());
        String formId = appId + "_" + DECISION;
        Object bidProjectId = project.getPkValue();
        // Deleting unstarted decisions first lets each call rebuild them from current step data;
        // decisions past DISBEGIN are kept.
        DeleteServiceHelper.delete(formId, new QFilter[]{new QFilter("bidproject.id", "=", bidProjectId),
                new QFilter("billstatus", "=", BillStatusEnum.DISBEGIN.getVal())});
        // Any remaining decision except INVALIDXX counts as existing, including INVALID ones, and
        // then no new one is created.
        if (getBidDecisionByProjectId(BidUtils.toLong(bidProjectId), "id") != null) {
            return;
        }

        DynamicObject source = getLastStepBill(project, appId, lastStep);
        DynamicObject decision = BusinessDataServiceHelper.newDynamicObject(formId);
        decision.set("bidproject", project);
        decision.set("org", project.get("org"));
        decision.set("billno", project.getString("billno"));
        decision.set("billstatus", BillStatusEnum.DISBEGIN.getVal());
        decision.set("entitytypeid", formId);
        DynamicObjectCollection sections = decision.getDynamicObjectCollection("bidsection");
        // When the source is the project bill, its own bidsection entries supply the section
        // names.
        DynamicObjectCollection sourceSections = source.getDynamicObjectCollection("bidsection");
        for (DynamicObject sourceSection : sourceSections) {
            DynamicObject section = sections.addNew();
            section.set("sectionname", sourceSection.get("sectionname"));
            DynamicObjectCollection suppliers = section.getDynamicObjectCollection("supplierentry");
            for (DynamicObject sourceSupplier : sourceSection.getDynamicObjectCollection("supplierentry")) {
                // Suppliers flagged invalid are left out, so a section can end up with no supplier
                // entries.
                if (isInvalidSupplier(sourceSupplier)) {
                    continue;
                }
                DynamicObject supplier = suppliers.addNew();
                supplier.set("supplier", sourceSupplier.get("supplier"));
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{decision});
    }

    @Override
    public DynamicObject getBidDecisionById(Long bidDecisionId) {
        return getBidDecisionSingle(bidDecisionId);
    }

    @Override
    public DynamicObject getBidDecisionByProjectId(Long bidProjectId, String selectFields) {
        // Only INVALIDXX is excluded; an INVALID decision can still be returned.
        return QueryServiceHelper.queryOne(BidUtils.getFormIdByProject(DECISION, bidProjectId), selectFields,
                new QFilter[]{new QFilter("bidproject.id", "=", bidProjectId),
                        new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal())});
    }

    @Override
    public DynamicObject getBidDecisionSingle(Long bidDecisionId) {
        return BusinessDataServiceHelper.loadSingle(bidDecisionId, BidUtils.getFormIdById(DECISION, bidDecisionId));
    }

    @Override
    public Object getBidProjectId(Object bidDecisionId) {
        DynamicObject decision = QueryServiceHelper.queryOne(BidUtils.getFormIdById(DECISION, bidDecisionId),
                "bidproject", new QFilter[]{new QFilter("id", "=", bidDecisionId)});
        // Returns the bidproject field value from the query row, or null when no decision has this
        // id.
        return decision == null ? null : decision.get("bidproject");
    }

    /**
     * 上一环节的单据：指定商务谈判时取最后一轮谈判，否则依次取评标、开标；都没有时用立项单
     */
    protected DynamicObject getLastStepBill(DynamicObject project, String appId, BidStepEnum lastStep) {
        // Bills in INVALID or INVALIDXX status are never taken as a source.
        QFilter projectFilter = new QFilter("bidproject.id", "=", project.getPkValue());
        QFilter statusFilter = new QFilter("billstatus", "not in",
                new String[]{BillStatusEnum.INVALIDXX.getVal(), BillStatusEnum.INVALID.getVal()});
        // With BidBustalk the search order is bustalk, bidevaluation, bidopen; with any other step
        // it starts at bidevaluation.
        String[] steps = lastStep == BidStepEnum.BidBustalk ? new String[]{"bustalk", "bidevaluation", "bidopen"}
                : new String[]{"bidevaluation", "bidopen"};
        for (String step : steps) {
            // Bustalk rounds are sorted by judge_num so the highest round wins; other bills are
            // sorted newest first by creation time.
            String orderBy = "bustalk".equals(step) ? "judge_num desc" : "createtime desc";
            DynamicObject[] bills = BidUtils.loadFull(appId + "_" + step, new QFilter[]{projectFilter, statusFilter},
                    orderBy);
            if (bills.length > 0) {
                return bills[0];
            }
        }
        return project;
    }

    /**
     * Only a Boolean true counts as invalid; null or any non-Boolean value keeps the supplier.
     */
    protected boolean isInvalidSupplier(DynamicObject supplierEntry) {
        Object invalid = supplierEntry.get("supplier_isinvalid");
        return invalid instanceof Boolean && (Boolean) invalid;
    }
}
