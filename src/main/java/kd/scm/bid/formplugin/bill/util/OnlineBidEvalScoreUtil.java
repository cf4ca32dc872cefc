/*
 * Builds, registers and fills a score grid for the online bid evaluation of one bid section. It
 * produces view columns (item id, type, item, standard, score or weight, then one group per
 * supplier), matching non-persisted entry properties, and row and total-row data loaded from
 * stored score details. Per-supplier keys are the supplier number lowercased with dots made
 * underscores, prefixed supplierid_ or suppscore_ and suffixed KEY_NEW or KEY_OLD, so view, model
 * and row maps match only while every method keeps that scheme. Previous-round scores are used
 * only when the earlier evaluation's source status is C and the opening's evaluation setup is
 * unchanged.
 */
package kd.scm.bid.formplugin.bill.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.bill.IOnlineBidEvalService;
import kd.scm.bid.business.bill.serviceImpl.OnlineBidEvalServiceImpl;
import kd.scm.bid.common.constant.entity.BidOnlineBidEvalConstant;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.EvalItemType;
import kd.scm.bid.common.enums.ScoreMode;
import kd.scm.bid.formplugin.bill.helper.OrgUnitHelper;
import kd.scm.bid.formplugin.bill.helper.SystemParamHelper;

/**
 * Holds one service instance and one constants instance per object; all other state is local to
 * each call, and the static helpers getBiddingRounds, toChinese and isTenderstrategy use neither
 * field.
 */
public class OnlineBidEvalScoreUtil {

    /**
     * Supplies supplier detail rows, score detail rows, evaluation item details and per-type item
     * counts for a section.
     */
    protected IOnlineBidEvalService onlineBidEvalService = new OnlineBidEvalServiceImpl();

    /**
     * Source of the localized captions for the fixed columns and the supplier id columns.
     */
    protected BidOnlineBidEvalConstant bidOnlineBidEvalConstant = new BidOnlineBidEvalConstant();

    /**
     * Suffix of the previous-round columns; for supplier number "A.01" the score key becomes
     * "suppscore_a_01old" and the id key "supplierid_a_01old".
     */
    public static final String KEY_OLD = "old";

    /**
     * Suffix of the current-round columns, e.g. "suppscore_a_01new"; the two suffixes keep both
     * rounds of one supplier in separate fields of the same row.
     */
    public static final String KEY_NEW = "new";

    /**
     * Columns are added in call order, so the grid shows item id, type, item, standard, score or
     * weight, then the supplier groups. scoreMode picks score or weight and must be the same value
     * later given to registDynamicProps and the data methods, or the view and the model will hold
     * different keys; onlinebidevalId and sectionId are only used to look up suppliers and round
     * data.
     */
    public EntryAp createDynamicOnlineBidEvalScoreAp(Long onlinebidevalId, Long sectionId, String scoreMode, String appId) {
        EntryAp onlineBidEvalScoreAp = new EntryAp();
        onlineBidEvalScoreAp.setKey("onlineBidEvalScoreAp");
        onlineBidEvalScoreAp.setOrderAndFilter(1);
        onlineBidEvalScoreAp.setShowSeq(true);
        // 分录标识
        createEvalItemIdFieldAp(onlineBidEvalScoreAp);
        // 类型
        createTypeFieldAp(onlineBidEvalScoreAp);
        // 评标内容
        createItemFieldAp(onlineBidEvalScoreAp);
        // 评分标准
        createStandardFieldAp(onlineBidEvalScoreAp);
        // 分值或权重
        createItemScoreFieldAp(onlineBidEvalScoreAp, scoreMode);
        // 供应商
        createSupplierFieldAp(onlineBidEvalScoreAp, onlinebidevalId, sectionId, appId);

        return onlineBidEvalScoreAp;
    }

    /**
     * The item id column keeps the evaluation item id of each row, which is also the key of the
     * row maps built by getScoreDetailByDataBase; it is locked in new, edit, view, submit and
     * audit states and is a BigIntField so it can hold a long id.
     */
    public void createEvalItemIdFieldAp(EntryAp onlineBidEvalScoreAp) {
        EntryFieldAp evalItemIdFieldAp = new EntryFieldAp();
        evalItemIdFieldAp.setId("evalitemid");
        evalItemIdFieldAp.setKey("evalitemid");
        evalItemIdFieldAp.setName(new LocaleString(bidOnlineBidEvalConstant.getColNameEvalitemId()));
        evalItemIdFieldAp.setLock("new,edit,view,submit,audit");
        evalItemIdFieldAp.setVisible("");
        BigIntField evalItemIdField = new BigIntField();
        evalItemIdField.setId("evalitemid");
        evalItemIdField.setKey("evalitemid");
        evalItemIdFieldAp.setField(evalItemIdField);
        onlineBidEvalScoreAp.getItems().add(evalItemIdFieldAp);
    }

    /**
     * Read-only text column for the item type; rows carry the alias of the type rather than the
     * stored code, because getScoreDetailByDataBase converts it.
     */
    public void createTypeFieldAp(EntryAp onlineBidEvalScoreAp) {
        EntryFieldAp typeFieldAp = new EntryFieldAp();
        typeFieldAp.setId("type");
        typeFieldAp.setKey("type");
        typeFieldAp.setName(new LocaleString(bidOnlineBidEvalConstant.getColNameType()));
        typeFieldAp.setWidth(new LocaleString("160px"));
        typeFieldAp.setLock("new,edit,view,submit,audit");
        TextField typeField = new TextField();
        typeField.setId("type");
        typeField.setKey("type");
        typeFieldAp.setField(typeField);
        onlineBidEvalScoreAp.getItems().add(typeFieldAp);
    }

    /**
     * Read-only text column holding the evaluation item text taken from the item detail.
     */
    public void createItemFieldAp(EntryAp onlineBidEvalScoreAp) {
        EntryFieldAp itemFieldAp = new EntryFieldAp();
        itemFieldAp.setId("item");
        itemFieldAp.setKey("item");
        itemFieldAp.setName(new LocaleString(bidOnlineBidEvalConstant.getColNameItem()));
        itemFieldAp.setWidth(new LocaleString("150px"));
        itemFieldAp.setLock("new,edit,view,submit,audit");
        TextField itemField = new TextField();
        itemField.setId("item");
        itemField.setKey("item");
        itemFieldAp.setField(itemField);
        onlineBidEvalScoreAp.getItems().add(itemFieldAp);
    }

    /**
     * Read-only standard column; it is the widest fixed column and wraps text so long scoring
     * standards stay readable.
     */
    public void createStandardFieldAp(EntryAp onlineBidEvalScoreAp) {
        EntryFieldAp standardFieldAp = new EntryFieldAp();
        standardFieldAp.setId("standard");
        standardFieldAp.setKey("standard");
        standardFieldAp.setName(new LocaleString(bidOnlineBidEvalConstant.getColNameStandard()));
        standardFieldAp.setWidth(new LocaleString("430px"));
        standardFieldAp.setLock("new,edit,view,submit,audit");
        standardFieldAp.setAutoTextWrap(true);
        TextField standardField = new TextField();
        standardField.setId("standard");
        standardField.setKey("standard");
        standardFieldAp.setField(standardField);
        onlineBidEvalScoreAp.getItems().add(standardFieldAp);
    }

    /**
     * Any scoreMode other than the STANDARD value, including null, gets the weight column; score
     * and weight both keep two decimals, and only weight is shown with a % mask.
     */
    public void createItemScoreFieldAp(EntryAp onlineBidEvalScoreAp, String scoreMode) {
        if (ScoreMode.STANDARD.getVal().equals(scoreMode)) {
            EntryFieldAp scoreFieldAp = new EntryFieldAp();
            scoreFieldAp.setId("score");
            scoreFieldAp.setKey("score");
            scoreFieldAp.setName(new LocaleString(bidOnlineBidEvalConstant.getColNameScore()));
            scoreFieldAp.setWidth(new LocaleString("110px"));
            scoreFieldAp.setLock("new,edit,view,submit,audit");
            DecimalField scoreField = new DecimalField();
            scoreField.setId("score");
            scoreField.setKey("score");
            scoreField.setScale(2);
            scoreFieldAp.setField(scoreField);
            onlineBidEvalScoreAp.getItems().add(scoreFieldAp);
        } else {
            EntryFieldAp weightFieldAp = new EntryFieldAp();
            weightFieldAp.setId("weight");
            weightFieldAp.setKey("weight");
            weightFieldAp.setName(new LocaleString(bidOnlineBidEvalConstant.getColNameWeight()));
            weightFieldAp.setWidth(new LocaleString("100px"));
            weightFieldAp.setLock("new,edit,view,submit,audit");
            weightFieldAp.setMask("%");
            DecimalField weightField = new DecimalField();
            weightField.setId("weight");
            weightField.setKey("weight");
            weightField.setScale(2);
            weightFieldAp.setField(weightField);
            onlineBidEvalScoreAp.getItems().add(weightFieldAp);
        }
    }

