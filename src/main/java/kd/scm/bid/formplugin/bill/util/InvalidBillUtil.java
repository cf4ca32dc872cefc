/*
 * Invalidates, and later restores, the bills of a bid project's later steps when a supplier
 * invitation is revised. invalidLaterBillByCurrentStep and validLaterBillByCurrentStep both ask
 * getAllInvalidStep which steps are affected. They then dispatch each step: the invitation step
 * goes to invalidSupplierInvitation or validSupplierInvitation, and every other step goes to
 * invalidOtherBill or validOtherBill with a fixed entity name. Invalidating copies a bill's
 * billstatus into sourcebillstatus before overwriting it (decision bills excepted), and restoring
 * through updateCurrentBill copies it back and clears it. handleInvitedQty moves my-tender
 * statuses and supplier invited counts up or down, and toChinese writes round numbers for publish
 * bills.
 */
package kd.scm.bid.formplugin.bill.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.basedata.serviceImpl.SupplierStatisticServiceImpl;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.bill.IQuestionClarifyService;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.QuestionClarifyServiceImpl;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.MyTenderStatus;

/**
 * All members are static, so callers use the class without an instance and no per-call state is
 * kept between calls.
 */
public class InvalidBillUtil {

    /**
     * Shared by invalidOtherBill, which passes true, and updateCurrentBill, which passes false;
     * both pass a bill primary key and an app id taken from the entity type prefix.
     */
    protected static final IQuestionClarifyService clarifyService = new QuestionClarifyServiceImpl();

    /**
     * 标记废弃单据
     *
     * @param bidProject                  项目
     * @param sourceSupplierInvitationId
     * @param supplierInvitationId        邀请单据
     * @param bidPublishId                发标id
     * @param currentStep
     */
    public static void invalidLaterBillByCurrentStep(DynamicObject bidProject, Object sourceSupplierInvitationId, Object supplierInvitationId, Object bidPublishId, BidStepEnum currentStep) {
        // A null project or step makes the call a no-op; nothing is loaded or saved.
        if (bidProject == null) {
            return;
        }
        if (currentStep == null) {
            return;
        }
        //获取所有需要废弃的环节
        List<BidStepEnum> invalidBillList = getAllInvalidStep(currentStep);
        // Steps come in BidStepEnum declaration order, so bills are invalidated in that order; a
        // step with no case below is skipped.
        if (!CollectionUtils.isEmpty(invalidBillList)) {
            for (BidStepEnum billName : invalidBillList) {
                switch (billName) {
                    case SupplierInvitation:
                        // invalidSupplierInvitation acts only if the new invitation is in AUDITED
                        // status.
                        invalidSupplierInvitation(bidProject.getPkValue(), supplierInvitationId, sourceSupplierInvitationId);
                        break;
                    case BidPublish:
                        // The source invitation id is passed as the filter id, so later bills are
                        // found by the invitation they were created from; bidPublishId is used
                        // only when that id is null.
                        invalidOtherBill(bidProject.getPkValue(), sourceSupplierInvitationId, "bid_bidpublish", bidPublishId);
                        break;
                    case BidOpen:
                        invalidOtherBill(bidProject.getPkValue(), sourceSupplierInvitationId, "bid_bidopen", bidPublishId);
                        break;
                    case BidEvaluation:
                        // Evaluation covers two entities, the offline and the online evaluation
                        // bills, each invalidated separately with the same ids.
                        invalidOtherBill(bidProject.getPkValue(), sourceSupplierInvitationId, "bid_bidevaluation", bidPublishId);
                        invalidOtherBill(bidProject.getPkValue(), sourceSupplierInvitationId, "bid_onlinebideval", bidPublishId);
                        break;
                    case BidDecision:
                        // Decision bills are found by project and status alone, whatever ids are
                        // passed.
                        invalidOtherBill(bidProject.getPkValue(), sourceSupplierInvitationId, "bid_decision", bidPublishId);
                        break;
                }
            }
        }
    }

    /**
     * 还原废弃单据
     *
     * @param bidProject
     * @param sourceSupplierInvitationId
     * @param supplierInvitationId
     * @param currentStep
     */
    public static void validLaterBillByCurrentStep(DynamicObject bidProject, Object sourceSupplierInvitationId, Object supplierInvitationId, BidStepEnum currentStep, Object bidpublishId) {
        // A null project or step makes the restore a no-op.
        if (bidProject == null) {
            return;
        }
        if (currentStep == null) {
            return;
        }
        //获取所有需要取消废弃的环节
        List<BidStepEnum> invalidBillList = getAllInvalidStep(currentStep);
        // The same step list as invalidation is used, so a restore touches the same steps an
        // invalidation with the same currentStep touched.
        if (!CollectionUtils.isEmpty(invalidBillList)) {
            for (BidStepEnum billName : invalidBillList) {
                switch (billName) {
                    case SupplierInvitation:
                        // Both invitation ids are needed; validSupplierInvitation returns early if
                        // either is null.
                        validSupplierInvitation(supplierInvitationId, sourceSupplierInvitationId);
                        break;
                    case BidPublish:
                        // Unlike invalidation, the new invitation id is passed; validOtherBill
                        // reads that invitation's sourcebillid to find the bills.
                        validOtherBill(bidProject.getPkValue(), supplierInvitationId, "bid_bidpublish", bidpublishId);
                        break;
                    case BidOpen:
                        validOtherBill(bidProject.getPkValue(), supplierInvitationId, "bid_bidopen", bidpublishId);
                        break;
                    case BidEvaluation:
                        validOtherBill(bidProject.getPkValue(), supplierInvitationId, "bid_bidevaluation", bidpublishId);

                        validOtherBill(bidProject.getPkValue(), supplierInvitationId, "bid_onlinebideval", bidpublishId);
                        break;
                    case BidDecision:
                        validOtherBill(bidProject.getPkValue(), supplierInvitationId, "bid_decision", bidpublishId);
                        break;
                }
            }
        }
    }


