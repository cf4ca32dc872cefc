/*
 * Bid-opening service that creates the next step's bills from the current step's bills and keeps
 * the bid-opening bill's supplier file records in line with its supplier rows. createNextStep
 * reloads the project and gets the next step and both form ids from BidStepInteractiveHelper. It
 * then copies each live source bill, with its sections and suppliers, into a new DISBEGIN bill,
 * skips any source whose next-step bill already exists, and saves the results in one batch.
 * deleteUselessFile and updateFileNumber both walk the bid-opening bill's bidsection rows and
 * their supplierentry rows, matching on primary keys.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidOpenService;
import kd.scm.bid.business.helper.BidStepInteractiveHelper;
import kd.scm.bid.business.util.BidUtils;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.formplugin.bill.util.InvalidBillUtil;

public class BidOpenServiceImpl implements IBidOpenService {

    /**
     * Entity suffix of the bid-opening bill. deleteUselessFile and getBidOpenByIdAndType build the
     * form id as app id + "_" + BIDOPEN; the other lookups pass it to BidUtils.getFormIdById.
     */
    protected static final String BIDOPEN = "bidopen";

    /**
     * 数字转中文（轮次）
     */
    public static String toChinese(String str) {
        // Static delegate to InvalidBillUtil.toChinese; it uses no instance state.
        return InvalidBillUtil.toChinese(str);
    }

    @Override
    public boolean checkNextStepUnStarted(DynamicObject bidProject, BidStepEnum step) {
        // Pure delegate to BidStepInteractiveHelper.
        return BidStepInteractiveHelper.checkNextStepUnStarted(bidProject, step);
    }

    @Override
    public void createNextStep(DynamicObject bidProject, BidStepEnum step) {
        // The project is reloaded by its primary key, so org and billno come from the loaded copy,
        // not from the object passed in. A missing project ends the call with no change.
        DynamicObject project = BidStepInteractiveHelper.loadProject(bidProject.getPkValue());
        if (project == null) {
            return;
        }
        String nextStep = BidStepInteractiveHelper.getNextStep(project, step);
        // A null next step means there is nothing to create, so nothing is loaded or saved.
        if (nextStep == null) {
            return;
        }
        Object bidProjectId = project.getPkValue();
        // Both form ids are resolved for this project, one from step.name() and one from the
        // next-step name.
        String sourceFormId = BidStepInteractiveHelper.getStepFormId(bidProjectId, step.name());
        String targetFormId = BidStepInteractiveHelper.getStepFormId(bidProjectId, nextStep);
        // Sources are all of the project's bills for the current step except those in DISBEGIN,
        // INVALID or INVALIDXX status. Each source gives at most one target.
        DynamicObject[] sources = BidUtils.loadFull(sourceFormId, new QFilter[]{
                new QFilter("bidproject.id", "=", bidProjectId), new QFilter("billstatus", "not in",
                new String[]{BillStatusEnum.DISBEGIN.getVal(), BillStatusEnum.INVALID.getVal(), BillStatusEnum.INVALIDXX.getVal()})});
        List<DynamicObject> targets = new ArrayList<>();
        for (DynamicObject source : sources) {
            String sourceType = source.getString("opentype");
            // 本环节单据已有开始了的下一环节单据时不再生成
            QFilter existFilter = new QFilter("bidproject.id", "=", bidProjectId)
                    .and(new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal()));
            if (BidStepEnum.BidOpen == step) {
                existFilter.and(new QFilter("bidopenid", "=", source.getPkValue()));
            }
            if (QueryServiceHelper.exists(targetFormId, new QFilter[]{existFilter})) {
                continue;
            }
            // A new target starts in DISBEGIN status, takes the project's billno and records its
            // own form id in entitytypeid.
            DynamicObject target = BusinessDataServiceHelper.newDynamicObject(targetFormId);
            target.set("bidproject", project);
            target.set("org", project.get("org"));
            target.set("billno", project.getString("billno"));
            target.set("billstatus", BillStatusEnum.DISBEGIN.getVal());
            target.set("entitytypeid", targetFormId);
            target.set("bidpublishid", source.get("bidpublishid"));
            target.set("supplierinvitationid", source.get("supplierinvitationid"));
            // Only the BidOpen step links the target back through bidopenid and carries the
            // source's opentype into evaltype.
            if (BidStepEnum.BidOpen == step) {
                target.set("bidopenid", source.getPkValue());
                target.set("evaltype", sourceType);
            }
            // Sections are copied by name. For BidOpen, opensectionid also stores the source
            // section's primary key.
            DynamicObjectCollection targetSections = target.getDynamicObjectCollection("bidsection");
            for (DynamicObject sourceSection : source.getDynamicObjectCollection("bidsection")) {
                DynamicObject targetSection = targetSections.addNew();
                targetSection.set("sectionname", sourceSection.get("sectionname"));
                if (BidStepEnum.BidOpen == step) {
                    targetSection.set("opensectionid", sourceSection.getPkValue());
                }
                DynamicObjectCollection targetSuppliers = targetSection.getDynamicObjectCollection("supplierentry");
                for (DynamicObject sourceSupplier : sourceSection.getDynamicObjectCollection("supplierentry")) {
                    // For BidOpen, supplier rows flagged supplier_isinvalid, or not flagged
                    // supplier_istender, are dropped. Other steps copy every row. A section whose
                    // suppliers are all dropped is still added, with an empty supplier list.
                    if (BidStepEnum.BidOpen == step && (sourceSupplier.getBoolean("supplier_isinvalid")
                            || !sourceSupplier.getBoolean("supplier_istender"))) {
                        continue;
                    }
                    DynamicObject targetSupplier = targetSuppliers.addNew();
                    targetSupplier.set("supplier", sourceSupplier.get("supplier"));
                }
            }
            targets.add(target);
        }
        // The save runs only when at least one target was built.
        if (!targets.isEmpty()) {
            SaveServiceHelper.save(targets.toArray(new DynamicObject[0]));
        }
    }

    @Override
    public void deleteNextStepUnStarted(DynamicObject bidProject, BidStepEnum step) {
        BidStepInteractiveHelper.deleteNextStepUnStarted(bidProject, step);
    }

    @Override
    public void deleteUselessFile(Long bidOpenId, boolean enable) {
        // When enable is true, the method returns before anything is loaded or deleted.
        if (enable) {
            // 启用在线协同时投标文件由供应商在线上传，保留
            return;
        }
        // The app id found from the bill id builds both the bill's form id and the supplier_file
        // form id, so file records are deleted in the same app as the bill.
        String appId = BidUtils.getAppIdById(BIDOPEN, bidOpenId);
        DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle(bidOpenId, appId + "_" + BIDOPEN);
        if (bidOpen == null) {
            return;
        }
        for (DynamicObject section : bidOpen.getDynamicObjectCollection("bidsection")) {
            // Supplier ids are collected per section. Rows with no supplier add nothing.
            List<Object> supplierIds = new ArrayList<>();
            for (DynamicObject supplierEntry : section.getDynamicObjectCollection("supplierentry")) {
                DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                if (supplier != null) {
                    supplierIds.add(supplier.getPkValue());
                }
            }
            // Deletes this section's supplier_file records whose supplierid is not among the
            // section's current suppliers. Example: suppliers 11 and 12 with files for 11, 12 and
            // 13 leaves only 13's file deleted.
            DeleteServiceHelper.delete(appId + "_supplier_file", new QFilter[]{
                    new QFilter("sectionid", "=", section.getPkValue()), new QFilter("supplierid", "not in", supplierIds)});
        }
    }

    @Override
    public DynamicObject getBidOpenById(Long bidOpenId) {
        // Full bill load, with the form id resolved from the bill id.
        return BusinessDataServiceHelper.loadSingle(bidOpenId, BidUtils.getFormIdById(BIDOPEN, bidOpenId));
    }

    @Override
    public DynamicObject getBidOpenById(Long bidOpenId, String selectFields) {
        // Returns a query row holding only selectFields, not a full bill.
        return QueryServiceHelper.queryOne(BidUtils.getFormIdById(BIDOPEN, bidOpenId), selectFields,
                new QFilter[]{new QFilter("id", "=", bidOpenId)});
    }

    @Override
    public DynamicObject getBidOpenByIdAndType(Long bidOpenId, String appId) {
        // The caller supplies the app id, so no lookup from the id happens.
        return BusinessDataServiceHelper.loadSingle(bidOpenId, appId + "_" + BIDOPEN);
    }

    @Override
    public void updateFileNumber(Long bidOpenId, Long sectionId, Long supplierId, String fieldName, Integer size) {
        DynamicObject bidOpen = getBidOpenById(bidOpenId);
        if (bidOpen == null) {
            return;
        }
        for (DynamicObject section : bidOpen.getDynamicObjectCollection("bidsection")) {
            // sectionId and supplierId must be non-null because they are the receivers of equals.
            // Primary keys go through BidUtils.toLong before the comparison.
            if (!sectionId.equals(BidUtils.toLong(section.getPkValue()))) {
                continue;
            }
            for (DynamicObject supplierEntry : section.getDynamicObjectCollection("supplierentry")) {
                DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                if (supplier != null && supplierId.equals(BidUtils.toLong(supplier.getPkValue()))) {
                    // Every supplier row in the section that matches supplierId gets the value,
                    // including duplicate rows.
                    supplierEntry.set(fieldName, size);
                }
            }
        }
        // The bill is saved even when no row matched.
        SaveServiceHelper.save(new DynamicObject[]{bidOpen});
    }
}