    /**
     * Adds one column group per supplier of the section, each holding four fields in this order:
     * new id, new score, old id, old score. For each supplier it looks up the tender strategy and
     * the round count, locks the new score against editing when the earlier round can be reused,
     * and titles the two score columns with Chinese round numbers. Nothing is added when the
     * service returns null or no rows.
     */
    public void createSupplierFieldAp(EntryAp onlineBidEvalScoreAp, Long onlinebidevalId, Long sectionId, String appId) {
        String sectionName = "";
        String selectFields = "id,entryseq,supplier.id,supplier.number,supplier.name";
        String entryEntity = null;
        String onlinebidevalEntity = null;
        String bidOpenEntity = null;
        // "bid" selects the bid_ entities; every other appId, including null, falls to the rebm_
        // ones.
        if ("bid".equals(appId)) {
            entryEntity = "bid_onlinebideval";
            onlinebidevalEntity = "bid_onlinebideval";
            bidOpenEntity = "bid_bidopen";
        } else {
            entryEntity = "rebm_onlinebideval";
            onlinebidevalEntity = "rebm_onlinebideval";
            bidOpenEntity = "rebm_bidopen";
        }
        // The section's supplier detail rows from the service decide how many groups are built and
        // in which order.
        DynamicObjectCollection onlineSupplierDetailColl = onlineBidEvalService.listOnlineSupplierDetailBySections(sectionId, selectFields, entryEntity);
        DynamicObject onlineBidEval = BusinessDataServiceHelper.loadSingle(onlinebidevalId, onlinebidevalEntity);
        DynamicObjectCollection onlineBidEvalSectionColl = onlineBidEval.getDynamicObjectCollection("bidsection");
        // The section name is needed because earlier publishes, openings and evaluations are
        // matched by name, not by id; it stays empty when no row has sectionId, and the loop has
        // no break, so the last matching row wins.
        for (DynamicObject onlineBidEvalSectionRow : onlineBidEvalSectionColl) {
            if (onlineBidEvalSectionRow.getLong("id") == sectionId) {
                sectionName = onlineBidEvalSectionRow.getString("sectionname");
            }
        }
        // The project id scopes the publish and opening searches in getBiddingRounds.
        Object bidProjectId = onlineBidEval.getDynamicObject("bidproject").getPkValue();

        if (onlineSupplierDetailColl != null && onlineSupplierDetailColl.size() > 0) {
            for (int i = 0; i < onlineSupplierDetailColl.size(); i++) {
                DynamicObject onlineSupplierDetail = onlineSupplierDetailColl.get(i);
                EntryFieldGroupAp supplierGroupAp = new EntryFieldGroupAp();
                supplierGroupAp.setId("tenderUnitGroup");
                supplierGroupAp.setKey("tenderUnitGroup");
                String supName = onlineSupplierDetail.getString("supplier.name");
                supplierGroupAp.setName(new LocaleString(supName));
                // Group width grows with the name at 25 px per character, so an 8-character name
                // gives a 200px group.
                supplierGroupAp.setWidth(new LocaleString((supName.length() * 25) + "px"));
                onlineBidEvalScoreAp.getItems().add(supplierGroupAp);
                long supplierLongId = onlineSupplierDetail.getLong("supplier.id");
                // The strategy comes from the current publish and is null when the publish or the
                // supplier entry is missing; rounds counts earlier publishes the supplier bid in,
                // starting at 1.
                String tenderstrategy = isTenderstrategy(supplierLongId, onlineBidEval, sectionName);
                int rounds = getBiddingRounds(onlineBidEval, onlineSupplierDetail, appId, bidProjectId, sectionName);
                // Number "A.01" becomes "a_01", giving keys "supplierid_a_01new" and
                // "suppscore_a_01new"; the same conversion appears in every method that builds
                // these keys, so changing it here alone would break the link between view, model
                // and data.
                String supplierNumber = onlineSupplierDetail.getString("supplier.number").toLowerCase();
                supplierNumber = supplierNumber.replace('.', '_');
                String newSupplierIdKey = "supplierid_" + supplierNumber + KEY_NEW;
                String newSuppScoreKey = "suppscore_" + supplierNumber + KEY_NEW;

                // 新供应商标识
                EntryFieldAp supplierNewFieldAp = new EntryFieldAp();
                supplierNewFieldAp.setId(newSupplierIdKey);
                supplierNewFieldAp.setKey(newSupplierIdKey);
                supplierNewFieldAp.setName(new LocaleString(bidOnlineBidEvalConstant.getColNameSupplierId()));
                supplierNewFieldAp.setLock("new,edit,view,submit,audit");
                supplierNewFieldAp.setVisible("");
                BigIntField newSupplierIdField = new BigIntField();
                newSupplierIdField.setId(newSupplierIdKey);
                newSupplierIdField.setKey(newSupplierIdKey);
                supplierNewFieldAp.setField(newSupplierIdField);

                // 新分值标识
                EntryFieldAp newSuppScoreFieldAp = new EntryFieldAp();
                newSuppScoreFieldAp.setId(newSuppScoreKey);
                newSuppScoreFieldAp.setKey(newSuppScoreKey);
                newSuppScoreFieldAp.setTextAlign("center");
                newSuppScoreFieldAp.setFireUpdEvt(true);
                newSuppScoreFieldAp.setBackColor("#ffffff");
                // isLock starts false and only becomes true when this bill is not in INVALIDXX
                // status, has a source bill whose source status is C, both openings' evaluation
                // setups match, the strategy is not NEEDBID, and suppierOpenIncludeFlag does not
                // report that the supplier skipped the old opening's same-named section.
                boolean isLock = false;
                boolean isLastOnlineEvalIsC = false;
                boolean isBidOpenOnlineNotChange = false;
                boolean needBid = false;
                long sourceBillId = onlineBidEval.getLong("sourcebillid");
                boolean thisOnlineEvalIsXX = onlineBidEval.getString("billstatus").equals(BillStatusEnum.INVALIDXX.getVal());
                if (!thisOnlineEvalIsXX && sourceBillId != 0) {
                    DynamicObject oldOnlineBidEval = BusinessDataServiceHelper.loadSingle(sourceBillId, onlinebidevalEntity);
                    isLastOnlineEvalIsC = getSourceBillStatus(oldOnlineBidEval);
                    isBidOpenOnlineNotChange = comBidOpenEvalInfo(onlineBidEval, oldOnlineBidEval);
                    if (!StringUtils.isEmpty(tenderstrategy) && "NEEDBID".equals(tenderstrategy)) {
                        needBid = true;
                    }
                    isLock = isLastOnlineEvalIsC && isBidOpenOnlineNotChange && !needBid;
                    if (isLock) {
                        isLock = suppierOpenIncludeFlag(sectionName, bidOpenEntity, supplierLongId, oldOnlineBidEval);
                    }
                }
                // The default lock leaves edit out, so the new score can be typed in edit state;
                // adding edit below makes it read-only in every listed state, which is used when
                // the earlier score is reused.
                newSuppScoreFieldAp.setLock("new,view,submit,audit");
                if (isLock && !onlineBidEval.getString("sourcebillid").equals("0")) {
                    newSuppScoreFieldAp.setLock("new,view,submit,audit,edit");
                }
                // Title of the new score column: with no strategy or UNNEEDBID and rounds above 1,
                // rounds is lowered by one but the title uses rounds + 1, i.e. the original count,
                // and the lowered value then titles the old column, so rounds 3 gives new round 3
                // and old round 2. With rounds 1 both columns show round 1. For NEEDBID or any
                // other strategy the new column shows rounds + 1 and the old one rounds, so 2
                // gives round 3 and round 2.
                if (StringUtils.isEmpty(tenderstrategy) || "UNNEEDBID".equals(tenderstrategy)) {
                    if (rounds > 1) {
                        rounds--;
                        newSuppScoreFieldAp
                                .setName(new LocaleString(String.format(ResManager.loadKDString("第%1$s%2$s", "OnlineBidEvalScoreUtil_0", "scm-bid-formplugin", new Object[0]),
                                        toChinese(String.valueOf(rounds + 1)), ResManager.loadKDString("次投标", "OnlineBidEvalScoreUtil_1", "scm-bid-formplugin", new Object[0]))));
                    } else {
                        newSuppScoreFieldAp
                                .setName(new LocaleString(String.format(ResManager.loadKDString("第%1$s%2$s", "OnlineBidEvalScoreUtil_0", "scm-bid-formplugin", new Object[0]),
                                        toChinese(String.valueOf(rounds)), ResManager.loadKDString("次投标", "OnlineBidEvalScoreUtil_1", "scm-bid-formplugin", new Object[0]))));
                    }
                } else {
                    newSuppScoreFieldAp
                            .setName(new LocaleString(String.format(ResManager.loadKDString("第%1$s%2$s", "OnlineBidEvalScoreUtil_0", "scm-bid-formplugin", new Object[0]),
                                    toChinese(String.valueOf(rounds + 1)), ResManager.loadKDString("次投标", "OnlineBidEvalScoreUtil_1", "scm-bid-formplugin", new Object[0]))));
                }
                // Both score fields accept 0 to 100 with two decimals, display zero instead of a
                // blank, and are set to fire update events on change.
                DecimalField newSuppScoreField = new DecimalField();
                newSuppScoreField.setId(newSuppScoreKey);
                newSuppScoreField.setKey(newSuppScoreKey);
                newSuppScoreField.setScale(2);
                newSuppScoreField.setDataScope("[0,100]");
                newSuppScoreField.setZeroShow(true);
                newSuppScoreFieldAp.setField(newSuppScoreField);

                // 供应商列分组插入新供应商标识和新分值
                supplierGroupAp.getItems().add(supplierNewFieldAp);
                supplierGroupAp.getItems().add(newSuppScoreFieldAp);

                // Old keys differ from the new ones only by suffix, so each supplier's
                // previous-round values share the row with the current ones.
                String oldSupplierIdKey = "supplierid_" + supplierNumber + KEY_OLD;
                String oldSuppScoreKey = "suppscore_" + supplierNumber + KEY_OLD;

                // 旧供应商标识
                EntryFieldAp supplierOldFieldAp = new EntryFieldAp();
                supplierOldFieldAp.setId(oldSupplierIdKey);
                supplierOldFieldAp.setKey(oldSupplierIdKey);
                supplierOldFieldAp.setName(new LocaleString(bidOnlineBidEvalConstant.getColNameSupplierId()));
                supplierOldFieldAp.setLock("new,edit,view,submit,audit");
                supplierOldFieldAp.setVisible("");
                BigIntField oldSupplierIdField = new BigIntField();
                oldSupplierIdField.setId(oldSupplierIdKey);
                oldSupplierIdField.setKey(oldSupplierIdKey);
                supplierOldFieldAp.setField(oldSupplierIdField);

                // 旧分值标识
                EntryFieldAp oldSuppScoreFieldAp = new EntryFieldAp();
                oldSuppScoreFieldAp.setId(oldSuppScoreKey);
                oldSuppScoreFieldAp.setKey(oldSuppScoreKey);
                // The old column is titled with rounds after any decrement above, i.e. the
                // previous round number, and is locked in every listed state, since previous-round
                // scores are only displayed.
                oldSuppScoreFieldAp
                        .setName(new LocaleString(String.format(ResManager.loadKDString("第%1$s%2$s", "OnlineBidEvalScoreUtil_0", "scm-bid-formplugin", new Object[0]), toChinese(String.valueOf(rounds)),
                                ResManager.loadKDString("次投标", "OnlineBidEvalScoreUtil_1", "scm-bid-formplugin", new Object[0]))));
                oldSuppScoreFieldAp.setTextAlign("center");
                oldSuppScoreFieldAp.setFireUpdEvt(true);
                oldSuppScoreFieldAp.setLock("new,edit,view,submit,audit");
                oldSuppScoreFieldAp.setBackColor("#ffffff");
                DecimalField oldSuppScoreField = new DecimalField();
                oldSuppScoreField.setId(oldSuppScoreKey);
                oldSuppScoreField.setKey(oldSuppScoreKey);
                oldSuppScoreField.setScale(2);
                oldSuppScoreField.setDataScope("[0,100]");
                oldSuppScoreField.setZeroShow(true);
                oldSuppScoreFieldAp.setField(oldSuppScoreField);

                // 供应商列分组插入旧供应商标识和旧分值
                supplierGroupAp.getItems().add(supplierOldFieldAp);
                supplierGroupAp.getItems().add(oldSuppScoreFieldAp);
            }
        }

    }