    /**
     * 获取所有需要废弃的环节
     *
     * @param currentStep
     * @return
     */
    public static List<BidStepEnum> getAllInvalidStep(BidStepEnum currentStep) {
        List<BidStepEnum> invalidBillList = new ArrayList<BidStepEnum>();
        // Visits each constant once in declaration order; the returned list is never null.
        for (BidStepEnum key : BidStepEnum.values()) {
            // 第二环节始终加入，其余只取当前环节之后的
            if (key.getIndex() == 2 || currentStep.getIndex() < key.getIndex()) {
                // Example: with currentStep at index 3, the list holds the index-2 step plus every
                // step whose index is 4 or more; the index-2 step is never added twice.
                invalidBillList.add(key);
            }
        }
        return invalidBillList;
    }

    /**
     * 废弃其他环节单据
     *
     * @param bidProjectPk
     * @param supplierInvitationId
     * @param entityName
     * @param bidPublishId
     */
    public static void invalidOtherBill(Object bidProjectPk, Object supplierInvitationId, String entityName, Object bidPublishId) {
        QFilter[] qFilters;
        // Publish bills get INVALID and all other bills INVALIDXX; the query excludes bills
        // already in that status, so they are not processed again.
        String invalidBillStatus = entityName.endsWith("bidpublish") ? BillStatusEnum.INVALID.getVal() : BillStatusEnum.INVALIDXX.getVal();
        // Without an invitation id, bills are matched by publish id; with one, by
        // supplierinvitationid parsed as a Long, which throws NumberFormatException if its text is
        // not a number.
        if (supplierInvitationId == null) {
            if (!entityName.endsWith("decision")) {
                qFilters = new QFilter[]{new QFilter("bidproject.id", "=", bidProjectPk), new QFilter("bidpublishid", "=", bidPublishId), new QFilter("billstatus", "!=", invalidBillStatus)};
            } else {
                qFilters = new QFilter[]{new QFilter("bidproject.id", "=", bidProjectPk), new QFilter("billstatus", "!=", invalidBillStatus)};
            }
        } else {
            if (!entityName.endsWith("decision")) {
                qFilters = new QFilter[]{new QFilter("bidproject.id", "=", bidProjectPk), new QFilter("supplierinvitationid", "=", Long.parseLong(supplierInvitationId.toString())), new QFilter("billstatus", "!=", invalidBillStatus)};
            } else {
                qFilters = new QFilter[]{new QFilter("bidproject.id", "=", bidProjectPk), new QFilter("billstatus", "!=", invalidBillStatus)};
            }
        }

        String selectProperties = "id,entitytypeid,billstatus,bidpublishid";
        //评标单按邀请函id（字符串）过滤
        if ("bid_bidevaluation".equals(entityName) && supplierInvitationId != null) {
            // Evaluation bills store the invitation id as text, so the Long filter built above is
            // replaced here by a string comparison.
            qFilters = new QFilter[]{new QFilter("bidproject.id", "=", bidProjectPk), new QFilter("supplierinvitationid", "=", supplierInvitationId.toString()), new QFilter("billstatus", "!=", invalidBillStatus)};
        }
        // Each row carries its own entitytypeid, which is used below to reload the bill in full
        // and to pick the app id.
        DynamicObject[] tempList = BusinessDataServiceHelper.load(entityName, selectProperties, qFilters);

        // Declared outside the loop, so publish ids collected for one bill also raise the rounds
        // of the bills processed after it in the same call.
        TreeSet<String> publishIdSet = new TreeSet<>();
        if (tempList != null && tempList.length > 0) {
            List<DynamicObject> currentBillList = new ArrayList<>(10);
            for (DynamicObject temp : tempList) {

                String entityTypeId = temp.getString("entitytypeid");
                DynamicObject currentBill = BusinessDataServiceHelper.loadSingle(temp.getPkValue(), entityTypeId);
                // A bill that cannot be reloaded ends the whole method, so none of the bills
                // collected so far are saved.
                if (currentBill == null) {
                    return;
                }
                // The app id comes from the entity type prefix: rebm for rebm types, bid for
                // everything else.
                String appId = entityTypeId.startsWith("rebm") ? "rebm" : "bid";
                // Called for every loaded bill, whatever its entity, before its status is changed.
                clarifyService.autiAndunAutiInvalidByProject((Long) temp.getPkValue(), appId, true);
                QFilter[] qFilterList = null;
                // Each branch finds bills of the same project invalidated earlier, skipping those
                // whose saved status was DISBEGIN; evaluations also match evaltype, and online
                // evaluations also the same evaluator.
                if (entityName.endsWith("onlinebideval")) {
                    qFilterList = new QFilter[]{new QFilter("bidproject.id", "=", bidProjectPk), new QFilter("billstatus", "=", BillStatusEnum.INVALIDXX.getVal()), new QFilter("sourcebillstatus", "!=", BillStatusEnum.DISBEGIN.getVal()),
                            new QFilter("bidevaluator", "=", currentBill.getDynamicObject("bidevaluator").getPkValue()),
                            new QFilter("evaltype", "=", currentBill.getString("evaltype"))};
                } else if (entityName.endsWith("bidevaluation")) {
                    //根据评标类型分别添加标识
                    qFilterList = new QFilter[]{new QFilter("bidproject.id", "=", bidProjectPk), new QFilter("billstatus", "=", BillStatusEnum.INVALIDXX.getVal()), new QFilter("sourcebillstatus", "!=", BillStatusEnum.DISBEGIN.getVal()),
                            new QFilter("evaltype", "=", currentBill.getString("evaltype"))};
                } else if (entityName.endsWith("bidpublish")) {
                    // Publish history is searched with INVALID, the status publish bills receive
                    // below.
                    qFilterList = new QFilter[]{new QFilter("bidproject.id", "=", bidProjectPk), new QFilter("sourcebillstatus", "!=", BillStatusEnum.DISBEGIN.getVal()), new QFilter("billstatus", "=", BillStatusEnum.INVALID.getVal())};
                } else if (entityName.endsWith("bidopen")) {
                    qFilterList = new QFilter[]{new QFilter("bidproject.id", "=", bidProjectPk), new QFilter("sourcebillstatus", "!=", BillStatusEnum.DISBEGIN.getVal()), new QFilter("billstatus", "=", BillStatusEnum.INVALIDXX.getVal())};
                } else if (entityName.endsWith("decision")) {
                    // Decision bills have no sourcebillstatus filter because this method never
                    // stores one for them.
                    qFilterList = new QFilter[]{new QFilter("bidproject.id", "=", bidProjectPk), new QFilter("billstatus", "=", BillStatusEnum.INVALIDXX.getVal())};
                }

                // Only id and bidpublishid are read, which is all the rounds count below needs.
                DynamicObject[] invalidDataArray = BusinessDataServiceHelper.load(entityTypeId, "id,bidpublishid", qFilterList);

                if (!entityName.endsWith("decision")) { // 计算轮次

                    // A bill still in DISBEGIN gets rounds -1 instead of a counted round.
                    if (BillStatusEnum.DISBEGIN.getVal().equals(currentBill.getString("billStatus"))) {
                        currentBill.set("rounds", -1);
                    } else {
                        // 固定算法，计算废轮次
                        for (DynamicObject invalidData : invalidDataArray) {
                            if (!entityName.endsWith("bidpublish")) {
                                // For non-publish bills a round is a distinct publish id among
                                // invalidated bills other than this bill's own; for publish bills
                                // each invalidated publish bill is a round. The TreeSet drops
                                // duplicates, so bills sharing one publish id count once.
                                if (!temp.getString("bidpublishid").equals(invalidData.getString("bidpublishid"))) {
                                    publishIdSet.add(invalidData.getString("bidpublishid"));
                                }
                            } else {
                                publishIdSet.add(invalidData.getString("id"));
                            }
                        }
                        // 回写回去
                        int rounds = publishIdSet == null ? 1 : publishIdSet.size() + 1;
                        // Example: two earlier invalidated publish bills with ids A and B give a
                        // set of size 2, so this bill gets rounds 3 and its listrounds text uses
                        // toChinese("3").
                        currentBill.set("rounds", rounds);

                        String listRounds = "";
                        if (entityName.endsWith("bidpublish")) {
                            // The localized pattern's single %s receives the Chinese numeral for
                            // the round.
                            listRounds = String.format(ResManager.loadKDString("第%s轮发标", "InvalidBillUtil_41", "scm-bid-formplugin", new Object[0]), toChinese(rounds + ""));
                        }
                        if (entityName.endsWith("bidpublish")) {
                            currentBill.set("listrounds", listRounds);
                        }
                    }
                    // The current status is kept in sourcebillstatus before being overwritten;
                    // updateCurrentBill restores billstatus from it, so this has to happen before
                    // the assignment below.
                    currentBill.set("sourcebillstatus", currentBill.getString("billstatus"));
                }

                if (entityName.endsWith("bidpublish")) {
                    currentBill.set("billstatus", BillStatusEnum.INVALID.getVal());// 废标
                } else {
                    currentBill.set("billstatus", BillStatusEnum.INVALIDXX.getVal());// 废弃
                }

                // Bills are only collected here; nothing is written until the batch save after the
                // loop.
                currentBillList.add(currentBill);
            }

            if (!CollectionUtils.isEmpty(currentBillList)) {
                DynamicObject[] currentArray = new DynamicObject[currentBillList.size()];
                currentBillList.toArray(currentArray);
                // All changed bills are written in a single save call.
                SaveServiceHelper.save(currentArray);
            }
        }
    }

