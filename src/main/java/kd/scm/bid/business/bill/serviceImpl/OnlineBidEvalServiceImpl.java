/*
 * Creates, queries and updates online bid evaluation bills and their per-supplier score details.
 * createByLastStep builds one evaluation bill per expert per active bid opening and copies the
 * opening's sections into it; deleteNextStepUnStarted removes the bills still in DISBEGIN status.
 * saveSupplierScoreDetail resolves each input row in steps: from the section to its evaluation
 * bill, then to the enrollment section that shares the same opening section, then to the supplier
 * row. Evaluation bills loaded during one save call are kept in a map keyed by primary key, so
 * supplier rows edited across many input rows are saved together once at the end.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IOnlineBidEvalService;
import kd.scm.bid.business.helper.BidStepInteractiveHelper;
import kd.scm.bid.business.util.BidUtils;
import kd.scm.bid.common.enums.BillStatusEnum;

public class OnlineBidEvalServiceImpl implements IOnlineBidEvalService {

    /**
     * Base form key; the full form id is the app id, an underscore and this key, as built in
     * createByLastStep.
     */
    protected static final String ONLINEBIDEVAL = "onlinebideval";
    /**
     * Base key of the score detail form, prefixed with the app id in the same way.
     */
    protected static final String SCOREDETAIL = "onlinescoredetail";
    /**
     * Filter path that reaches an evaluation item row nested two entry levels deep in a bid
     * opening bill.
     */
    protected static final String EVALITEM_PATH = "entryentity.bidopen_evalitementry.id";

    @Override
    public void createByLastStep(DynamicObject bidProject) {
        // The project is reloaded by its key, and the method returns without creating anything
        // when it no longer exists.
        DynamicObject project = BidStepInteractiveHelper.loadProject(bidProject.getPkValue());
        if (project == null) {
            return;
        }
        String appId = BidUtils.getAppIdById("project", project.getPkValue());
        String formId = appId + "_" + ONLINEBIDEVAL;
        // Only bid openings that are not in DISBEGIN, INVALID or INVALIDXX status produce
        // evaluation bills.
        DynamicObject[] bidOpens = BidUtils.loadFull(appId + "_bidopen", new QFilter[]{
                new QFilter("bidproject.id", "=", project.getPkValue()), new QFilter("billstatus", "not in",
                new String[]{BillStatusEnum.DISBEGIN.getVal(), BillStatusEnum.INVALID.getVal(), BillStatusEnum.INVALIDXX.getVal()})});
        List<DynamicObject> onlineBidEvals = new ArrayList<>();
        for (DynamicObject bidOpen : bidOpens) {
            // Each expert row of an opening yields at most one evaluation bill for that expert and
            // opening.
            for (DynamicObject proficientRow : bidOpen.getDynamicObjectCollection("bidopen_proficient")) {
                DynamicObject proficient = proficientRow.getDynamicObject("proficient");
                // Rows without an expert are skipped, as are expert and opening pairs that already
                // have a bill outside INVALIDXX status, so calling this again only adds the
                // missing bills; a pair whose bills are all INVALIDXX gets a new one.
                if (proficient == null || QueryServiceHelper.exists(formId, new QFilter[]{
                        new QFilter("bidopenid", "=", bidOpen.getPkValue()),
                        new QFilter("bidevaluator", "=", proficient.getPkValue()),
                        new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal())})) {
                    continue;
                }
                // The new bill starts in DISBEGIN status, the status that deleteNextStepUnStarted
                // removes, and it carries the project's bill number.
                DynamicObject onlineBidEval = BusinessDataServiceHelper.newDynamicObject(formId);
                onlineBidEval.set("bidproject", project);
                onlineBidEval.set("org", project.get("org"));
                onlineBidEval.set("billno", project.getString("billno"));
                onlineBidEval.set("billstatus", BillStatusEnum.DISBEGIN.getVal());
                onlineBidEval.set("entitytypeid", formId);
                onlineBidEval.set("bidevaluator", proficient);
                // The opening is stored by key, together with its open type, publish id and
                // invitation id, so later lookups can reach the source opening.
                onlineBidEval.set("bidopenid", bidOpen.getPkValue());
                onlineBidEval.set("evaltype", bidOpen.getString("opentype"));
                onlineBidEval.set("bidpublishid", bidOpen.get("bidpublishid"));
                onlineBidEval.set("supplierinvitationid", bidOpen.get("supplierinvitationid"));
                // Each copied section row keeps the name and, in opensrcsectionid, the key of the
                // opening section it came from; findEnrollSection later matches on that key.
                DynamicObjectCollection sections = onlineBidEval.getDynamicObjectCollection("bidsection");
                for (DynamicObject openSection : bidOpen.getDynamicObjectCollection("bidsection")) {
                    DynamicObject section = sections.addNew();
                    section.set("sectionname", openSection.get("sectionname"));
                    section.set("opensrcsectionid", openSection.getPkValue());
                }
                onlineBidEvals.add(onlineBidEval);
            }
        }
        // All new bills are saved in one batch, and no save is made when nothing was built.
        if (!onlineBidEvals.isEmpty()) {
            SaveServiceHelper.save(onlineBidEvals.toArray(new DynamicObject[0]));
        }
    }

    @Override
    public void deleteNextStepUnStarted(DynamicObject bidProject) {
        Object bidProjectId = bidProject.getPkValue();
        // Deletes only the project's bills still in DISBEGIN status; bills past that status are
        // kept.
        DeleteServiceHelper.delete(BidUtils.getFormIdByProject(ONLINEBIDEVAL, bidProjectId), new QFilter[]{
                new QFilter("bidproject.id", "=", bidProjectId),
                new QFilter("billstatus", "=", BillStatusEnum.DISBEGIN.getVal())});
    }

    @Override
    public DynamicObject getEvalItemDetail(Long evalItemId) {
        // The filter selects the bid openings that contain the item, but those openings also hold
        // other items, so the loops below walk the type rows and item rows to return the exact
        // item row, or null when none matches.
        QFilter[] filters = new QFilter[]{new QFilter(EVALITEM_PATH, "=", evalItemId)};
        DynamicObject[] bidOpens = BidUtils.loadFull(BidUtils.getFormIdByFilters("bidopen", filters), filters);
        for (DynamicObject bidOpen : bidOpens) {
            for (DynamicObject typeRow : bidOpen.getDynamicObjectCollection("entryentity")) {
                for (DynamicObject evalItem : typeRow.getDynamicObjectCollection("bidopen_evalitementry")) {
                    // The key goes through BidUtils.toLong before equals, because Long.equals is
                    // false for any argument that is not a Long.
                    if (evalItemId.equals(BidUtils.toLong(evalItem.getPkValue()))) {
                        return evalItem;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public DynamicObject getOnlineBidEval(Long onlineBidEvalId) {
        // Loads the full bill, with its form id chosen from the key.
        return BusinessDataServiceHelper.loadSingle(onlineBidEvalId, BidUtils.getFormIdById(ONLINEBIDEVAL, onlineBidEvalId));
    }

    /**
     * Counts distinct evaluation items among one section's score details of the given type, not
     * detail rows: details for items 7, 7 and 9 give 2.
     */
    @Override
    public int getTypeItemCount(Long sectionId, String type) {
        QFilter[] filters = new QFilter[]{new QFilter("section", "=", sectionId), new QFilter("type", "=", type)};
        DynamicObjectCollection details = QueryServiceHelper.query(BidUtils.getFormIdByFilters(SCOREDETAIL, filters),
                "id,evalItem", filters);
        Set<Object> evalItems = new HashSet<>();
        for (DynamicObject detail : details) {
            evalItems.add(detail.get("evalItem"));
        }
        return evalItems.size();
    }

    @Override
    public DynamicObjectCollection listOnlineScoreDetailBySections(Long sectionId, String selectFields, String appId) {
        // Score details of one section in entryseq order; the form id is built from the caller's
        // app id.
        return QueryServiceHelper.query(appId + "_" + SCOREDETAIL, selectFields,
                new QFilter[]{new QFilter("section", "=", sectionId)}, "entryseq");
    }

    @Override
    public DynamicObjectCollection listOnlineScoreDetails(Long onlineBidEvalId, String selectFields, String appId) {
        // Same query as above, but keyed by the evaluation bill instead of the section.
        return QueryServiceHelper.query(appId + "_" + SCOREDETAIL, selectFields,
                new QFilter[]{new QFilter("onlinebideval.id", "=", onlineBidEvalId)}, "entryseq");
    }

    /**
     * A fresh map is passed, so nothing is cached between calls; when no enrollment section is
     * found, the filter compares bidsectionenroll.id with null.
     */
    @Override
    public DynamicObjectCollection listOnlineSupplierDetailBySections(Long sectionId, String selectFields,
                                                                      String entityName) {
        // 评分标段的供应商：同一开标标段的报名标段（bidsectionenroll）下的供应商分录
        DynamicObject enrollSection = getEnrollSection(new HashMap<>(), entityName, sectionId);
        return BidUtils.querySectionSuppliers(entityName, "bidsectionenroll", new QFilter[]{
                new QFilter("bidsectionenroll.id", "=", enrollSection == null ? null : enrollSection.getPkValue())}, selectFields);
    }

    /**
     * scoreDataList rows carry section, supplierid_, evalitemid and suppscore_; entryDataList rows
     * carry section, supplierid_, totalscore and optionally technicalscore and commercialscore.
     */
    @Override
    public void saveSupplierScoreDetail(List<HashMap<String, Object>> scoreDataList,
                                        List<HashMap<String, Object>> entryDataList) {
        // Both loops share this cache of evaluation bills; the supplier rows edited in the second
        // loop belong to these cached bills, so saving the map values also saves the new totals.
        Map<Object, DynamicObject> onlineBidEvalMap = new HashMap<>();
        List<DynamicObject> details = new ArrayList<>();
        for (HashMap<String, Object> row : scoreDataList) {
            Object sectionId = row.get("section");
            String formId = getFormIdBySection(sectionId);
            DynamicObject supplierEntry = getSupplierEntry(onlineBidEvalMap, formId, sectionId, row.get("supplierid_"));
            // Rows whose section or supplier cannot be resolved are skipped without an error.
            if (supplierEntry == null) {
                continue;
            }
            // This finds the bill that getSupplierEntry has already cached, so the bill is not
            // loaded a second time.
            DynamicObject onlineBidEval = getOnlineBidEvalBySection(onlineBidEvalMap, formId, sectionId);
            // The score detail form shares the evaluation form's app prefix: abc_onlinebideval
            // splits to abc, which gives abc_onlinescoredetail.
            String detailFormId = formId.split("_")[0] + "_" + SCOREDETAIL;
            Long evalItemId = BidUtils.toLong(row.get("evalitemid"));
            // An existing detail for the same section, item and supplier is updated in place, so
            // resubmitting a score overwrites the old one instead of adding a second row.
            DynamicObject[] found = BidUtils.loadFull(detailFormId, new QFilter[]{new QFilter("section", "=", sectionId),
                    new QFilter("evalItem", "=", evalItemId), new QFilter("supplier.id", "=", row.get("supplierid_"))});
            DynamicObject detail = found.length > 0 ? found[0] : BusinessDataServiceHelper.newDynamicObject(detailFormId);
            // Link fields are filled only on a new detail, and an existing detail only has its
            // score replaced; the type is copied from the evaluation item, or left null when the
            // item is not found.
            if (found.length == 0) {
                DynamicObject evalItem = getEvalItemDetail(evalItemId);
                detail.set("onlinebideval", onlineBidEval);
                detail.set("section", sectionId);
                detail.set("evalItem", evalItem);
                detail.set("type", evalItem == null ? null : evalItem.get("type"));
                detail.set("supplier", supplierEntry.getDynamicObject("supplier"));
            }
            detail.set("score", row.get("suppscore_"));
            details.add(detail);
        }
        // All details go out in one batch, and no save is made when every row was skipped.
        if (!details.isEmpty()) {
            SaveServiceHelper.save(details.toArray(new DynamicObject[0]));
        }
        for (HashMap<String, Object> row : entryDataList) {
            Object sectionId = row.get("section");
            String formId = getFormIdBySection(sectionId);
            DynamicObject supplierEntry = getSupplierEntry(onlineBidEvalMap, formId, sectionId, row.get("supplierid_"));
            if (supplierEntry == null) {
                continue;
            }
            // Technical and commercial scores are written only when the row has the key, so a
            // missing key keeps the stored value, while totalscore is always overwritten, with
            // null when the key is absent.
            if (row.containsKey("technicalscore")) {
                supplierEntry.set("technicalscore", row.get("technicalscore"));
            }
            if (row.containsKey("commercialscore")) {
                supplierEntry.set("commercialscore", row.get("commercialscore"));
            }
            supplierEntry.set("totalscore", row.get("totalscore"));
        }
        // Saves every evaluation bill that either loop loaded, including bills that were only read
        // for score details.
        if (!onlineBidEvalMap.isEmpty()) {
            SaveServiceHelper.save(onlineBidEvalMap.values().toArray(new DynamicObject[0]));
        }
    }

    protected String getFormIdBySection(Object sectionId) {
        // Picks the evaluation form id from a filter on the section key, so each row is resolved
        // against its own app's form.
        return BidUtils.getFormIdByFilters(ONLINEBIDEVAL, new QFilter[]{new QFilter("bidsection.id", "=", sectionId)});
    }

    /**
     * 标段所在的在线评标单（整张，同一张只读一次）
     */
    protected DynamicObject getOnlineBidEvalBySection(Map<Object, DynamicObject> onlineBidEvalMap, String formId,
                                                      Object sectionId) {
        // Cached bills are checked first by scanning their section rows; only on a miss is the
        // database queried, and only the first match is cached.
        for (DynamicObject onlineBidEval : onlineBidEvalMap.values()) {
            if (findSection(onlineBidEval, sectionId) != null) {
                return onlineBidEval;
            }
        }
        DynamicObject[] onlineBidEvals = BidUtils.loadFull(formId, new QFilter[]{new QFilter("bidsection.id", "=", sectionId)});
        // Null when no bill contains the section.
        if (onlineBidEvals.length == 0) {
            return null;
        }
        onlineBidEvalMap.put(onlineBidEvals[0].getPkValue(), onlineBidEvals[0]);
        return onlineBidEvals[0];
    }

    protected DynamicObject findSection(DynamicObject onlineBidEval, Object sectionId) {
        for (DynamicObject section : onlineBidEval.getDynamicObjectCollection("bidsection")) {
            // Keys are compared as strings, so a Long 100 and a String "100" match.
            if (String.valueOf(section.getPkValue()).equals(String.valueOf(sectionId))) {
                return section;
            }
        }
        return null;
    }

    /**
     * 评分标段（bidsection）对应的报名标段行：同一开标标段
     */
    protected DynamicObject getEnrollSection(Map<Object, DynamicObject> onlineBidEvalMap, String formId, Object sectionId) {
        // Chains the section key to its evaluation bill, then to that bill's section row, then to
        // the row's opensrcsectionid, and finally to the enrollment row whose opensectionid equals
        // that value; any step that is missing yields null.
        DynamicObject onlineBidEval = getOnlineBidEvalBySection(onlineBidEvalMap, formId, sectionId);
        DynamicObject section = onlineBidEval == null ? null : findSection(onlineBidEval, sectionId);
        return section == null ? null : findEnrollSection(onlineBidEval, section.get("opensrcsectionid"));
    }

    /**
     * 开标标段对应的报名标段行
     */
    protected DynamicObject findEnrollSection(DynamicObject onlineBidEval, Object openSectionId) {
        for (DynamicObject section : onlineBidEval.getDynamicObjectCollection("bidsectionenroll")) {
            // Compared as strings, the same way as in findSection.
            if (String.valueOf(section.get("opensectionid")).equals(String.valueOf(openSectionId))) {
                return section;
            }
        }
        return null;
    }

    protected DynamicObject getSupplierEntry(Map<Object, DynamicObject> onlineBidEvalMap, String formId, Object sectionId,
                                             Object supplierId) {
        // Returns the supplier row in the enrollment section whose supplier key matches as a
        // string; rows without a supplier are passed over, and null is returned when the section
        // or the supplier is not found.
        DynamicObject enrollSection = getEnrollSection(onlineBidEvalMap, formId, sectionId);
        if (enrollSection == null) {
            return null;
        }
        for (DynamicObject supplierEntry : enrollSection.getDynamicObjectCollection("supplierentry")) {
            DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
            if (supplier != null && String.valueOf(supplier.getPkValue()).equals(String.valueOf(supplierId))) {
                return supplierEntry;
            }
        }
        return null;
    }
}