    /**
     * 供应商在上一轮开标的同名标段中未投标时返回false，其余情况返回true
     *
     * @param sectionName
     * @param bidOpenEntity
     * @param supplierLongId
     * @param oldOnlineBidEval
     */
    protected boolean suppierOpenIncludeFlag(String sectionName, String bidOpenEntity, long supplierLongId, DynamicObject oldOnlineBidEval) {
        int index = 0;
        long oldBidOpenId = oldOnlineBidEval.getLong("bidopenid");
        // The existence check avoids loading an opening that is not there, e.g. when the old
        // evaluation's bidopenid is 0; only the listed fields are loaded.
        if (QueryServiceHelper.exists(bidOpenEntity, oldBidOpenId)) {
            DynamicObject oldBidOpen =
                    BusinessDataServiceHelper.loadSingle(oldBidOpenId, bidOpenEntity, "bidsection,sectionname,supplierentry,supplier,supplier_istender");
            DynamicObjectCollection oldOpenSectionColl = oldBidOpen.getDynamicObjectCollection("bidsection");
            for (DynamicObject oldOpenSectionRow : oldOpenSectionColl) {
                if (sectionName.equals(oldOpenSectionRow.getString("sectionname"))) {
                    DynamicObjectCollection supplierEntryColl = oldOpenSectionRow.getDynamicObjectCollection("supplierentry");
                    for (DynamicObject supplierEntryRow : supplierEntryColl) {
                        DynamicObject supplier = supplierEntryRow.getDynamicObject("supplier");
                        // The break stops at the first entry of this supplier, so a later
                        // duplicate entry in the same section is not consulted; the continue only
                        // moves past entries of other suppliers.
                        if (supplierLongId == supplier.getLong("id")) {
                            boolean supplier_istender = supplierEntryRow.getBoolean("supplier_istender");
                            if (supplier_istender) {
                                index = 1;
                            }
                            break;
                        } else {
                            continue;
                        }
                    }
                    if (index != 1) {
                        return false;
                    } else if (index == 1) {
                        return true;
                    }
                }
            }
        }
        return true;
    }

    /**
     * 获得投标轮次
     * 
     * @param onlineBidEval
     * @param onlineSupplierDetail
     * @param appId
     * @param bidProjectId
     * @param sectionName
     * @return
     */
    public static int getBiddingRounds(DynamicObject onlineBidEval, DynamicObject onlineSupplierDetail, String appId, Object bidProjectId, String sectionName) {
        boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");
        if (onlineBidEval != null && enable) {
            String publishEntity = null;
            String openEntity = null;
            if ("bid".equals(appId)) {
                publishEntity = "bid_bidpublish";
                openEntity = "bid_bidopen";
            } else {
                publishEntity = "rebm_bidpublish";
                openEntity = "rebm_bidopen";
            }
            long bidPublishId = onlineBidEval.getLong("bidpublishid");
            // The cast expects the supplier id as a Long; the == tests below unbox it against
            // getLong values, so a null id would throw there.
            Long supplierId = (Long) onlineSupplierDetail.get("supplier.id");
            DynamicObject[] publishArray = BusinessDataServiceHelper.load(publishEntity,
                    "id,realbidpublishdate,bidsection,sectionname,supplierentry,supplier,tenderstrategy",
                    new QFilter[] {new QFilter("bidproject", "=", bidProjectId),
                            new QFilter("sourcebillstatus", "=", "P").or(new QFilter("billstatus", "=", "P"))});
            // Defaults to the current time, so if the current publish is not among the loaded
            // P-status publishes, every loaded publish dated before now is compared.
            Date publishDateThis = new Date();
            for (DynamicObject publishArrayOne : publishArray) {
                if (publishArrayOne.getLong("id") == bidPublishId) {
                    publishDateThis = publishArrayOne.getDate("realbidpublishdate");
                    break;
                }
            }
            DynamicObject[] openArray = BusinessDataServiceHelper.load(openEntity,
                    "id,realbidopendate,bidpublishid,bidsection,sectionname,supplierentry,supplier,supplier_istender,supplier_isinvalid",
                    new QFilter[] {new QFilter("bidproject", "=", bidProjectId),
                            new QFilter("sourcebillstatus", "=", "O").or(new QFilter("billstatus", "=", "O"))});
            int rounds = 1;
            for (DynamicObject publishArrayOne : publishArray) {
                boolean publishNeedAdd = false;
                boolean openNeedAdd = false;
                // Strict less-than leaves out the current publish and any publish with the same
                // date; a publish without realbidpublishdate would throw at compareTo.
                if (publishArrayOne.getDate("realbidpublishdate").compareTo(publishDateThis) < 0) {
                    for (DynamicObject publishSectionOne : publishArrayOne.getDynamicObjectCollection("bidsection")) {
                        if (sectionName.equals(publishSectionOne.getString("sectionname"))) {
                            for (DynamicObject supplierEntryOne : publishSectionOne.getDynamicObjectCollection("supplierentry")) {
                                if (supplierEntryOne.getDynamicObject("supplier").getLong("id") == supplierId
                                        && supplierEntryOne.getString("tenderstrategy").equals("NEEDBID")) {
                                    publishNeedAdd = true;
                                    break;
                                }
                            }
                        }
                        if (publishNeedAdd) {
                            break;
                        }
                    }
                }
                // An opening only counts if it was created from this publish (its bidpublishid)
                // and marks the supplier supplier_istender in the same-named section; one such
                // opening is enough for the publish to add a round.
                if (publishNeedAdd) {
                    for (DynamicObject openArrayOne : openArray) {
                        if (publishArrayOne.getLong("id") == openArrayOne.getLong("bidpublishid")) {
                            for (DynamicObject openSectionOne : openArrayOne.getDynamicObjectCollection("bidsection")) {
                                if (sectionName.equals(openSectionOne.getString("sectionname"))) {
                                    for (DynamicObject supplierEntryOne : openSectionOne.getDynamicObjectCollection("supplierentry")) {
                                        if (supplierEntryOne.getDynamicObject("supplier").getLong("id") == supplierId && supplierEntryOne.getBoolean("supplier_istender")) {
                                            openNeedAdd = true;
                                            break;
                                        }
                                    }
                                }
                                if (openNeedAdd) {
                                    break;
                                }
                            }
                        }
                    }
                    if (publishNeedAdd && openNeedAdd) {
                        rounds++;
                    }
                }
            }
            return rounds;
        } else {
            return 1;
        }
    }

    /**
     * Turns a string of decimal digits into Chinese numerals: each digit maps into s1, and every
     * nonzero digit except the last is followed by the unit s2[n - 2 - i]. "12" gives 一十二, "101"
     * gives 一百零一 because the zero digit is written as 零, and "3" gives 三. The input must contain
     * only digits and at most 12 of them, since any other character or a longer string indexes
     * outside the arrays.
     */
    public static String toChinese(String str) {
        String[] s1 = new String[] {ResManager.loadKDString("零", "OnlineBidEvalScoreUtil_2", "scm-bid-formplugin", new Object[0]),
                ResManager.loadKDString("一", "OnlineBidEvalScoreUtil_3", "scm-bid-formplugin", new Object[0]),
                ResManager.loadKDString("二", "OnlineBidEvalScoreUtil_2", "scm-bid-formplugin", new Object[0]),
                ResManager.loadKDString("三", "OnlineBidEvalScoreUtil_3", "scm-bid-formplugin", new Object[0]),
                ResManager.loadKDString("四", "OnlineBidEvalScoreUtil_2", "scm-bid-formplugin", new Object[0]),
                ResManager.loadKDString("五", "OnlineBidEvalScoreUtil_3", "scm-bid-formplugin", new Object[0]),
                ResManager.loadKDString("六", "OnlineBidEvalScoreUtil_2", "scm-bid-formplugin", new Object[0]),
                ResManager.loadKDString("七", "OnlineBidEvalScoreUtil_3", "scm-bid-formplugin", new Object[0]),
                ResManager.loadKDString("八", "OnlineBidEvalScoreUtil_2", "scm-bid-formplugin", new Object[0]),
                ResManager.loadKDString("九", "OnlineBidEvalScoreUtil_3", "scm-bid-formplugin", new Object[0])};
        String[] s2 = new String[] {ResManager.loadKDString("十", "OnlineBidEvalScoreUtil_12", "scm-bid-formplugin", new Object[0]),
                ResManager.loadKDString("百", "OnlineBidEvalScoreUtil_13", "scm-bid-formplugin", new Object[0]),
                ResManager.loadKDString("千", "OnlineBidEvalScoreUtil_12", "scm-bid-formplugin", new Object[0]),
                ResManager.loadKDString("万", "OnlineBidEvalScoreUtil_13", "scm-bid-formplugin", new Object[0]),
                ResManager.loadKDString("十", "OnlineBidEvalScoreUtil_12", "scm-bid-formplugin", new Object[0]),
                ResManager.loadKDString("百", "OnlineBidEvalScoreUtil_13", "scm-bid-formplugin", new Object[0]),
                ResManager.loadKDString("千", "OnlineBidEvalScoreUtil_12", "scm-bid-formplugin", new Object[0]),
                ResManager.loadKDString("亿", "OnlineBidEvalScoreUtil_12", "scm-bid-formplugin", new Object[0]),
                ResManager.loadKDString("十", "OnlineBidEvalScoreUtil_12", "scm-bid-formplugin", new Object[0]),
                ResManager.loadKDString("百", "OnlineBidEvalScoreUtil_13", "scm-bid-formplugin", new Object[0]),
                ResManager.loadKDString("千", "OnlineBidEvalScoreUtil_12", "scm-bid-formplugin", new Object[0])};
        StringBuilder result = new StringBuilder();
        int n = str.length();
        for (int i = 0; i < n; i++) {
            int num = str.charAt(i) - '0';
            if (i != n - 1 && num != 0) {
                result.append(s1[num]).append(s2[n - 2 - i]);
            } else {
                result.append(s1[num]);
            }
        }
        return result.toString();
    }