    /**
     * 还原其他环节单据 发标需要独立
     *
     * @param bidProjectPk
     * @param supplierInvitationId
     * @param entityName
     * @param bidpublishId
     */
    public static void validOtherBill(Object bidProjectPk, Object supplierInvitationId, String entityName, Object bidpublishId) {
        // Unlike invalidation, status is not part of these filters, so the newest matching bill is
        // restored whatever its current status.
        QFilter[] qFilters = null;
        if (supplierInvitationId != null) {
            // The new invitation is always loaded from bid_supplierinvitation; its sourcebillid is
            // matched against the bills' supplierinvitationid, the column invalidation filtered
            // on.
            DynamicObject currentBill = BusinessDataServiceHelper.loadSingle(supplierInvitationId, "bid_supplierinvitation");
            if (!entityName.endsWith("decision")) {
                // A publish id takes priority over the invitation: publish bills are then found by
                // their own id and other bills by bidpublishid.
                if (bidpublishId != null) {
                    if (!entityName.endsWith("publish")) {
                        qFilters = new QFilter[]{new QFilter("bidproject.id", "=", bidProjectPk), new QFilter("bidpublishid", "=", bidpublishId)};
                    } else {
                        // 发标
                        qFilters = new QFilter[]{new QFilter("id", "=", bidpublishId)};
                    }
                } else {
                    //评标单据查询
                    if (entityName.endsWith("bidevaluation")) {
                        // Evaluation bills compare the id as text and the others as a Long, as in
                        // invalidOtherBill.
                        qFilters = new QFilter[]{new QFilter("bidproject.id", "=", bidProjectPk), new QFilter("supplierinvitationid", "=", currentBill.getString("sourcebillid"))};
                    } else {
                        qFilters = new QFilter[]{new QFilter("bidproject.id", "=", bidProjectPk), new QFilter("supplierinvitationid", "=", currentBill.getLong("sourcebillid"))};
                    }
                }
            } else {
                // Decision bills are matched by project alone.
                qFilters = new QFilter[]{new QFilter("bidproject.id", "=", bidProjectPk)};
            }
        } else {
            if (!entityName.endsWith("decision")) {
                // Without an invitation, non-decision bills are matched by project and publish id
                // only.
                qFilters = new QFilter[]{new QFilter("bidproject.id", "=", bidProjectPk), new QFilter("bidpublishid", "=", bidpublishId)};
            } else {
                qFilters = new QFilter[]{new QFilter("bidproject.id", "=", bidProjectPk)};
            }
        }

        //取开标方式
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectPk, "bid_project");
        // An empty value or UNIONOPEN means one combined open or evaluation bill; any other value
        // restores the technical and business bills separately.
        String bidOpenType = bidProject.getString("bidopentype");