    /**
     * Registers the model properties behind the view built by createDynamicOnlineBidEvalScoreAp on
     * the "onlinebidevalscore" entry; names must equal the view keys, and every property is
     * DbIgnore, so the values are not mapped to database columns. scoreMode must be the same value
     * passed to the view builder.
     */
    public void registDynamicProps(MainEntityType newMainType, Long onlinebidevalId, Long sectionId, String scoreMode) {
        EntryType entryType = (EntryType) newMainType.getAllEntities().get("onlinebidevalscore");
        // 分录标识
        registEvalItemIdProp(entryType);
        // 类型
        registTypeFieldAp(entryType);
        // 评标内容
        registItemFieldAp(entryType);
        // 评分标准
        registStandardFieldAp(entryType);
        // 分值或权重
        registItemScoreFieldAp(entryType, scoreMode);
        // 供应商
        registSupplierFieldAp(entryType, onlinebidevalId, sectionId);
    }

    /**
     * Long property whose name equals the evalitemid column key and the map key written by
     * getScoreDetailByDataBase.
     */
    public void registEvalItemIdProp(EntryType entryType) {
        BigIntProp evalItemIdBigIntProp = new BigIntProp();
        evalItemIdBigIntProp.setName("evalitemid");
        evalItemIdBigIntProp.setDisplayName(new LocaleString(bidOnlineBidEvalConstant.getColNameEvalitemId()));
        evalItemIdBigIntProp.setDbIgnore(true);
        evalItemIdBigIntProp.setAlias("");
        entryType.registerSimpleProperty(evalItemIdBigIntProp);
    }

    /**
     * Text property backing the type column; it receives the type alias, not the stored code.
     */
    public void registTypeFieldAp(EntryType entryType) {
        TextProp typeTextProp = new TextProp();
        typeTextProp.setName("type");
        typeTextProp.setDisplayName(new LocaleString(bidOnlineBidEvalConstant.getColNameType()));
        typeTextProp.setDbIgnore(true);
        typeTextProp.setAlias("");
        entryType.registerSimpleProperty(typeTextProp);
    }

    public void registItemFieldAp(EntryType entryType) {
        TextProp itemTextProp = new TextProp();
        itemTextProp.setName("item");
        itemTextProp.setDisplayName(new LocaleString(bidOnlineBidEvalConstant.getColNameItem()));
        itemTextProp.setDbIgnore(true);
        itemTextProp.setAlias("");
        entryType.registerSimpleProperty(itemTextProp);
    }

    public void registStandardFieldAp(EntryType entryType) {
        TextProp standardTextProp = new TextProp();
        standardTextProp.setName("standard");
        standardTextProp.setDisplayName(new LocaleString(bidOnlineBidEvalConstant.getColNameStandard()));
        standardTextProp.setDbIgnore(true);
        standardTextProp.setAlias("");
        entryType.registerSimpleProperty(standardTextProp);
    }

    /**
     * Same score-or-weight choice as createItemScoreFieldAp, so the registered property matches
     * the column that exists in the view.
     */
    public void registItemScoreFieldAp(EntryType entryType, String scoreMode) {
        if (ScoreMode.STANDARD.getVal().equals(scoreMode)) {
            DecimalProp itemScoreDecimalProp = new DecimalProp();
            itemScoreDecimalProp.setName("score");
            itemScoreDecimalProp.setDisplayName(new LocaleString(bidOnlineBidEvalConstant.getColNameScore()));
            itemScoreDecimalProp.setDbIgnore(true);
            itemScoreDecimalProp.setAlias("");
            entryType.registerSimpleProperty(itemScoreDecimalProp);
        } else {
            DecimalProp itemScoreDecimalProp = new DecimalProp();
            itemScoreDecimalProp.setName("weight");
            itemScoreDecimalProp.setDisplayName(new LocaleString(bidOnlineBidEvalConstant.getColNameWeight()));
            itemScoreDecimalProp.setDbIgnore(true);
            itemScoreDecimalProp.setAlias("");
            entryType.registerSimpleProperty(itemScoreDecimalProp);
        }
    }

    /**
     * Registers four properties per supplier with the same keys as the view groups: new id, new
     * score, old id, old score. The bill is loaded as a bid_onlinebideval and its entitytypeid
     * gives the entity passed to the supplier query; unlike the view fields, these properties get
     * no display names.
     */
    public void registSupplierFieldAp(EntryType entryType, Long onlinebidevalId, Long sectionId) {
        String selectFields = "id,entryseq,supplier.id,supplier.number,supplier.name";
        DynamicObject onLine = BusinessDataServiceHelper.loadSingle(onlinebidevalId, "bid_onlinebideval");
        String entryEntity = onLine.getString("entitytypeid");
        DynamicObjectCollection onlineSupplierDetailColl = onlineBidEvalService.listOnlineSupplierDetailBySections(sectionId, selectFields, entryEntity);
        // An empty supplier collection registers no supplier properties.
        for (int i = 0; i < onlineSupplierDetailColl.size(); i++) {
            DynamicObject onlineSupplierDetail = onlineSupplierDetailColl.get(i);
            String supplierNumber = onlineSupplierDetail.getString("supplier.number").toLowerCase();
            supplierNumber = supplierNumber.replace('.', '_');
            String oldSupplierIdKey = "supplierid_" + supplierNumber + KEY_OLD;
            String oldSuppScoreKey = "suppscore_" + supplierNumber + KEY_OLD;
            String newSupplierIdKey = "supplierid_" + supplierNumber + KEY_NEW;
            String newSuppScoreKey = "suppscore_" + supplierNumber + KEY_NEW;

            BigIntProp newSupplierIdBigIntProp = new BigIntProp();
            newSupplierIdBigIntProp.setName(newSupplierIdKey);
            newSupplierIdBigIntProp.setDbIgnore(true);
            newSupplierIdBigIntProp.setAlias("");
            entryType.registerSimpleProperty(newSupplierIdBigIntProp);
            DecimalProp newTechnicalDecimalProp = new DecimalProp();
            newTechnicalDecimalProp.setName(newSuppScoreKey);
            newTechnicalDecimalProp.setDbIgnore(true);
            newTechnicalDecimalProp.setAlias("");
            entryType.registerSimpleProperty(newTechnicalDecimalProp);

            BigIntProp oldSupplierIdBigIntProp = new BigIntProp();
            oldSupplierIdBigIntProp.setName(oldSupplierIdKey);
            oldSupplierIdBigIntProp.setDbIgnore(true);
            oldSupplierIdBigIntProp.setAlias("");
            entryType.registerSimpleProperty(oldSupplierIdBigIntProp);
            DecimalProp oldTechnicalDecimalProp = new DecimalProp();
            oldTechnicalDecimalProp.setName(oldSuppScoreKey);
            oldTechnicalDecimalProp.setDbIgnore(true);
            oldTechnicalDecimalProp.setAlias("");
            entryType.registerSimpleProperty(oldTechnicalDecimalProp);
        }
    }

    /**
     * The app id is the parent entity name up to its first underscore, e.g. "rebm_onlinebideval"
     * gives "rebm"; a name without an underscore is returned whole.
     */
    public String getAppId(EntryType entryType) {
        String parent = entryType.getParent().getName();
        String appId = parent.split("_")[0];
        return appId;
    }

    /**
     * Builds one row map per evaluation item, keyed by item id. Each row holds evalitemid, type
     * alias, item, standard and score or weight, plus for each supplier the new id and stored
     * score, and comparisonData then adds the previous-round score and the _hide flags. Rows are
     * sorted by type code so all items of one type are adjacent, ascending when checkIsTechFirst
     * is true and descending otherwise.
     */
    public Map<Long, LinkedHashMap<String, Object>> getScoreDetailByDataBase(Long onlinebidevalId, Long sectionId, String scoreMode, String evalType, String appId) {
        String scoreDetailSelectFields = "id,entryseq,score,type,evalItem,supplier.id,supplier.number,supplier.name";
        // 获取在线评分明细
        DynamicObjectCollection onlineScoreDetailColl = onlineBidEvalService.listOnlineScoreDetailBySections(sectionId, scoreDetailSelectFields, appId);
        // 按评标内容的类型排个序,是否技术优先
        if (!checkIsTechFirst(sectionId, appId)) {
            // 逆序
            onlineScoreDetailColl.sort(new Comparator<DynamicObject>() {
                // Reverses the natural order of the type codes by flipping the sign of the
                // comparison, e.g. a positive compareTo becomes -1.
                @Override
                public int compare(DynamicObject o1, DynamicObject o2) {
                    int temp = 0;
                    int compareTo = o1.getString("type").compareTo(o2.getString("type"));
                    if (compareTo > 0) {
                        temp = -1;
                    } else if (compareTo < 0) {
                        temp = 1;
                    } else if (compareTo == 0) {
                        temp = 0;
                    }
                    return temp;
                }
            });
        } else {
            // 顺序
            onlineScoreDetailColl.sort(new Comparator<DynamicObject>() {
                @Override
                public int compare(DynamicObject o1, DynamicObject o2) {
                    return o1.getString("type").compareTo(o2.getString("type"));
                }
            });
        }

        // LinkedHashMap keeps the rows in the order their items first appear in the sorted list.
        Map<Long, LinkedHashMap<String, Object>> rowMap = new LinkedHashMap<Long, LinkedHashMap<String, Object>>();
        for (int i = 0; i < onlineScoreDetailColl.size(); i++) {
            DynamicObject onlineScoreDetail = onlineScoreDetailColl.get(i);
            Long evalItemId = onlineScoreDetail.getLong("evalItem");
            // 评标内容明细
            DynamicObject evalItem = onlineBidEvalService.getEvalItemDetail(evalItemId);

            LinkedHashMap<String, Object> rowDataMap = rowMap.get(evalItemId);
            // Only the first score row of an item fills the fixed columns; later rows of the same
            // item only add supplier values.
            if (rowDataMap == null) {
                rowDataMap = new LinkedHashMap<String, Object>();
                rowMap.put(evalItemId, rowDataMap);
                // 类型、评标内容、评分标准、分值或权重
                String type = onlineScoreDetail.getString("type");
                // Stored codes become display aliases here, and sumSupplierSorce compares against
                // the TECHNICAL alias, so any other code stays raw and is summed as commercial.
                if (EvalItemType.TECHNICAL.getVal().equals(type)) {
                    type = EvalItemType.TECHNICAL.getAlias();
                } else if (EvalItemType.COMMERCIAL.getVal().equals(type)) {
                    type = EvalItemType.COMMERCIAL.getAlias();
                }
                String item = evalItem.getString("item");
                String standard = evalItem.getString("standard");
                // Both score and weight are read from the item detail, but only the one for the
                // current mode is put into the row.
                BigDecimal score = evalItem.getBigDecimal("score");
                BigDecimal weight = evalItem.getBigDecimal("weight");
                // 分录标识、类型、评标内容、评分标准、分值或权重
                rowDataMap.put("evalitemid", evalItemId);
                rowDataMap.put("type", type);
                rowDataMap.put("item", item);
                rowDataMap.put("standard", standard);

                if (ScoreMode.STANDARD.getVal().equals(scoreMode)) {
                    rowDataMap.put("score", score);
                } else {
                    rowDataMap.put("weight", weight);
                }
            }

            // Supplier keys use the same number conversion as the view, so each detail row lands
            // in its supplier's group.
            String supplierNumber = onlineScoreDetail.getString("supplier.number").toLowerCase();
            supplierNumber = supplierNumber.replace('.', '_');
            String newSupplierIdKey = "supplierid_" + supplierNumber + KEY_NEW;
            String newSuppScoreKey = "suppscore_" + supplierNumber + KEY_NEW;
            String oldSuppScoreKey = "suppscore_" + supplierNumber + KEY_OLD;
            Long supplierId = onlineScoreDetail.getLong("supplier.id");
            rowDataMap.put(newSupplierIdKey, supplierId);
            BigDecimal technicalscore = onlineScoreDetail.getBigDecimal("score");
            // The stored score goes into the new column first; comparisonData may then overwrite
            // it with the previous-round score for UNNEEDBID suppliers.
            rowDataMap.put(newSuppScoreKey, technicalscore);
            comparisonData(onlinebidevalId, appId, sectionId, scoreDetailSelectFields, rowDataMap, newSuppScoreKey, newSupplierIdKey, oldSuppScoreKey, supplierId, evalItem);
        }
        return rowMap;
    }

    /**
     * Decides, for one supplier and item, whether the previous-round score is copied and which
     * flags are written. It finds the section name and the bill to compare with; if that bill's
     * source status is C and comBidOpenEvalInfo finds the openings unchanged, the old score for
     * the same section name, supplier and item text is read and stored in the new column for
     * UNNEEDBID suppliers, or in the old column otherwise. Finally it writes two booleans under
     * the score keys suffixed _hide.
     */
    public void comparisonData(Long onlinebidevalId, String appId, Long sectionId, String scoreDetailSelectFields, LinkedHashMap<String, Object> rowDataMap,
            String newSuppScoreKey, String newSupplierIdKey, String oldSuppScoreKey, Long supplierId, DynamicObject evalItem) {
        // "bid" uses bid_onlinebideval; "rebm" and every other value use rebm_onlinebideval.
        String onlinebidevalName = null;
        if ("bid".equals(appId)) {
            onlinebidevalName = "bid_onlinebideval";
        } else if ("rebm".equals(appId)) {
            onlinebidevalName = "rebm_onlinebideval";
        } else {
            onlinebidevalName = "rebm_onlinebideval";
        }

        DynamicObject onlineBidEval = BusinessDataServiceHelper.loadSingle(onlinebidevalId, onlinebidevalName);
        DynamicObjectCollection bidSectionColl = onlineBidEval.getDynamicObjectCollection("bidsection");
        String sectionName = "";
        for (DynamicObject bidSectionRow : bidSectionColl) {
            if (bidSectionRow.getLong("id") == sectionId) {
                sectionName = bidSectionRow.getString("sectionname");
                break;
            }
        }

        Long sourcebillid = onlineBidEval.getLong("sourcebillid");
        boolean isHideOldRounds = false;
        boolean isHideNewRounds = true;
        boolean isUNNEEDBID = false;
        boolean isLoadScore = false;
        // 获得供应商投标策略
        String tenderstrategy = isTenderstrategy(supplierId, onlineBidEval, sectionName);
        // With a source bill and a billstatus other than "D", the id is replaced by
        // onlinebidevalId, so the comparison below is made against this same bill; with status D
        // the source bill itself is used, and with no source bill (0) nothing is copied.
        if (sourcebillid != 0 && !StringUtils.equals(onlineBidEval.getString("billstatus"), "D")) {
            sourcebillid = onlinebidevalId;
        }
        if (sourcebillid != 0) {
            DynamicObject oldOnlinebideval = BusinessDataServiceHelper.loadSingle(sourcebillid, onlinebidevalName);
            // 判断上一轮在线评标单的来源单据状态
            isHideOldRounds = getSourceBillStatus(oldOnlinebideval);
            if (!StringUtils.isEmpty(tenderstrategy) && "UNNEEDBID".equals(tenderstrategy)) {
                isUNNEEDBID = true;
            }
            if (isHideOldRounds) {
                // 判断开标内容是否变动
                isHideOldRounds = comBidOpenEvalInfo(onlineBidEval, oldOnlinebideval);
            }
            if (isHideOldRounds) {
                isLoadScore = true;
            }
            if (isLoadScore) {
                // Stays 0 when the compared bill has no section of the same name, and the score
                // query then filters on section 0.
                long oldBidSection = 0;
                DynamicObjectCollection oldBidSectionColl = oldOnlinebideval.getDynamicObjectCollection("bidsection");
                for (DynamicObject oldBidSectionRow : oldBidSectionColl) {
                    if (StringUtils.equals(sectionName, oldBidSectionRow.getString("sectionname"))) {
                        oldBidSection = oldBidSectionRow.getLong("id");
                        break;
                    }
                }
                // 获取旧在线评分明细
                DynamicObjectCollection onlinescoredetailColl = oneOnlineScoreDetailBySection(oldBidSection, supplierId, scoreDetailSelectFields, evalItem.getString("item"), appId);
                BigDecimal oldtechnicalscore = BigDecimal.ZERO;
                if (!onlinescoredetailColl.isEmpty()) {
                    oldtechnicalscore = onlinescoredetailColl.get(0).getBigDecimal("score");
                }
                rowDataMap.put(newSupplierIdKey, supplierId);
                if (isUNNEEDBID) {
                    rowDataMap.put(newSuppScoreKey, oldtechnicalscore);
                } else {
                    rowDataMap.put(oldSuppScoreKey, oldtechnicalscore);
                }
            }
        }

        // No strategy or UNNEEDBID always clears the old hide flag, and the new flag is true on
        // every path through this method; the flag keys look like "suppscore_a_01old_hide".
        if (isUNNEEDBID || StringUtils.isEmpty(tenderstrategy)) {
            isHideOldRounds = false;
            isHideNewRounds = true;
        }
        rowDataMap.put(oldSuppScoreKey + "_hide", isHideOldRounds);
        rowDataMap.put(newSuppScoreKey + "_hide", isHideNewRounds);
    }

    /**
     * Score detail rows of one section, supplier and item text, ordered by entryseq; "bid" queries
     * bid_onlinescoredetail and any other appId queries rebm_onlinescoredetail.
     */
    public DynamicObjectCollection oneOnlineScoreDetailBySection(Long sectionId, Long supplier, String selectFields, String evalItem, String appId) {
        QFilter qFilter = new QFilter("section", "=", sectionId).and("evalItem.item", "=", evalItem).and("supplier.id", "=", supplier);
        DynamicObjectCollection onlineScoreDetailColl = null;
        if ("bid".equals(appId)) {
            onlineScoreDetailColl = QueryServiceHelper.query("bid_onlinescoredetail", selectFields, new QFilter[] {qFilter}, "entryseq");
        } else {
            onlineScoreDetailColl = QueryServiceHelper.query("rebm_onlinescoredetail", selectFields, new QFilter[] {qFilter}, "entryseq");
        }
        return onlineScoreDetailColl;
    }