        if (qFilters != null) {

            // 开标环节，技术、经济开标单分别还原
            if (entityName.endsWith("open")) { // 开标单
                if (StringUtils.isNotEmpty(bidOpenType) && !bidOpenType.equals("UNIONOPEN")) {
                    // The filter array is copied with one extra slot, and the same slot is reused
                    // for the technical and then the business filter, leaving qFilters unchanged.
                    int index = qFilters.length;
                    QFilter[] qOpFilters = Arrays.copyOf(qFilters, index + 1);
                    qOpFilters[index] = new QFilter("opentype", "=", "TECHNICAL");

                    // Sorted by createtime descending, so element 0 is the newest bill of that
                    // type and only it is restored.
                    DynamicObject[] openBillTechArrays = BusinessDataServiceHelper.load(entityName, "id,entitytypeid,billstatus,opentype", qOpFilters, "createtime desc");
                    if (openBillTechArrays.length > 0) {
                        updateCurrentBill(openBillTechArrays[0], entityName);
                    }

                    // Overwrites the technical filter in the shared slot rather than adding a
                    // second one.
                    qOpFilters[index] = new QFilter("opentype", "=", "BUSSINESS");
                    DynamicObject[] openBillBussArrays = BusinessDataServiceHelper.load(entityName, "id,entitytypeid,billstatus,opentype", qOpFilters, "createtime desc");
                    if (openBillBussArrays.length > 0) {
                        updateCurrentBill(openBillBussArrays[0], entityName);
                    }
                } else {
                    // Combined opening: only the newest matching open bill is restored.
                    DynamicObject[] currentBillInfoArrays = BusinessDataServiceHelper.load(entityName, "id,entitytypeid,billstatus", qFilters, "createtime desc");
                    if (currentBillInfoArrays.length > 0) {
                        updateCurrentBill(currentBillInfoArrays[0], entityName);
                    }
                }
            } else if (entityName.endsWith("publish")) { // 发标
                // When both an invitation id and a publish id are given, the filter is the publish
                // bill's own id, so at most one bill matches.
                DynamicObject[] currentBillInfoArrays = BusinessDataServiceHelper.load(entityName, "id,entitytypeid,billstatus", qFilters, "createtime desc");
                if (currentBillInfoArrays.length > 0) {
                    updateCurrentBill(currentBillInfoArrays[0], entityName);
                }
            } else if (entityName.endsWith("evaluation")) { // 评标单
                if (StringUtils.isNotEmpty(bidOpenType) && !bidOpenType.equals("UNIONOPEN")) {
                    int index = qFilters.length;
                    QFilter[] qOpFilters = Arrays.copyOf(qFilters, index + 1);

                    // Evaluations are split on evaltype in the same way opening is split on
                    // opentype.
                    qOpFilters[index] = new QFilter("evaltype", "=", "TECHNICAL");
                    DynamicObject[] evaBillTechArrays = BusinessDataServiceHelper.load(entityName, "id,entitytypeid,billstatus", qOpFilters, "createtime desc");
                    if (evaBillTechArrays.length > 0) {
                        updateCurrentBill(evaBillTechArrays[0], entityName);
                    }

                    qOpFilters[index] = new QFilter("evaltype", "=", "BUSSINESS");
                    DynamicObject[] evaBillBussArrays = BusinessDataServiceHelper.load(entityName, "id,entitytypeid,billstatus", qOpFilters, "createtime desc");
                    if (evaBillBussArrays.length > 0) {
                        updateCurrentBill(evaBillBussArrays[0], entityName);
                    }
                } else {
                    DynamicObject[] currentBillInfoArrays = BusinessDataServiceHelper.load(entityName, "id,entitytypeid,billstatus", qFilters, "createtime desc");
                    if (currentBillInfoArrays.length > 0) {
                        updateCurrentBill(currentBillInfoArrays[0], entityName);
                    }
                }
            } else if (entityName.endsWith("onlinebideval")) {
                if (StringUtils.isNotEmpty(bidOpenType) && !bidOpenType.equals("UNIONOPEN")) {
                    int index = qFilters.length;
                    QFilter[] qOpFilters = Arrays.copyOf(qFilters, index + 1);
                    qOpFilters[index] = new QFilter("opentype", "=", "TECHNICAL");
                    // Online evaluations are found through the opening: the newest bid_bidopen
                    // bill of each open type is located with the same filters. Then every online
                    // evaluation whose bidopenid is that opening is restored, not only the newest.
                    DynamicObject[] openBillTechArrays = BusinessDataServiceHelper.load("bid_bidopen", "id,entitytypeid,billstatus", qOpFilters, "createtime desc");
                    if (openBillTechArrays.length > 0) {
                        DynamicObject openBillTech = openBillTechArrays[0];
                        QFilter[] onlineQfilters = new QFilter[]{new QFilter("bidopenid", "=", openBillTech.getPkValue())};
                        DynamicObject[] onlineBillTechArrays = BusinessDataServiceHelper.load(entityName, "id,entitytypeid,billstatus", onlineQfilters, "createtime desc");

                        // 循环回去
                        for (DynamicObject currentBillInfo : onlineBillTechArrays) {
                            updateCurrentBill(currentBillInfo, entityName);
                        }
                    }

                    // The business pass reuses the array slot set for the technical pass.
                    qOpFilters[index] = new QFilter("opentype", "=", "BUSSINESS");
                    DynamicObject[] openBillBussArrays = BusinessDataServiceHelper.load("bid_bidopen", "id,entitytypeid,billstatus,opentype", qOpFilters, "createtime desc");
                    if (openBillBussArrays.length > 0) {
                        DynamicObject openBillBuss = openBillBussArrays[0];
                        QFilter[] onlineQfilters = new QFilter[]{new QFilter("bidopenid", "=", openBillBuss.getPkValue())};
                        DynamicObject[] onlineBillBussArrays = BusinessDataServiceHelper.load(entityName, "id,entitytypeid,billstatus", onlineQfilters, "createtime desc");
                        // 循环回去
                        for (DynamicObject currentBillInfo : onlineBillBussArrays) {
                            updateCurrentBill(currentBillInfo, entityName);
                        }
                    }
                } else {
                    // 联合开标
                    DynamicObject[] currentBillInfoArrays = BusinessDataServiceHelper.load("bid_bidopen", "id,entitytypeid,billstatus", qFilters, "createtime desc");
                    // For a combined opening only the newest open bill is used as the link to the
                    // online evaluations.
                    if (currentBillInfoArrays.length > 0) {
                        DynamicObject openBill = currentBillInfoArrays[0];
                        QFilter[] onlineQfilters = new QFilter[]{new QFilter("bidopenid", "=", openBill.getPkValue())};
                        DynamicObject[] onlineBillArrays = BusinessDataServiceHelper.load(entityName, "id,entitytypeid,billstatus", onlineQfilters, "createtime desc");
                        // 循环回去
                        for (DynamicObject currentBillInfo : onlineBillArrays) {
                            updateCurrentBill(currentBillInfo, entityName);
                        }
                    }
                }
            } else if (entityName.endsWith("decision")) { // 定标单
                DynamicObject[] currentBillInfoArrays = BusinessDataServiceHelper.load(entityName, "id,entitytypeid,billstatus", qFilters, "createtime desc");
                if (currentBillInfoArrays.length > 0) {
                    String entityTypeId = currentBillInfoArrays[0].getString("entitytypeid");
                    // Decision bills skip updateCurrentBill: the newest is reloaded and set
                    // straight to DISBEGIN, since invalidation stored no sourcebillstatus for
                    // them.
                    DynamicObject currentBill = BusinessDataServiceHelper.loadSingle(currentBillInfoArrays[0].getPkValue(), entityTypeId);
                    if (currentBill != null) {
                        currentBill.set("billstatus", BillStatusEnum.DISBEGIN.getVal());
                        SaveServiceHelper.save(new DynamicObject[]{currentBill});
                    }
                }
            }
        }
    }

    /**
     * 更新当前单据 并保存
     *
     * @param currentBillInfo
     * @param entityName
     */
    public static void updateCurrentBill(DynamicObject currentBillInfo, String entityName) {
        // A null argument or a bill that cannot be reloaded leaves everything unchanged.
        if (currentBillInfo != null) {
            String entityTypeId = currentBillInfo.getString("entitytypeid");
            // Reloaded in full by its own entitytypeid, since the caller's row holds only a few
            // fields.
            DynamicObject currentBill = BusinessDataServiceHelper.loadSingle(currentBillInfo.getPkValue(), entityTypeId);
            if (currentBill == null) {
                return;
            }

            Object sourceBillKey;
            if ("bid_bidpublish".equals(entityName)) {
                sourceBillKey = currentBill.getString("sourcepublish");
            } else {
                sourceBillKey = currentBill.getString("sourcebillid");
            }

            String sourceBillStatus = currentBill.getString("sourcebillstatus");
            // billstatus goes back to the value invalidOtherBill stored; rounds is reset to 0 and
            // sourcebillstatus is cleared.
            currentBill.set("billstatus", sourceBillStatus);
            currentBill.set("rounds", 0);
            currentBill.set("sourcebillstatus", "");

            // Each bill is saved on its own, unlike the batch save in invalidOtherBill.
            SaveServiceHelper.save(new DynamicObject[]{currentBill});
            // Only evaluation bills of bid or rebm type get the clarify call, with flag false as
            // the counterpart of the true passed during invalidation.
            if ("bid_bidevaluation".equals(entityTypeId) || "rebm_bidevaluation".equals(entityTypeId)) {
                String appId = "bid";
                if ("rebm_bidevaluation".equals(entityTypeId)) {
                    appId = "rebm";
                }
                clarifyService.autiAndunAutiInvalidByProject(Long.parseLong(currentBillInfo.getPkValue().toString()), appId, false);
            }
        }
    }

    /**
     * 恢复供应商邀请
     *
     * @param supplierInvitationId
     * @param sourceSupplierInvitationId
     */
    public static void validSupplierInvitation(Object supplierInvitationId, Object sourceSupplierInvitationId) {
        // Both ids are required. After both invitations are saved, handleInvitedQty runs with
        // isAudit false, lowering the counts that invalidSupplierInvitation raised.
        if (supplierInvitationId == null || sourceSupplierInvitationId == null) {
            return;
        }

        // The real entity type is read from bid_supplierinvitation first and then used to load
        // both invitations in full.
        DynamicObject tempObj = BusinessDataServiceHelper.loadSingle(supplierInvitationId, "bid_supplierinvitation", "id,entitytypeid");
        String entityTypeId = tempObj.getString("entitytypeid");
        // 新建的邀请函
        DynamicObject newSupplierInvitation = BusinessDataServiceHelper.loadSingle(supplierInvitationId, entityTypeId);
        // 改之前的邀请函
        DynamicObject sourceSupplierInvitation = BusinessDataServiceHelper.loadSingle(sourceSupplierInvitationId, entityTypeId);
        DynamicObject bidProject = sourceSupplierInvitation.getDynamicObject("bidproject");

        // If the new invitation cannot be loaded, nothing is saved.
        if (newSupplierInvitation == null) {
            return;
        }
        sourceSupplierInvitation.set("billstatus", sourceSupplierInvitation.getString("sourcebillstatus"));
        sourceSupplierInvitation.set("rounds", 0);
        // billstatus is assigned twice; the second assignment wins, so the source ends with the
        // new invitation's sourcebillstatus rather than its own.
        sourceSupplierInvitation.set("billstatus", newSupplierInvitation.getString("sourcebillstatus"));
        if (bidProject != null) {
            StringBuilder builder = new StringBuilder();
            // listprojectname becomes the project name followed by a localized revising suffix.
            builder.append(bidProject.getString("name")).append(ResManager.loadKDString("（修订中）", "InvalidBillUtil_45", "scm-bid-formplugin", new Object[0]));
            sourceSupplierInvitation.set("listprojectname", builder.toString());
        }
        SaveServiceHelper.save(new DynamicObject[]{sourceSupplierInvitation});

        // The new invitation returns to SAVE status.
        newSupplierInvitation.set("billstatus", BillStatusEnum.SAVE.getVal());
        SaveServiceHelper.save(new DynamicObject[]{newSupplierInvitation});

        // The project's currentstep is copied from the new invitation's bidstep and written with
        // update rather than save.
        if (bidProject != null) {
            // 回写环节标识到项目
            bidProject.set("currentstep", newSupplierInvitation.getString("bidstep"));
            SaveServiceHelper.update(bidProject);
        }

        // 处理邀请数量
        handleInvitedQty(newSupplierInvitation, false, entityTypeId);

    }


    /**
     * 更新供应商邀请数量统计
     *
     * @param supplierInvitationData 邀请单据对象
     * @param isAudit                正提交or反提交
     **/
    public static void handleInvitedQty(DynamicObject supplierInvitationData, boolean isAudit, String entityName) {
        // A null invitation is ignored; otherwise the invitation must have a bidproject, whose
        // primary key is cast to Long.
        if (supplierInvitationData == null) {
            return;
        }
        Long bidProjectID = (Long) supplierInvitationData.getDynamicObject("bidproject").getPkValue();

        DynamicObject[] myTenderArr = null;
        String selectFields = "bidproject,supplier,entry,entry.sectionname,entry.projectsection,entry.sectionstatus,ispublicbid,tenderstatus,isrecommend";
        // Entity types starting with bid read ten_mytender; any other type reads resp_mytender.
        if (entityName.startsWith("bid")) {
            myTenderArr = BusinessDataServiceHelper.load("ten_mytender", selectFields, new QFilter[]{new QFilter("bidproject", "in", bidProjectID)});
        } else {
            myTenderArr = BusinessDataServiceHelper.load("resp_mytender", selectFields, new QFilter[]{new QFilter("bidproject", "in", bidProjectID)});
        }
        //邀请单中标包数据集合 标包名称,供应商集合
        DynamicObjectCollection bidSections = supplierInvitationData.getDynamicObjectCollection("bidsection");

        List<DynamicObject> targetMyTenderArr = new ArrayList<>();
        for (DynamicObject aMyTender : myTenderArr) {
            // Keeps only tenders whose project id equals the invitation's, compared as Long
            // values.
            if (bidProjectID.compareTo((Long) aMyTender.getDynamicObject("bidproject").getPkValue()) == 0) {
                targetMyTenderArr.add(aMyTender);
            }
        }
        // Key is section name plus supplier primary key, value the whole tender; a tender with
        // several sections appears under several keys, and a repeated key keeps the last tender.
        Map<String, DynamicObject> myTenderEntryMap = new HashMap<>();
        for (DynamicObject aMyTender : targetMyTenderArr) {
            DynamicObjectCollection myTenderEntryArr = aMyTender.getDynamicObjectCollection("entry");
            for (DynamicObject aMyTenderEntry : myTenderEntryArr) {
                //标包名称+供应商ID为key
                myTenderEntryMap.put(aMyTenderEntry.getString("sectionname") + aMyTender.getDynamicObject("supplier").getPkValue(), aMyTender);
            }

        }
        // Net change of invited count per supplier id, summed over all sections of the invitation.
        Map<Long, Integer> invitedQtyMap = new HashMap<>();
        //需要处理的我的投标
        //标包名称,供应商Id集合
        Map<String, List<Long>> sectionNameAndSupplierId = new HashMap<>();
        // Same section-plus-supplier keys as the map, used later to decide which tender sections
        // change.
        List<String> sectionNameAndSupplierIdList = new ArrayList<>();
        // An invitation with no sections changes no tender and writes no statistic.
        if (!CollectionUtils.isEmpty(bidSections)) {
            // May hold the same tender more than once when its supplier is handled in several
            // sections.
            List<DynamicObject> dealMyTenderArr = new ArrayList<>();
            for (DynamicObject bidSection : bidSections) {
                DynamicObjectCollection supplierEntryList = bidSection.getDynamicObjectCollection("supplierentry");
                String sectionName = bidSection.getString("sectionname");
                List<Long> supplierIds = new ArrayList<>();
                for (DynamicObject supplierEntry : supplierEntryList) {
                    DynamicObject supplierName = supplierEntry.getDynamicObject("supplier");

                    if (supplierName == null) {
                        continue;
                    }
                    Boolean isNew = supplierEntry.getBoolean("isnew");
                    Boolean isFromPublish = supplierEntry.getBoolean("isfrompublish");
                    Boolean invalidFlag = supplierEntry.getBoolean("invalidflag");

                    // A supplier counts as invited when it is new, or came from publishing and is
                    // not flagged invalid.
                    boolean flag = isNew || (isFromPublish && (!invalidFlag));
                    Long bdSupplierID = (Long) supplierName.get("id");
                    if (flag) {
                        Integer invitedQty = invitedQtyMap.get(bdSupplierID);
                        if (invitedQty == null) {
                            invitedQty = 0;
                        }
                        // Example: a supplier flagged in two sections ends at +2 when isAudit is
                        // true and at -2 when it is false.
                        invitedQty = isAudit ? invitedQty + 1 : invitedQty - 1;
                        invitedQtyMap.put(bdSupplierID, invitedQty);

                        //处理我的投标，投标状态，标包状态
                        DynamicObject aMyTender = myTenderEntryMap.get(sectionName + bdSupplierID);
                        supplierIds.add(bdSupplierID);
                        sectionNameAndSupplierIdList.add(sectionName + bdSupplierID);
                        if (aMyTender != null) {
                            dealMyTenderArr.add(aMyTender);
                        }

                    } else {
                        // Unflagged suppliers never change the count; they are handled only when
                        // recommended and their tender status is ACCEPT_INVITED.
                        Boolean isRecommend = supplierEntry.getBoolean("isrecommend");
                        //确认拟邀不进行邀请函记入投标，且处理投标、标包状态
                        DynamicObject aMyTender = myTenderEntryMap.get(sectionName + bdSupplierID);
                        if (aMyTender != null) {
                            String tenderStatus = aMyTender.getString("tenderstatus");
                            if (isRecommend && MyTenderStatus.ACCEPT_INVITED.getValue().equals(tenderStatus)) {
                                supplierIds.add(bdSupplierID);
                                sectionNameAndSupplierIdList.add(sectionName + bdSupplierID);
                                dealMyTenderArr.add(aMyTender);
                            }
                        }
                    }
                }
                // Sections with no handled supplier are left out of the map.
                if (!supplierIds.isEmpty()) {
                    sectionNameAndSupplierId.put(sectionName, supplierIds);
                }
            }

            // Marks suppliers that also appear, not as new, in a different section of the same
            // invitation; such a supplier keeps its tender header status when only some of its
            // sections change.
            Map<Long, Boolean> supplierIsHas = new HashMap<>();
            if (!sectionNameAndSupplierId.isEmpty()) {
                //供应商在某标包下是否有存在于标包中
                for (Map.Entry<String, List<Long>> sectionNameAndSupplierIdData : sectionNameAndSupplierId.entrySet()) {
                    List<Long> supplierIdList = sectionNameAndSupplierIdData.getValue();
                    String sectionNameTemp = sectionNameAndSupplierIdData.getKey();
                    for (int i = 0; i < supplierIdList.size(); i++) {
                        Long supplierIdTemp = supplierIdList.get(i);
                        boolean isBreak = false;
                        for (DynamicObject bidSection : bidSections) {
                            DynamicObjectCollection supplierEntryColl = bidSection.getDynamicObjectCollection("supplierentry");
                            String name = bidSection.getString("sectionname");
                            // isBreak stops the section scan at the first other section holding
                            // the supplier.
                            if (isBreak) {
                                break;
                            }
                            // Only other sections are checked; the section that selected the
                            // supplier is skipped.
                            if (!sectionNameTemp.equals(name)) {

                                for (DynamicObject supplierEntry : supplierEntryColl) {
                                    DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                                    if (supplier == null) {
                                        continue;
                                    }
                                    long supplierId = supplier.getLong("id");
                                    Boolean isNew = supplierEntry.getBoolean("isnew");
                                    if (supplierIdTemp.compareTo(supplierId) == 0 && !isNew) {

                                        supplierIsHas.put(supplierIdTemp, Boolean.TRUE);
                                        isBreak = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            Set<String> sectionNames = sectionNameAndSupplierId.keySet();

            // For each handled tender the sections move first, then the header, unless only part
            // of the sections moved and the supplier is in supplierIsHas.
            for (DynamicObject myTender : dealMyTenderArr) {
                DynamicObjectCollection myTenderEntryColl = myTender.getDynamicObjectCollection("entry");
                DynamicObject supplier = myTender.getDynamicObject("supplier");
                if (isAudit) {
                    //判断是有存在于其他标包
                    int i = 0;
                    for (DynamicObject myTenderEntry : myTenderEntryColl) {
                        String name = myTenderEntry.getString("sectionname");
                        String sectionNameAndSupId = name + supplier.getString("id");
                        // Submitting moves sections in APPLIED or UNINVITED to INVITED when their
                        // key was collected; i counts them.
                        if (MyTenderStatus.APPLIED.getValue().equals(myTenderEntry.getString("sectionstatus")) || MyTenderStatus.UNINVITED.getValue().equals(myTenderEntry.getString("sectionstatus"))) {
                            if (!sectionNameAndSupplierIdList.isEmpty()) {
                                if (sectionNameAndSupplierIdList.contains(sectionNameAndSupId)) {
                                    myTenderEntry.set("sectionstatus", MyTenderStatus.INVITED.getValue());
                                    i++;
                                }
                            }
                        }
                    }
                    // Example: a tender with three sections of which two move gives i = 2, not 3;
                    // if its supplier is in supplierIsHas the header keeps its status, otherwise
                    // it becomes INVITED.
                    if (i != myTenderEntryColl.size() && supplierIsHas.containsKey(supplier.getPkValue())) {
                        continue;
                    }
                    myTender.set("tenderstatus", MyTenderStatus.INVITED.getValue());
                } else {
                    // Reverting only touches public-bid tenders, moving INVITED sections back to
                    // APPLIED; other tenders keep their status but are still saved below.
                    if (myTender.getBoolean("ispublicbid")) {
                        int i = 0;
                        for (DynamicObject myTenderEntry : myTenderEntryColl) {
                            String name = myTenderEntry.getString("sectionname");
                            String sectionNameAndSupId = name + supplier.getString("id");
                            if (!MyTenderStatus.INVITED.getValue().equals(myTenderEntry.getString("sectionstatus"))) {
                                continue;
                            }
                            if (sectionNameAndSupplierIdList.isEmpty()) {
                                continue;
                            }
                            if (sectionNameAndSupplierIdList.contains(sectionNameAndSupId)) {
                                myTenderEntry.set("sectionstatus", MyTenderStatus.APPLIED.getValue());
                                i++;
                            }
                        }
                        if (i != myTenderEntryColl.size() && supplierIsHas.containsKey(supplier.getPkValue())) {
                            continue;
                        }
                        myTender.set("tenderstatus", MyTenderStatus.APPLIED.getValue());
                    }
                }
            }
            // All handled tenders are written in one save call.
            if (!CollectionUtils.isEmpty(dealMyTenderArr)) {
                SaveServiceHelper.save(dealMyTenderArr.toArray(new DynamicObject[0]));
            }
            // Counts go to bid_supplierstatistic or rebm_supplierstatistic by entity type prefix;
            // any other prefix writes no statistic.
            if (entityName.startsWith("bid")) {
                //回写供应商统计表
                new SupplierStatisticServiceImpl().insertSupplierInvitedQty(invitedQtyMap, "bid_supplierstatistic");
            } else if (entityName.startsWith("rebm")) {
                new SupplierStatisticServiceImpl().insertSupplierInvitedQty(invitedQtyMap, "rebm_supplierstatistic");
            }
        }
    }

    /**
     * 废除供应商邀请
     *
     * @param projectId
     * @param supplierInvitationId
     * @param sourceSupplierInvitationId
     */
    public static void invalidSupplierInvitation(Object projectId, Object supplierInvitationId, Object sourceSupplierInvitationId) {
        // Only an existing invitation in AUDITED status is processed; otherwise the method returns
        // without change.
        if (supplierInvitationId == null) {
            return;
        }

        DynamicObject tempObj = BusinessDataServiceHelper.loadSingle(supplierInvitationId, "bid_supplierinvitation", "id,entitytypeid");
        String entityTypeId = tempObj.getString("entitytypeid");
        DynamicObject supplierInvitationData = BusinessDataServiceHelper.loadSingle(supplierInvitationId, entityTypeId);
        if (supplierInvitationData == null) {
            return;
        }
        if (!StringUtils.equals(BillStatusEnum.AUDITED.getVal(), supplierInvitationData.getString("billstatus"))) {
            return;
        }
        // Invited counts are raised before the source invitation is touched.
        handleInvitedQty(supplierInvitationData, true, entityTypeId);

        // 原始邀请函数据退修订单
        DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(sourceSupplierInvitationId, entityTypeId);
        // The source invitation is loaded with the new invitation's entity type.
        DynamicObject bidProject = sourceBill.getDynamicObject("bidproject");
        if (bidProject != null) {
            // rounds is one more than the project's invitations already in INVALIDXX, counted
            // before this one is set to INVALIDXX; example: one earlier invalidated invitation
            // gives rounds 2.
            DynamicObject[] invalidData = BusinessDataServiceHelper.load(entityTypeId, "id", new QFilter[]{new QFilter("bidproject.id", "=", bidProject.getPkValue()), new QFilter("billstatus", "=", BillStatusEnum.INVALIDXX.getVal())});
            sourceBill.set("rounds", invalidData.length + 1);

            String currentStep = bidProject.getString("currentstep");
            if (!StringUtils.isEmpty(currentStep)) {
                // Commas are stripped only for the comparison; when the stripped step is not the
                // bid-document step, the project step becomes the publish step, and an empty step
                // is left alone.
                currentStep = currentStep.replaceAll(",", "");
                if (!currentStep.equals(BidStepEnum.BidDocument.getAlias())) {
                    bidProject.set("currentstep", BidStepEnum.BidPublish.getAlias());
                }
            }

            // The project is updated even when currentstep did not change.
            SaveServiceHelper.update(bidProject);

            // 回写项目名称
            sourceBill.set("listprojectname", bidProject.getString("name"));
        }

        // Unlike invalidOtherBill, no sourcebillstatus is stored for the source invitation.
        sourceBill.set("billstatus", BillStatusEnum.INVALIDXX.getVal());
        SaveServiceHelper.save(new DynamicObject[]{sourceBill});


        // 邀请函不逆推环节
        IBidProjectService projectService = new BidProjectServiceImpl();
        // The step is recorded through the project service using projectId as passed, not the
        // source invitation's project.
        projectService.saveCurrentBidStep(projectId, BidStepEnum.SupplierInvitation);
    }

    /**
     * 数字转中文
     *
     * @param str
     * @return
     */
    public static String toChinese(String str) {
        // Digit words indexed by digit value 0 to 9, loaded from localized resources.
        String[] s1 = {ResManager.loadKDString("零", "InvalidBillUtil_46", "scm-bid-formplugin", new Object[0]), ResManager.loadKDString("一", "InvalidBillUtil_47", "scm-bid-formplugin", new Object[0]), ResManager.loadKDString("二", "InvalidBillUtil_48", "scm-bid-formplugin", new Object[0]), ResManager.loadKDString("三", "InvalidBillUtil_49", "scm-bid-formplugin", new Object[0]), ResManager.loadKDString("四", "InvalidBillUtil_50", "scm-bid-formplugin", new Object[0]), ResManager.loadKDString("五", "InvalidBillUtil_51", "scm-bid-formplugin", new Object[0]), ResManager.loadKDString("六", "InvalidBillUtil_52", "scm-bid-formplugin", new Object[0]), ResManager.loadKDString("七", "InvalidBillUtil_53", "scm-bid-formplugin", new Object[0]), ResManager.loadKDString("八", "InvalidBillUtil_54", "scm-bid-formplugin", new Object[0]), ResManager.loadKDString("九", "InvalidBillUtil_55", "scm-bid-formplugin", new Object[0])};
        // Place units from tens upward: index 0 is tens, 3 ten-thousands and 7 hundred-millions;
        // the 11 entries cover numbers of up to 12 digits.
        String[] s2 = {ResManager.loadKDString("十", "InvalidBillUtil_56", "scm-bid-formplugin", new Object[0]), ResManager.loadKDString("百", "InvalidBillUtil_57", "scm-bid-formplugin", new Object[0]), ResManager.loadKDString("千", "InvalidBillUtil_58", "scm-bid-formplugin", new Object[0]), ResManager.loadKDString("万", "InvalidBillUtil_59", "scm-bid-formplugin", new Object[0]), ResManager.loadKDString("十", "InvalidBillUtil_56", "scm-bid-formplugin", new Object[0]), ResManager.loadKDString("百", "InvalidBillUtil_57", "scm-bid-formplugin", new Object[0]), ResManager.loadKDString("千", "InvalidBillUtil_58", "scm-bid-formplugin", new Object[0]), ResManager.loadKDString("亿", "InvalidBillUtil_60", "scm-bid-formplugin", new Object[0]), ResManager.loadKDString("十", "InvalidBillUtil_56", "scm-bid-formplugin", new Object[0]), ResManager.loadKDString("百", "InvalidBillUtil_57", "scm-bid-formplugin", new Object[0]), ResManager.loadKDString("千", "InvalidBillUtil_58", "scm-bid-formplugin", new Object[0])};
        StringBuilder result = new StringBuilder();
        // Empty input gives an empty string.
        int n = str.length();
        for (int i = 0; i < n; i++) {
            // Each character has to be a decimal digit; any other character gives an index outside
            // 0 to 9 and throws.
            int num = str.charAt(i) - '0';
            // Non-zero digits other than the last get the unit for their place, n - 2 - i; zeros
            // and the last digit get only the digit word. Example: "105" gives one plus hundred,
            // then zero, then five, and "3" gives three alone.
            if (i != n - 1 && num != 0) {
                result.append(s1[num]).append(s2[n - 2 - i]);
            } else {
                result.append(s1[num]);
            }
        }
        return result.toString();
    }
}