    /**
     * 获取当前供应商在招标发布同名标段中的投标策略，找不到时返回null
     *
     * @param supplierId
     * @param onlineBidEval
     * @param sectionName
     * @return
     */
    public static String isTenderstrategy(Long supplierId, DynamicObject onlineBidEval, String sectionName) {
        String publishName = null;
        if (onlineBidEval.getDataEntityType().getName().startsWith("bid")) {
            publishName = "bid_bidpublish";
        } else {
            publishName = "rebm_bidpublish";
        }
        String tenderstrategy = null;
        long bidPublishId = onlineBidEval.getLong("bidpublishid");
        if (!QueryServiceHelper.exists(publishName, bidPublishId)) {
            return tenderstrategy;
        }
        DynamicObject bidpublish = BusinessDataServiceHelper.loadSingle(bidPublishId, publishName);
        DynamicObjectCollection bidsectionColl = bidpublish.getDynamicObjectCollection("bidsection");
        for (DynamicObject bidsection : bidsectionColl) {
            if (sectionName.equals(bidsection.getString("sectionname"))) {
                DynamicObjectCollection supplierentryColl = bidsection.getDynamicObjectCollection("supplierentry");
                for (DynamicObject supplier : supplierentryColl) {
                    if (supplier.getDynamicObject("supplier").getPkValue().equals(supplierId)) {
                        tenderstrategy = supplier.getString("tenderstrategy");
                        return tenderstrategy;
                    }
                }
            }
        }
        return tenderstrategy;
    }

    /**
     * 拿开标记录来判断评标专家投的分数在表单可不可显 1、判断两边的开标记录的评标模板、是否在线评标跟表单是否一致（不一致不显） 2、判断两边开标设置的评标内容的时候，内容是否有变动（有变动不显）
     *
     * @param onlineBidEval
     * @param oldOnlinebideval
     * @return
     */
    public boolean comBidOpenEvalInfo(DynamicObject onlineBidEval, DynamicObject oldOnlinebideval) {
        boolean isHideRounds = true;
        String entryType = null;
        if (onlineBidEval.getDataEntityType().getName().startsWith("bid")) {
            entryType = "bid_bidopen";
        } else {
            entryType = "rebm_bidopen";
        }
        Object bidopenid = onlineBidEval.get("bidopenid");
        Object oldBidopenid = oldOnlinebideval.get("bidopenid");

        DynamicObject bidopen = BusinessDataServiceHelper.loadSingle(bidopenid, entryType);
        DynamicObject oldBidopen = BusinessDataServiceHelper.loadSingle(oldBidopenid, entryType);

        isHideRounds = getIsonlineeval(bidopen, oldBidopen, isHideRounds);
        if (!isHideRounds) {
            return false;
        }

        DynamicObjectCollection entryEntityColl = bidopen.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection oldEntryEntityColl = oldBidopen.getDynamicObjectCollection("entryentity");
        if (entryEntityColl.size() != oldEntryEntityColl.size()) {
            return false;
        }
        DynamicObject bidEvalTemplate = bidopen.getDynamicObject("bidevaltemplate");
        DynamicObject oldBidEvalTemplate = oldBidopen.getDynamicObject("bidevaltemplate");
        if (bidEvalTemplate == null && oldBidEvalTemplate != null) {
            return false;
        } else if (bidEvalTemplate != null && oldBidEvalTemplate == null) {
            return false;
        } else if (bidEvalTemplate != null && oldBidEvalTemplate != null) {
            Object bidevaltemplatePk = bidEvalTemplate.getPkValue();
            Object oldBidevaltemplatePk = oldBidEvalTemplate.getPkValue();
            if (!bidevaltemplatePk.equals(oldBidevaltemplatePk)) {
                return false;
            }
        }

        String type1 = null;
        String oldType1 = null;
        DynamicObjectCollection evalItemEntry = null;
        DynamicObjectCollection oldEvalItemEntry = null;
        int evalItemEntrySize = 0;
        int oldEvalItemEntrySize = 0;
        DynamicObject evalItemEntryIndex = null;
        DynamicObject oldEvalItemEntryIndex = null;
        String type = null;
        String item = null;
        String standard = null;
        BigDecimal score = null;
        BigDecimal weight = null;
        String oldType = null;
        String oldItem = null;
        String oldStandard = null;
        BigDecimal oldScore = null;
        BigDecimal oldWeight = null;
        for (DynamicObject entryEntityRow : entryEntityColl) {
            type1 = entryEntityRow.getString("type1");
            for (DynamicObject oldEntryEntityRow : oldEntryEntityColl) {
                oldType1 = oldEntryEntityRow.getString("type1");
                if (StringUtils.equals(type1, oldType1)) {
                    evalItemEntry = entryEntityRow.getDynamicObjectCollection("bidopen_evalitementry");
                    oldEvalItemEntry = oldEntryEntityRow.getDynamicObjectCollection("bidopen_evalitementry");
                    evalItemEntrySize = evalItemEntry.size();
                    oldEvalItemEntrySize = oldEvalItemEntry.size();
                    if (evalItemEntrySize != oldEvalItemEntrySize) {
                        return false;
                    }
                    for (int i = 0; i < evalItemEntry.size(); i++) {
                        evalItemEntryIndex = evalItemEntry.get(i);
                        oldEvalItemEntryIndex = oldEvalItemEntry.get(i);
                        type = evalItemEntryIndex.getString("type");
                        oldType = oldEvalItemEntryIndex.getString("type");
                        if (!StringUtils.equals(type, oldType)) {
                            return false;
                        }
                        item = evalItemEntryIndex.getString("item");
                        oldItem = oldEvalItemEntryIndex.getString("item");
                        if (!StringUtils.equals(item, oldItem)) {
                            return false;
                        }
                        standard = evalItemEntryIndex.getString("standard");
                        oldStandard = oldEvalItemEntryIndex.getString("standard");
                        if (!StringUtils.equals(standard, oldStandard)) {
                            return false;
                        }
                        score = evalItemEntryIndex.getBigDecimal("score");
                        oldScore = oldEvalItemEntryIndex.getBigDecimal("score");
                        // compareTo ignores scale, so 10 and 10.00 count as equal; both score and
                        // weight must be non-null on each item.
                        if (score.compareTo(oldScore) != 0) {
                            return false;
                        }
                        weight = evalItemEntryIndex.getBigDecimal("weight");
                        oldWeight = oldEvalItemEntryIndex.getBigDecimal("weight");
                        if (weight.compareTo(oldWeight) != 0) {
                            return false;
                        }
                    }
                }
            }
        }
        return isHideRounds;
    }

    /**
     * 判断评标专家投的分数在表单可不可显,
     * 根据投标策略
     *
     * @param isHideRounds
     * @param supplierId
     * @param bidopen
     * @param appId
     * @return
     */
    public boolean getTenderstrategy(boolean isHideRounds, Long supplierId, DynamicObject bidopen, String appId) {
        String entryType = null;
        if (appId.equals("bid")) {
            entryType = "bid_bidpublish";
        } else {
            entryType = "rebm_bidpublish";
        }
        long bidpublishid = bidopen.getLong("bidpublishid");
        DynamicObject bidpublish = BusinessDataServiceHelper.loadSingle(bidpublishid, entryType);
        DynamicObjectCollection supplierentryInfoColl = bidpublish.getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierentry");
        for (DynamicObject supplierentryInfo : supplierentryInfoColl) {
            if (supplierentryInfo.get("supplier.id").equals(supplierId) && !supplierentryInfo.getString("tenderstrategy").equals("NEEDBID")) {
                isHideRounds = false;
            }
        }
        return isHideRounds;
    }

    /**
     * 判断上一轮在线评标的来源单据状态是否为C
     *
     * @param oldOnlinebideval
     *            之前轮次在线评标
     * @return
     */
    public boolean getSourceBillStatus(DynamicObject oldOnlinebideval) {
        boolean isHideOldRounds = false;
        String sourcebillstatus = oldOnlinebideval.getString("sourcebillstatus");
        if (sourcebillstatus.equals("C")) {
            isHideOldRounds = true;
        }
        return isHideOldRounds;
    }

    /**
     * 两次开标都不是在线评标时返回false
     *
     * @param bidopen
     * @param oldBidopen
     * @param isHideRounds
     * @return
     */
    public boolean getIsonlineeval(DynamicObject bidopen, DynamicObject oldBidopen, boolean isHideRounds) {
        boolean isonlineeval = bidopen.getBoolean("isonlineeval");
        boolean oldisonlineeval = oldBidopen.getBoolean("isonlineeval");
        if (!isonlineeval && !oldisonlineeval) {
            isHideRounds = false;
        }
        return isHideRounds;
    }

    /**
     * Sums each supplier's item scores per type into a map keyed by supplier id, with BigDecimal
     * entries sumTechnicalSorce and sumCommercialSorce and the last score key seen under
     * columnKey. It walks rows 0 to the totalscore index minus 1 of onlineBidEvalScoreColl,
     * skipping the two type total rows, so the collection must be laid out as getTotalRowIndex
     * describes. In weight mode each score is multiplied by the row weight as stored, e.g. score
     * 80 with weight 30 adds 2400; in standard mode the score is added as is.
     */
    public Map<Long, HashMap<String, Object>> sumSupplierSorce(Long onlinebidevalId, Long sectionId, String scoreMode, DynamicObjectCollection onlineBidEvalScoreColl, String appId) {
        // The key list holds only new id and new score keys, paired per supplier, so
        // previous-round scores are not summed.
        List<String> supplierColumnKeyList = getOnlineBidEvalSupplierColumnKeys(onlinebidevalId, sectionId, appId);

        Map<Long, HashMap<String, Object>> supplierMap = new HashMap<Long, HashMap<String, Object>>();
        Map<String, Integer> totalRowIndexMap = getTotalRowIndex(sectionId, appId);
        int technicalTotalScoreIndex = totalRowIndexMap.get("technicalscore");
        int commercialTotalScoreIndex = totalRowIndexMap.get("commercialscore");
        int scoreIndex = totalRowIndexMap.get("totalscore");
        // 评标内容的count数不能累加技术和商务统计行标量
        int evalItemCount = scoreIndex;
        // With 3 technical and 2 commercial items, technical first, the total rows are at 3 and 6
        // and totalscore is 7, so rows 0 to 2 and 4 to 5 are summed.
        for (int i = 0; i < evalItemCount; i++) {
            if (i != technicalTotalScoreIndex && i != commercialTotalScoreIndex) {
                DynamicObject onlineBidEvalScore = onlineBidEvalScoreColl.get(i);
                int score = 0;
                BigDecimal weight = BigDecimal.ZERO;
                boolean isWeight = false;
                if (ScoreMode.STANDARD.getVal().equals(scoreMode)) {
                    score = onlineBidEvalScore.getInt("score");
                } else {
                    weight = onlineBidEvalScore.getBigDecimal("weight");
                    isWeight = true;
                }
                String type = onlineBidEvalScore.getString("type");
                boolean isTechnical = EvalItemType.TECHNICAL.getAlias().equals(type);

                HashMap<String, Object> supplierScore = new HashMap<String, Object>(16);
                for (int j = 0; j < supplierColumnKeyList.size(); j++) {
                    String columnKey = supplierColumnKeyList.get(j);
                    // An id key switches the accumulator to that supplier, creating zero sums on
                    // first sight; the following score key then adds to it, which relies on each
                    // id key preceding its score key as getOnlineBidEvalSupplierColumnKeys builds
                    // them.
                    if (columnKey.startsWith("supplierid_")) {
                        Long supplierId = onlineBidEvalScore.getLong(columnKey);
                        supplierScore = supplierMap.get(supplierId);
                        if (supplierScore == null) {
                            supplierScore = new HashMap<String, Object>();
                            supplierScore.put("sumCommercialSorce", BigDecimal.ZERO);
                            supplierScore.put("sumTechnicalSorce", BigDecimal.ZERO);
                            supplierMap.put(supplierId, supplierScore);
                        }
                    } else if (columnKey.startsWith("suppscore_")) {
                        BigDecimal suppSorce = onlineBidEvalScore.getBigDecimal(columnKey);
                        if (supplierScore != null) {
                            if (isWeight) {
                                suppSorce = suppSorce.multiply(weight);
                            }
                            if (isTechnical) {
                                supplierScore.put("sumTechnicalSorce", ((BigDecimal) supplierScore.get("sumTechnicalSorce")).add(suppSorce));
                            } else {
                                supplierScore.put("sumCommercialSorce", ((BigDecimal) supplierScore.get("sumCommercialSorce")).add(suppSorce));
                            }
                        }
                        supplierScore.put("columnKey", columnKey);
                    }
                }
            }
        }
        return supplierMap;
    }

    // 获取供应商列分组的动态列key
    public List<String> getOnlineBidEvalSupplierColumnKeys(Long onlinebidevalId, Long sectionId, String appId) {
        String selectFields = "id,entryseq,supplier.id,supplier.number,supplier.name";
        String entryEntity = null;
        if ("bid".equals(appId)) {
            entryEntity = "bid_onlinebideval";
        } else {
            entryEntity = "rebm_onlinebideval";
        }
        DynamicObjectCollection onlineSupplierDetailColl = onlineBidEvalService.listOnlineSupplierDetailBySections(sectionId, selectFields, entryEntity);
        List<String> supplierColumnKeyList = new ArrayList<String>(16);
        for (int i = 0; i < onlineSupplierDetailColl.size(); i++) {
            DynamicObject onlineSupplierDetail = onlineSupplierDetailColl.get(i);
            String supplierNumber = onlineSupplierDetail.getString("supplier.number").toLowerCase();
            supplierNumber = supplierNumber.replace('.', '_');
            String newSupplierIdKey = "supplierid_" + supplierNumber + KEY_NEW;
            String newSuppScoreKey = "suppscore_" + supplierNumber + KEY_NEW;
            supplierColumnKeyList.add(newSupplierIdKey);
            supplierColumnKeyList.add(newSuppScoreKey);
        }
        return supplierColumnKeyList;
    }

    // 获取供应商列分组的动态列key，含上一轮分值列
    public List<String> getOnlineBidEvalSupplierColumnKeysIncludeOld(Long onlinebidevalId, Long sectionId, String appId) {
        String selectFields = "id,entryseq,supplier.id,supplier.number,supplier.name";
        String entryEntity = null;
        if ("bid".equals(appId)) {
            entryEntity = "bid_onlinebideval";
        } else {
            entryEntity = "rebm_onlinebideval";
        }
        DynamicObjectCollection onlineSupplierDetailColl = onlineBidEvalService.listOnlineSupplierDetailBySections(sectionId, selectFields, entryEntity);
        List<String> supplierColumnKeyList = new ArrayList<String>(16);
        for (int i = 0; i < onlineSupplierDetailColl.size(); i++) {
            DynamicObject onlineSupplierDetail = onlineSupplierDetailColl.get(i);
            String supplierNumber = onlineSupplierDetail.getString("supplier.number").toLowerCase();
            supplierNumber = supplierNumber.replace('.', '_');
            String newSupplierIdKey = "supplierid_" + supplierNumber + KEY_NEW;
            String newSuppScoreKey = "suppscore_" + supplierNumber + KEY_NEW;
            supplierColumnKeyList.add(newSupplierIdKey);
            supplierColumnKeyList.add(newSuppScoreKey);
            String oldSupplierScoreKey = "suppscore_" + supplierNumber + KEY_OLD;
            supplierColumnKeyList.add(oldSupplierScoreKey);

        }
        return supplierColumnKeyList;
    }

    // 获取供应商
    public DynamicObjectCollection getOnlineBidEvalSupplier(Long onlinebidevalId, Long sectionId, String appId) {
        String selectFields = "id,entryseq,supplier.id,supplier.number,supplier.name";
        String entryEntity = null;
        if ("bid".equals(appId)) {
            entryEntity = "bid_onlinebideval";
        } else {
            entryEntity = "rebm_onlinebideval";
        }
        DynamicObjectCollection onlineSupplierDetailColl = onlineBidEvalService.listOnlineSupplierDetailBySections(sectionId, selectFields, entryEntity);
        return onlineSupplierDetailColl;
    }

    // 获取在线评标Score的DynamicColumnKeys
    public List<String> getOnlineBidEvalScoreColumnKeys(Long onlinebidevalId, Long sectionId, String scoreMode, String appId) {
        List<String> columnKeys = this.getOnlineBidEvalSupplierColumnKeys(onlinebidevalId, sectionId, appId);
        columnKeys.add("evalitemid");
        columnKeys.add("type");
        columnKeys.add("item");
        columnKeys.add("standard");
        if (ScoreMode.STANDARD.getVal().equals(scoreMode)) {
            columnKeys.add("score");
        } else {
            columnKeys.add("weight");
        }
        return columnKeys;
    }

    // 获取在线评标Score的DynamicColumnKeys，含上一轮分值列
    public List<String> getOnlineBidEvalScoreColumnKeysIncludeOld(Long onlinebidevalId, Long sectionId, String scoreMode, String appId) {

        // Same layout as getOnlineBidEvalScoreColumnKeys, except that each supplier also
        // contributes its old score key.
        List<String> columnKeys = this.getOnlineBidEvalSupplierColumnKeysIncludeOld(onlinebidevalId, sectionId, appId);
        columnKeys.add("evalitemid");
        columnKeys.add("type");
        columnKeys.add("item");
        columnKeys.add("standard");
        if (ScoreMode.STANDARD.getVal().equals(scoreMode)) {
            columnKeys.add("score");
        } else {
            columnKeys.add("weight");
        }
        return columnKeys;
    }

    // 从数据库中获取供应商总分
    public Map<String, LinkedHashMap<String, Object>> getSupplierTotalScoreByDataBase(Long onlinebidevalId, Long sectionId, String appId) {
        String selectFields = "id,entryseq,technicalscore,commercialscore,totalscore,supplier.id,supplier.number,supplier.name";
        String entryEntity = null;
        if ("bid".equals(appId)) {
            entryEntity = "bid_onlinebideval";
        } else {
            entryEntity = "rebm_onlinebideval";
        }
        DynamicObjectCollection onlineSupplierDetailColl = onlineBidEvalService.listOnlineSupplierDetailBySections(sectionId, selectFields, entryEntity);
        Map<String, LinkedHashMap<String, Object>> totalRowMap = new LinkedHashMap<String, LinkedHashMap<String, Object>>();
        LinkedHashMap<String, Object> technicalScoreRow = new LinkedHashMap<String, Object>();
        totalRowMap.put("technicalscore", technicalScoreRow);
        LinkedHashMap<String, Object> commercialScoreRow = new LinkedHashMap<String, Object>();
        totalRowMap.put("commercialscore", commercialScoreRow);
        LinkedHashMap<String, Object> scoreRow = new LinkedHashMap<String, Object>();
        totalRowMap.put("totalscore", scoreRow);
        // 当前在线评标
        DynamicObject onlineBidEval = BusinessDataServiceHelper.loadSingle(onlinebidevalId, entryEntity);
        // 上一轮的在线评标id
        long sourceBillId = onlineBidEval.getLong("sourcebillid");
        // 获取当前section的名称
        String sectionName = "";
        for (DynamicObject bidSectionRow : onlineBidEval.getDynamicObjectCollection("bidsection")) {
            if (bidSectionRow.getLong("id") == sectionId) {
                sectionName = bidSectionRow.getString("sectionname");
                break;
            }
        }
        // 按项目、评标专家、评标类型查找其他在线评标单，有来源单时只取来源单
        Object bidprojectid = onlineBidEval.getDynamicObject("bidproject").getPkValue();
        // Filter for the fallback search; it is replaced entirely when a source bill exists, so
        // then no project, evaluator or evaluation type condition applies.
        QFilter qFilter = new QFilter("bidproject", "=", bidprojectid).and("id", "!=", onlinebidevalId).and("bidevaluator.id", "=", onlineBidEval.getDynamicObject("bidevaluator").getPkValue())
            .and("evaltype", "=", onlineBidEval.getString("evaltype"));
        if (sourceBillId != 0 && QueryServiceHelper.exists(entryEntity, sourceBillId)) {
            qFilter = new QFilter("id", "=", sourceBillId);
        }
        // Sorted newest first by createtime, so index 0 is the bill compared with; with a source
        // bill the array holds at most that bill.
        DynamicObject[] oldOnlineBIdEvalArray = BusinessDataServiceHelper.load(entryEntity,
                "id,billstatus,bidsection,bidsection.id,bidsection.sectionname,bidopenid,sourcebillstatus,createtime", qFilter.toArray(), "createtime desc");
        // 是否读取来之前的数据
        boolean isLoadScore = false;
        // 判断上一单的状态
        boolean isLastOnlineEvalIsC = false;
        // 两次在线评标的开标
        boolean isBidOpenOnlineNotChange = false;
        if (oldOnlineBIdEvalArray != null && oldOnlineBIdEvalArray.length > 0) {
            DynamicObject oldOnlineBidEval = oldOnlineBIdEvalArray[0];
            isLastOnlineEvalIsC = getSourceBillStatus(oldOnlineBidEval);
            isBidOpenOnlineNotChange = comBidOpenEvalInfo(onlineBidEval, oldOnlineBidEval);
            isLoadScore = isLastOnlineEvalIsC && isBidOpenOnlineNotChange;
        }
        for (int i = 0; i < onlineSupplierDetailColl.size(); i++) {
            DynamicObject onlineSupplierDetail = onlineSupplierDetailColl.get(i);
            Long supplierId = onlineSupplierDetail.getLong("supplier.id");
            String supplierNumber = onlineSupplierDetail.getString("supplier.number").toLowerCase();
            supplierNumber = supplierNumber.replace('.', '_');
            String newSupplierIdKey = "supplierid_" + supplierNumber + KEY_NEW;
            String newSuppScoreKey = "suppscore_" + supplierNumber + KEY_NEW;
            BigDecimal technicalScore = onlineSupplierDetail.getBigDecimal("technicalscore");
            BigDecimal commercialScore = onlineSupplierDetail.getBigDecimal("commercialscore");
            BigDecimal totalScore = onlineSupplierDetail.getBigDecimal("totalscore");
            // 供应商标识
            technicalScoreRow.put(newSupplierIdKey, supplierId);
            commercialScoreRow.put(newSupplierIdKey, supplierId);
            scoreRow.put(newSupplierIdKey, supplierId);
            // 当前单据的实际供应商分数
            technicalScoreRow.put(newSuppScoreKey, technicalScore);
            commercialScoreRow.put(newSuppScoreKey, commercialScore);
            scoreRow.put(newSuppScoreKey, totalScore);
        }
        // 找到上一轮的在线评标和当前在线评标相同的section
        if (oldOnlineBIdEvalArray == null || oldOnlineBIdEvalArray.length == 0) {
            return totalRowMap;
        }
        // Stays 0 when the previous bill has no same-named section, and the supplier query then
        // uses section 0.
        long oldBidSectionId = 0;
        DynamicObject oldOnlineBidEval = oldOnlineBIdEvalArray[0];
        DynamicObjectCollection bidSectionColl = oldOnlineBidEval.getDynamicObjectCollection("bidsection");
        for (DynamicObject bidSectionRow : bidSectionColl) {
            if (StringUtils.equals(sectionName, bidSectionRow.getString("sectionname"))) {
                oldBidSectionId = bidSectionRow.getLong("id");
                break;
            }
        }
        // 上一轮的在线评标产生的供应商
        DynamicObjectCollection oldOnlineSupplierDetailColl = onlineBidEvalService.listOnlineSupplierDetailBySections(oldBidSectionId, selectFields, entryEntity);
        // The three old rows are added to the result as empty maps; the loop below writes previous
        // values into the current rows under old keys.
        LinkedHashMap<String, Object> oldtechnicalScoreRow = new LinkedHashMap<String, Object>();
        totalRowMap.put("oldtechnicalscore", oldtechnicalScoreRow);
        LinkedHashMap<String, Object> oldcommercialScoreRow = new LinkedHashMap<String, Object>();
        totalRowMap.put("oldcommercialscore", oldcommercialScoreRow);
        LinkedHashMap<String, Object> oldscoreRow = new LinkedHashMap<String, Object>();
        totalRowMap.put("oldtotalscore", oldscoreRow);
        for (DynamicObject oldonlineSupplierDetail : oldOnlineSupplierDetailColl) {
            Long supplierId = oldonlineSupplierDetail.getLong("supplier.id");
            String supplierNumber = oldonlineSupplierDetail.getString("supplier.number").toLowerCase();
            supplierNumber = supplierNumber.replace('.', '_');
            String oldSupplierIdKey = "supplierid_" + supplierNumber + KEY_OLD;
            String oldSuppScoreKey = "suppscore_" + supplierNumber + KEY_OLD;
            BigDecimal oldtechnicalScore = oldonlineSupplierDetail.getBigDecimal("technicalscore");
            BigDecimal oldcommercialScore = oldonlineSupplierDetail.getBigDecimal("commercialscore");
            BigDecimal oldtotalScore = oldonlineSupplierDetail.getBigDecimal("totalscore");
            // 供应商标识
            technicalScoreRow.put(oldSupplierIdKey, supplierId);
            commercialScoreRow.put(oldSupplierIdKey, supplierId);
            scoreRow.put(oldSupplierIdKey, supplierId);
            if (oldOnlineBIdEvalArray.length != 0) {
                // Old totals are copied only when isLoadScore holds, which already requires status
                // C. For an UNNEEDBID supplier the previous totals also replace the current ones
                // in the new column, so a previous total of 85 appears in both columns.
                if (oldOnlineBIdEvalArray[0].getString("sourcebillstatus").equals("C") && isLoadScore) {
                    // 上一轮的在线评标评分明细的实际供应商分数
                    technicalScoreRow.put(oldSuppScoreKey, oldtechnicalScore);
                    commercialScoreRow.put(oldSuppScoreKey, oldcommercialScore);
                    scoreRow.put(oldSuppScoreKey, oldtotalScore);
                    // 判断当前供应商在招标发布中的投标策略
                    String tenderstrategy = isTenderstrategy(supplierId, onlineBidEval, sectionName);
                    String newSuppScoreKey = "suppscore_" + supplierNumber + KEY_NEW;
                    if (!StringUtils.isEmpty(tenderstrategy) && "UNNEEDBID".equals(tenderstrategy)) {
                        technicalScoreRow.put(newSuppScoreKey, oldtechnicalScore);
                        commercialScoreRow.put(newSuppScoreKey, oldcommercialScore);
                        scoreRow.put(newSuppScoreKey, oldtotalScore);
                    }
                }
            } else {
                technicalScoreRow.put(oldSuppScoreKey, BigDecimal.ZERO);
                commercialScoreRow.put(oldSuppScoreKey, BigDecimal.ZERO);
                scoreRow.put(oldSuppScoreKey, BigDecimal.ZERO);
            }
        }

        return totalRowMap;
    }

    // 获取在线评标Score的总行行号（技术、商务、总分）
    public Map<String, Integer> getTotalRowIndex(Long sectionId, String appId) {
        Map<String, Integer> totalRowIndexMap = new HashMap<String, Integer>();
        // 技术、商务评标项个数
        int technicalItemCount = onlineBidEvalService.getTypeItemCount(sectionId, EvalItemType.TECHNICAL.getVal());
        int commercialItemCount = onlineBidEvalService.getTypeItemCount(sectionId, EvalItemType.COMMERCIAL.getVal());
        // 先判断技术优先
        boolean isTechFirst = checkIsTechFirst(sectionId, appId);
        // 先技术的话，技术总分在前，商务总分在后，行号从0开始
        int technicalTotalScoreIndex = -1;
        int commercialTotalScoreIndex = -1;
        if (isTechFirst) {
            if (technicalItemCount > 0) {
                technicalTotalScoreIndex = technicalItemCount;
            }
            if (commercialItemCount > 0) {
                commercialTotalScoreIndex = technicalItemCount + commercialItemCount;
                // 如果有技术，commercialTotalScoreIndex再基础上加1
                if (technicalTotalScoreIndex > 0) {
                    commercialTotalScoreIndex++;
                }
            }
        } else {
            if (commercialItemCount > 0) {
                commercialTotalScoreIndex = commercialItemCount;
            }
            if (technicalItemCount > 0) {
                technicalTotalScoreIndex = commercialItemCount + technicalItemCount;
                // 如果有商务，technicalTotalScoreIndex再基础上加1
                if (commercialTotalScoreIndex > 0) {
                    technicalTotalScoreIndex++;
                }
            }
        }
        // The grand total row follows every item row and each existing type total row.
        int scoreIndex = technicalItemCount + commercialItemCount;

        if (technicalTotalScoreIndex > 0) {
            scoreIndex++;
        }
        if (commercialTotalScoreIndex > 0) {
            scoreIndex++;
        }
        totalRowIndexMap.put("technicalscore", technicalTotalScoreIndex);
        totalRowIndexMap.put("commercialscore", commercialTotalScoreIndex);
        totalRowIndexMap.put("totalscore", scoreIndex);
        return totalRowIndexMap;
    }

    /**
     * 检查是否先技术后商务
     * 
     * @param sectionId
     * @param appId
     * @return
     */
    public boolean checkIsTechFirst(long sectionId, String appId) {
        boolean isTechFirst = true;
        String scoreDetailSelectFields = "id,entryseq,score,type,evalItem.id,supplier.id,supplier.number";
        // 获取在线评分明细
        DynamicObjectCollection onlineScoreDetailColl = onlineBidEvalService.listOnlineScoreDetailBySections(sectionId, scoreDetailSelectFields, appId);
        if (onlineScoreDetailColl != null && onlineScoreDetailColl.size() > 0) {
            DynamicObject onlineScoreDetail = onlineScoreDetailColl.get(0);
            String type = onlineScoreDetail.getString("type");
            if (EvalItemType.TECHNICAL.getVal().equals(type)) {
                isTechFirst = true;
            } else if (EvalItemType.COMMERCIAL.getVal().equals(type)) {
                isTechFirst = false;
            }
        }
        return isTechFirst;
    }

}
