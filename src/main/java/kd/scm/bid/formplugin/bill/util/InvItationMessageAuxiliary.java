/*
 * Sends the audit-time notifications for a supplier invitation bill, working one bid section at a
 * time. Each section's suppliers are split into a recommended group, which gets the "success"
 * template, and a not-recommended group, which gets the "fail" template. publicIntationMessage
 * takes its candidates from the enrolment entries of an open invitation, and privateInvitation
 * takes them from each section's supplier entries. Both write one message record per section and
 * put that record's id into the message parameters. Recipients are collected in supplier-to-user
 * maps and turned into user-id sets by getReceiveUserIds.
 */
package kd.scm.bid.formplugin.bill.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.util.MessageCenterHelper;
import kd.scm.bid.common.util.MessageChannelUtil;
import kd.scm.bid.formplugin.bill.helper.SupplierHelper;

/**
 * Holds no fields, so an instance keeps nothing between calls; every map and set built while
 * sending is local to one call.
 */
public class InvItationMessageAuxiliary {
    /**
     * 公开邀请单--消息推送
     */
    public void publicIntationMessage(DynamicObject supplierInvitation, String appId, DynamicObject bidProject) {
        // The primary key is read before the reload because the reload replaces the local
        // reference; the cast expects a Long key.
        Long invitationId = (Long) supplierInvitation.getPkValue();
        // From here on the method works on the stored copy, so enrolment entries, sections and
        // sourcebillid come from what is saved, not from the caller's object.
        supplierInvitation = BusinessDataServiceHelper.loadSingle(invitationId, appId + "_supplierinvitation");
        DynamicObjectCollection bidEnrollSectionColl = supplierInvitation.getDynamicObjectCollection("bidenrollsection");
        DynamicObjectCollection bidSectionColl = supplierInvitation.getDynamicObjectCollection("bidsection");
        // With no bid sections nothing happens: no record is written and no user lookups run.
        if (bidSectionColl == null || bidSectionColl.isEmpty()) {
            return;
        }
        // 获取公开投标邀请单时，某个包段（标段）的供应商报名信息
        Map<String, Set<Long>> enrollSupplierMap = new HashMap<>();
        // 获取业务人员及批量推荐时供应商对应的业务人员
        Map<Long, Long> supplierBizUsers = new HashMap<>();
        // 获取供应商管理员及门户供应商对应的管理员
        Map<Long, Long> adminUsers = new HashMap<>();
        // Builds, for each enrolment section name, the set of suppliers that count as enrolled. A
        // later enrolment section with the same name replaces the earlier set.
        if (!bidEnrollSectionColl.isEmpty()) {
            for (int i = 0; i < bidEnrollSectionColl.size(); i++) {
                DynamicObject bidSection = bidEnrollSectionColl.get(i);
                String bisSectionName = bidSection.getString("entrysectionname");
                Set<Long> enrollSupplierSet = new HashSet<>();
                // 报名供应商
                for (DynamicObject item : bidSection.getDynamicObjectCollection("supplierenrollentry")) {
                    // If one supplier enrols in several sections, supplierBizUsers keeps only the
                    // applicant seen last.
                    long supplierId = item.getLong("enrollsupplier.id");
                    long applyUserId = item.getLong("applyuser.id");
                    // A null or zero sourcebillid marks an invitation that was not created from
                    // another bill, and then every enrolment entry counts. Otherwise an entry
                    // counts only if it is flagged isinvitation and the same supplier sits, with
                    // isnew set, in the supplier entry of some bid section. The search covers
                    // every bid section, not only the one with the matching name.
                    if (null == supplierInvitation.get("sourcebillid") || 0 == supplierInvitation.getInt("sourcebillid")) {
                        enrollSupplierSet.add(supplierId);
                        supplierBizUsers.put(supplierId, applyUserId);
                    } else {
                        if (item.getBoolean("isinvitation")) {
                            for (int j = 0; j < bidSectionColl.size(); j++) {
                                DynamicObjectCollection supplierentry = bidSectionColl.get(j).getDynamicObjectCollection("supplierentry");
                                for (DynamicObject supplier : supplierentry) {
                                    if (supplier.getDynamicObject("supplier").getPkValue().equals(item.getDynamicObject("enrollsupplier").getPkValue())) {
                                        if (supplier.getBoolean("isnew")) {
                                            enrollSupplierSet.add(supplierId);
                                            supplierBizUsers.put(supplierId, applyUserId);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                enrollSupplierMap.put(bisSectionName, enrollSupplierSet);
            }
        }

        // 获取信息推送方式
        String failNotifyTypes = MessageChannelUtil.getNotifyType("fail", "bid_invitationsendmessage");
        String successNotifyTypes = MessageChannelUtil.getNotifyType("success", "bid_invitationsendmessage");
        // 定义供应商对应的管理员
        for (Map.Entry<Long, Long> entry : supplierBizUsers.entrySet()) {
            Long value = entry.getValue();
            DynamicObject invitationPart = BusinessDataServiceHelper.loadSingle("bos_bizpartneruser",
                    "id,user,bizpartner,isadmin", new QFilter[] { new QFilter("user", "=", value) });
            // An applicant with no bos_bizpartneruser row gets no administrator added, and the
            // supplier is then reached through its applicant alone.
            if (invitationPart != null) {
                if (!invitationPart.getBoolean("isadmin")) {
                    if ("bid".equals(appId)) {
                        Long adminUserId = SupplierHelper.listAdminUserIdBySupplier(entry.getKey());
                        adminUsers.put(entry.getKey(), adminUserId);
                    } else {
                        Long supplierID = (Long) SupplierHelper.getSysSupByRESMSup(entry.getKey()).getPkValue();
                        Long adminUserId = SupplierHelper.listAdminUserIdBySupplier(supplierID);
                        adminUsers.put(entry.getKey(), adminUserId);
                    }
                }
            }
        }

        String projectName = bidProject.getString("name");
        for (int i = 0; i < bidSectionColl.size(); i++) {

            // A new record entity is created for each section, so records never share field values
            // across sections.
            DynamicObject newOne = null;
            MainEntityType newOneType = null;
            if ("bid".equals(appId)) {
                newOneType = EntityMetadataCache.getDataEntityType("bid_invitationsendmessage");
                newOne = new DynamicObject(newOneType);
            } else {
                newOneType = EntityMetadataCache.getDataEntityType("rebm_invitationsendmessag");
                newOne = new DynamicObject(newOneType);
            }
            DynamicObject bidSection = bidSectionColl.get(i);
            String bidSectionName = bidSection.getString("sectionname");
            // Without multi-section mode the section field is left empty, so the record holds only
            // the invitation id and the project name.
            boolean enableMultiSection = bidProject.getBoolean("enablemultisection");
            if (enableMultiSection) {
                newOne.set("section", bidSectionName);
                newOne.set("invitationid", String.valueOf(invitationId));
                newOne.set("projectname", projectName);
            } else {
                newOne.set("section", "");
                newOne.set("invitationid", String.valueOf(invitationId));
                newOne.set("projectname", projectName);
            }

            // One parameter map per section, shared by the success and fail sends below. Each send
            // overwrites content and tplScene, so those two keys must be set right before the send
            // that uses them.
            HashMap<String, Object> msgParam = new HashMap<>();
            msgParam.put("appId", appId);
            msgParam.put("operation", "audit");
            msgParam.put("title", null);
            msgParam.put("pkId", invitationId);

            // 获取供应商分录推荐后的供应商信息
            Set<Long> selectedSuplierIdSet = new HashSet<>();
            // Recommended suppliers come from the section's supplier entries, not from enrolment,
            // so a recommended supplier that is not a key in supplierBizUsers or adminUsers yields
            // no recipient.
            for (DynamicObject item : bidSection.getDynamicObjectCollection("supplierentry")) {
                // 获取推荐的供应商
                if (item.getBoolean("isrecommend")) {
                    selectedSuplierIdSet.add(item.getLong("supplier.id"));
                }
            }
            // 获取推荐供应商id后，获取公开投标邀请单时某个包段（标段）报名失败的供应商信息
            Set<Long> unselectedSuplierIdSet = enrollSupplierMap.getOrDefault(bidSectionName, new HashSet<>());
            // removeAll changes the set held in enrollSupplierMap itself and leaves enrolled minus
            // recommended. Example: enrolled {1,2,3} and recommended {2,4} give fail recipients
            // from {1,3} and success recipients from {2,4}. getOrDefault gives an empty set for a
            // section name with no enrolment entry, and then the fail send is skipped.
            unselectedSuplierIdSet.removeAll(selectedSuplierIdSet);

            if ("bid".equals(appId)) {
                // The record is saved before any send, so the id placed into msgParam refers to a
                // stored row.
                long id = ID.genLongId();
                newOne.set("id", id);
                SaveServiceHelper.save(newOneType, new DynamicObject[] { newOne });
                msgParam.put("formId", "bid_supplierinvitation");
                msgParam.put("msgentity", "bid_invitationsendmessage");
                msgParam.put("id", id);
                // 推送记录推荐的消息
                if (!selectedSuplierIdSet.isEmpty()) {
                    msgParam.put("content", null);
                    msgParam.put("tplScene", "success");
                    // Business users and administrators are merged into one set, so a user listed
                    // for both gets a single message.
                    Set<Long> receiveUserIds = getReceiveUserIds(selectedSuplierIdSet, supplierBizUsers);
                    Set<Long> partnerBizUserIds = getReceiveUserIds(selectedSuplierIdSet, adminUsers);
                    receiveUserIds.addAll(partnerBizUserIds);
                    // The merged set is copied into a list for MessageCenterHelper, together with
                    // the false flag and the notify types read earlier.
                    MessageCenterHelper.sendMessagesToOpetator(msgParam, false, new ArrayList<Long>(receiveUserIds),
                            successNotifyTypes);
                }
                // 批量推荐没有投标邀请记录,不做信息推送
                if (null == supplierInvitation.get("sourcebillid")
                        || 0 == supplierInvitation.getInt("sourcebillid")) {
                    // 推送记录未被推荐的信息
                    if (!unselectedSuplierIdSet.isEmpty()) {
                        msgParam.put("content", null);
                        msgParam.put("tplScene", "fail");
                        // Same merging as the success send, applied to suppliers that enrolled but
                        // were not recommended.
                        Set<Long> receiveUserIds = getReceiveUserIds(unselectedSuplierIdSet, supplierBizUsers);
                        Set<Long> partnerBizUserIds = getReceiveUserIds(unselectedSuplierIdSet, adminUsers);
                        receiveUserIds.addAll(partnerBizUserIds);
                        MessageCenterHelper.sendMessagesToOpetator(msgParam, false, new ArrayList<Long>(receiveUserIds),
                                failNotifyTypes);
                    }
                }
            } else {
                // Mirrors the bid branch with the rebm form id, while msgentity is still given as
                // bid_invitationsendmessage.
                long id = ID.genLongId();
                newOne.set("id", id);
                SaveServiceHelper.save(newOneType, new DynamicObject[] { newOne });
                msgParam.put("formId", "rebm_supplierinvitation");
                msgParam.put("msgentity", "bid_invitationsendmessage");
                msgParam.put("id", id);
                // 投标邀请单被推荐
                if (!selectedSuplierIdSet.isEmpty()) {
                    msgParam.put("content", null);
                    msgParam.put("tplScene", "success");
                    Set<Long> receiveUserIds = getReceiveUserIds(selectedSuplierIdSet, supplierBizUsers);
                    Set<Long> partnerBizUserIds = getReceiveUserIds(selectedSuplierIdSet, adminUsers);
                    receiveUserIds.addAll(partnerBizUserIds);
                    MessageCenterHelper.sendMessagesToOpetator(msgParam, false, new ArrayList<Long>(receiveUserIds),
                            successNotifyTypes);
                }
                // Same rule as the bid branch: fail messages go out only when sourcebillid is null
                // or zero.
                if (null == supplierInvitation.get("sourcebillid")
                        || 0 == supplierInvitation.getInt("sourcebillid")) {
                    // 投标邀请单未被推荐
                    if (!unselectedSuplierIdSet.isEmpty()) {
                        msgParam.put("content", null);
                        msgParam.put("tplScene", "fail");
                        Set<Long> receiveUserIds = getReceiveUserIds(unselectedSuplierIdSet, supplierBizUsers);
                        Set<Long> partnerBizUserIds = getReceiveUserIds(unselectedSuplierIdSet, adminUsers);
                        receiveUserIds.addAll(partnerBizUserIds);
                        MessageCenterHelper.sendMessagesToOpetator(msgParam, false, new ArrayList<Long>(receiveUserIds),
                                failNotifyTypes);
                    }
                }
            }
        }
    }

    /**
     * 邀请式投标邀请单--消息推送
     */
    public void privateInvitation(DynamicObject supplierInvitation, String appId, DynamicObject bidProject) {
        // The sections are read from the caller's object before the reload, so the supplier
        // entries processed below are the ones the caller holds. sourcebillid, by contrast, is
        // read from the reloaded stored copy.
        DynamicObjectCollection bidSectionColl = supplierInvitation.getDynamicObjectCollection("bidsection");
        // Kept as Object, so String.valueOf gives its text form for the record's invitationid and
        // the raw value for pkId.
        Object invitationId = supplierInvitation.getPkValue();
        supplierInvitation = BusinessDataServiceHelper.loadSingle(invitationId, appId + "_supplierinvitation");
        String projectName = bidProject.getString("name");
        // An empty section list sends nothing and writes no record.
        if (!bidSectionColl.isEmpty()) {
            DynamicObject newOne = null;
            MainEntityType newOneType = null;
            ORM.create();
            // Each section gets its own record and its own new recipient maps, so users collected
            // for one section never receive another section's message.
            for (int i = 0; i < bidSectionColl.size(); i++) {
                // 获取业务人员及批量推荐时供应商对应的业务人员
                Map<Long, Long> supplierBizUsers = new HashMap<>();
                if ("bid".equals(appId)) {
                    newOneType = EntityMetadataCache.getDataEntityType("bid_invitationsendmessage");
                    newOne = new DynamicObject(newOneType);
                } else {
                    newOneType = EntityMetadataCache.getDataEntityType("rebm_invitationsendmessag");
                    newOne = new DynamicObject(newOneType);
                }
                DynamicObjectCollection supplierEntryColl = (bidSectionColl.get(i))
                        .getDynamicObjectCollection("supplierentry");
                DynamicObject bidSection = bidSectionColl.get(i);
                String bidSectionName = bidSection.getString("sectionname");
                boolean enableMultiSection = bidProject.getBoolean("enablemultisection");
                if (enableMultiSection) {
                    newOne.set("section", bidSectionName);
                    newOne.set("invitationid", String.valueOf(invitationId));
                    newOne.set("projectname", projectName);
                } else {
                    newOne.set("section", "");
                    newOne.set("invitationid", String.valueOf(invitationId));
                    newOne.set("projectname", projectName);
                }

                // Shared by this section's success and fail sends; content and tplScene are set
                // again before each one.
                HashMap<String, Object> msgParam = new HashMap<>();
                msgParam.put("appId", appId);
                msgParam.put("operation", "audit");
                msgParam.put("title", null);
                msgParam.put("pkId", invitationId);

                // 获取供应商管理员及门户供应商对应的管理员及分包供应商对应的业务人员
                Map<Long, Long> partnerBizUsers = new HashMap<>();
                Map<Long, Long> adminUsers = new HashMap<>();

                // For appId "bid" the record is saved first and its id is placed into msgParam, as
                // in publicIntationMessage.
                if ("bid".equals(appId)) {
                    long id = ID.genLongId();
                    newOne.set("id", id);
                    SaveServiceHelper.save(newOneType, new DynamicObject[] { newOne });
                    msgParam.put("formId", "bid_supplierinvitation");
                    msgParam.put("msgentity", "bid_invitationsendmessage");
                    msgParam.put("id", id);
                    // 获取推荐供应商信息
                    Set<Long> selectedSuplierIdSet = new HashSet<>();
                    // 获取未推荐供应商信息
                    Set<Long> unselectedSuplierIdSet = new HashSet<>();

                    // Entries with id 0 or without a supplier are skipped, because every later
                    // step reads the supplier's primary key.
                    for (DynamicObject supplierEntry : supplierEntryColl) {
                        if (supplierEntry.getLong("id") == 0) {
                            continue;
                        }
                        if (supplierEntry.getDynamicObject("supplier") == null) {
                            continue;
                        }

                        // A non-zero sourcebillid marks an invitation derived from an earlier
                        // bill. Entries still UNSEND are ignored. New entries are sorted by
                        // isrecommend at once. Other entries are sorted only when the matching
                        // entry in the source bill differs in isrecommend or invitationstatus. A
                        // new entry that also matches adds the same id to the same set again,
                        // which has no effect.
                        if (0 != supplierInvitation.getInt("sourcebillid")
                                && null != supplierInvitation.get("sourcebillid")) {
                            if (!"UNSEND".equals(supplierEntry.getString("invitationstatus"))) {

                                if (supplierEntry.getBoolean("isnew")) {
                                    if (supplierEntry.getBoolean("isrecommend")) {
                                        selectedSuplierIdSet.add((Long) supplierEntry.getDynamicObject("supplier").getPkValue());
                                    } else {
                                        unselectedSuplierIdSet.add((Long) supplierEntry.getDynamicObject("supplier").getPkValue());
                                    }
                                }
                                // The source bill is always read from bid_supplierinvitation, and
                                // it is loaded again for each qualifying entry.
                                Long sourcebillid = (Long) supplierInvitation.get("sourcebillid");
                                // 获取上一张招标邀请单的信息
                                DynamicObject lastSupplierInvitation = BusinessDataServiceHelper.loadSingle("bid_supplierinvitation",
                                        new QFilter[] { new QFilter("id", "=", sourcebillid) });
                                // Every section of the source bill is scanned, so a match in any
                                // section counts.
                                DynamicObjectCollection lastBidSection = lastSupplierInvitation.getDynamicObjectCollection("bidsection");

                                for (DynamicObject section : lastBidSection) {
                                    DynamicObjectCollection lastSupplierEntry = section.getDynamicObjectCollection("supplierentry");

                                    for (DynamicObject entry : lastSupplierEntry) {
                                        // Entries are matched by their own primary key, so only an
                                        // entry whose id also appears in the source bill is
                                        // compared.
                                        if (!entry.getPkValue().equals(supplierEntry.getPkValue())) {
                                            continue;
                                        }
                                        // 推荐供应商或投标邀请单状态有改变才推送
                                        if (entry.getBoolean("isrecommend") != supplierEntry.getBoolean("isrecommend")
                                                || !entry.getString("invitationstatus").equals(supplierEntry.getString("invitationstatus"))) {
                                            // The current isrecommend decides the set. A change to
                                            // recommended produces a success message, a change
                                            // away from it produces a fail message, and a
                                            // status-only change follows the current flag.
                                            if (supplierEntry.getBoolean("isrecommend")) {
                                                selectedSuplierIdSet.add((Long) supplierEntry.getDynamicObject("supplier").getPkValue());
                                            } else {
                                                unselectedSuplierIdSet.add((Long) supplierEntry.getDynamicObject("supplier").getPkValue());
                                            }
                                        }
                                    }
                                }

                                // 获取推荐供应商对应的供应商门户的业务人员
                                supplierBizUsers.put((Long) supplierEntry.getDynamicObject("supplier").getPkValue(),
                                        supplierEntry.getLong("invitationuser.id"));
                                // 获取推荐供应商对应的分包供应商门户的业务人员
                                DynamicObject projectpartner = supplierEntry.getDynamicObject("projectpartner");
                                // Users are recorded for every entry that passed the status check,
                                // even one that landed in neither set; they get nothing unless
                                // their supplier is in a set. The partner value stored is the
                                // project partner's own primary key, parsed from its string form,
                                // and it later joins the user ids as a recipient.
                                if (projectpartner != null) {
                                    partnerBizUsers.put((Long) supplierEntry.getDynamicObject("supplier").getPkValue(),
                                            Long.parseLong(projectpartner.getPkValue().toString()));
                                }
                                DynamicObject invitationuser = supplierEntry.getDynamicObject("invitationuser");
                                if (invitationuser != null) {
                                    // 判断投标邀请人是否为供应商管理员
                                    DynamicObject invitationPart = BusinessDataServiceHelper.loadSingle("bos_bizpartneruser",
                                            "id,user,bizpartner,isadmin", new QFilter[] { new QFilter("user", "=", invitationuser.getPkValue()) });
                                    // The administrator is added only when the invitation user has
                                    // a partner-user row and is not an admin. Here the supplier id
                                    // goes to listAdminUserIdBySupplier unchanged.
                                    if (invitationPart != null && !invitationPart.getBoolean("isadmin")) {
                                        // 获取供应商管理员
                                        Long adminUserId = SupplierHelper
                                                .listAdminUserIdBySupplier((Long) supplierEntry.getDynamicObject("supplier").getPkValue());
                                        adminUsers.put((Long) supplierEntry.getDynamicObject("supplier").getPkValue(), adminUserId);
                                    }
                                }
                            }
                        } else {// 邀请式招标
                            // For a plain invitation every sent entry is sorted into exactly one
                            // set. Recommended and ACCEPTED goes to success; anything else, such
                            // as recommended but not yet accepted, goes to fail.
                            if (!"UNSEND".equals(supplierEntry.getString("invitationstatus"))) {

                                if (supplierEntry.getBoolean("isrecommend")
                                        && "ACCEPTED".equals(supplierEntry.getString("invitationstatus"))) {
                                    selectedSuplierIdSet.add((Long) supplierEntry.getDynamicObject("supplier").getPkValue());
                                } else {
                                    unselectedSuplierIdSet.add((Long) supplierEntry.getDynamicObject("supplier").getPkValue());
                                }
                                // 获取推荐供应商对应的供应商门户的业务人员
                                supplierBizUsers.put((Long) supplierEntry.getDynamicObject("supplier").getPkValue(),
                                        supplierEntry.getLong("invitationuser.id"));
                                // 获取推荐供应商对应的分包供应商的业务人员
                                DynamicObject projectpartner = supplierEntry.getDynamicObject("projectpartner");
                                if (projectpartner != null) {
                                    partnerBizUsers.put((Long) supplierEntry.getDynamicObject("supplier").getPkValue(),
                                            Long.parseLong(projectpartner.getPkValue().toString()));
                                }
                                DynamicObject invitationuser = supplierEntry.getDynamicObject("invitationuser");
                                if (invitationuser != null) {
                                    // 判断投标邀请人是否为供应商管理员
                                    DynamicObject invitationPart = BusinessDataServiceHelper.loadSingle("bos_bizpartneruser",
                                            "id,user,bizpartner,isadmin", new QFilter[] { new QFilter("user", "=", invitationuser.getPkValue()) });
                                    if (invitationPart != null && !invitationPart.getBoolean("isadmin")) {
                                        // 获取供应商管理员
                                        Long adminUserId = SupplierHelper
                                                .listAdminUserIdBySupplier((Long) supplierEntry.getDynamicObject("supplier").getPkValue());
                                        adminUsers.put((Long) supplierEntry.getDynamicObject("supplier").getPkValue(), adminUserId);
                                    }
                                }
                            }
                        }
                    }
                    // 推荐信息推送
                    if (!selectedSuplierIdSet.isEmpty()) {
                        // Success recipients are the union of the invitation users, the
                        // project-partner ids and the administrators of recommended suppliers.
                        msgParam.put("content", null);
                        msgParam.put("tplScene", "success");
                        Set<Long> receiveUserIds = getReceiveUserIds(selectedSuplierIdSet, supplierBizUsers);
                        Set<Long> partnerBizUserIds = getReceiveUserIds(selectedSuplierIdSet, partnerBizUsers);
                        Set<Long> adminUserIds = getReceiveUserIds(selectedSuplierIdSet, adminUsers);
                        receiveUserIds.addAll(partnerBizUserIds);
                        receiveUserIds.addAll(adminUserIds);
                        // The notify type is read at each send here, not once per call as in
                        // publicIntationMessage.
                        String notifyTypes = MessageChannelUtil.getNotifyType("success", "bid_invitationsendmessage");
                        MessageCenterHelper.sendMessagesToOpetator(msgParam, false, new ArrayList<Long>(receiveUserIds),
                                notifyTypes);
                    }
                    // 未推荐信息推送
                    if (!unselectedSuplierIdSet.isEmpty()) {

                        msgParam.put("content", null);
                        msgParam.put("tplScene", "fail");
                        // Fail recipients are merged from the same three maps, restricted to the
                        // not-recommended suppliers.
                        Set<Long> receiveUserIds = getReceiveUserIds(unselectedSuplierIdSet, supplierBizUsers);
                        Set<Long> partnerBizUserIds = getReceiveUserIds(unselectedSuplierIdSet, partnerBizUsers);
                        Set<Long> adminUserIds = getReceiveUserIds(unselectedSuplierIdSet, adminUsers);
                        receiveUserIds.addAll(adminUserIds);
                        receiveUserIds.addAll(partnerBizUserIds);
                        String notifyTypes = MessageChannelUtil.getNotifyType("fail", "bid_invitationsendmessage");
                        MessageCenterHelper.sendMessagesToOpetator(msgParam, false, new ArrayList<Long>(receiveUserIds), notifyTypes);
                    }

                } else {

                    // Non-bid apps use the rebm form id and, as in the other method, keep
                    // msgentity as bid_invitationsendmessage.
                    long id = ID.genLongId();
                    newOne.set("id", id);
                    SaveServiceHelper.save(newOneType, new DynamicObject[] { newOne });
                    msgParam.put("formId", "rebm_supplierinvitation");
                    msgParam.put("msgentity", "bid_invitationsendmessage");
                    msgParam.put("id", id);
                    // 获取推荐供应商信息
                    Set<Long> selectedSuplierIdSet = new HashSet<>();
                    // 获取未推荐供应商信息
                    Set<Long> unselectedSuplierIdSet = new HashSet<>();

                    // This branch ignores sourcebillid and considers only ACCEPTED entries, so a
                    // recommended entry that was never accepted gets no message.
                    for (DynamicObject supplierEntry : supplierEntryColl) {

                        if (supplierEntry.getLong("id") == 0) {
                            continue;
                        }
                        if (supplierEntry.getDynamicObject("supplier") == null) {
                            continue;
                        }

                        // 投标邀请单状态不是已接受，则跳过
                        if ("ACCEPTED".equals(supplierEntry.getString("invitationstatus"))) {
                            // 获取推荐供应商信息
                            if (supplierEntry.getBoolean("isrecommend")) {
                                selectedSuplierIdSet.add((Long) supplierEntry.getDynamicObject("supplier").getPkValue());
                            } else {
                                unselectedSuplierIdSet.add((Long) supplierEntry.getDynamicObject("supplier").getPkValue());
                            }
                            // 获取推荐供应商对应的供应商门户的业务人员
                            supplierBizUsers.put((Long) supplierEntry.getDynamicObject("supplier").getPkValue(),
                                    supplierEntry.getLong("invitationuser.id"));
                            // 获取推荐供应商对应的分包供应商的业务人员
                            DynamicObject projectpartner = supplierEntry.getDynamicObject("projectpartner");
                            if (projectpartner != null) {
                                partnerBizUsers.put((Long) supplierEntry.getDynamicObject("supplier").getPkValue(),
                                        Long.parseLong(projectpartner.getPkValue().toString()));
                            }
                            DynamicObject invitationuser = supplierEntry.getDynamicObject("invitationuser");
                            if (invitationuser != null) {
                                // 判断投标邀请人是否为供应商管理员
                                DynamicObject invitationPart = BusinessDataServiceHelper.loadSingle("bos_bizpartneruser",
                                        "id,user,bizpartner,isadmin", new QFilter[] { new QFilter("user", "=", invitationuser.getPkValue()) });
                                // The supplier id is mapped through getSysSupByRESMSup before the
                                // administrator lookup. adminUsers stays keyed by the original id,
                                // so it still matches the section sets.
                                if (invitationPart != null && !invitationPart.getBoolean("isadmin")) {
                                    // 获取供应商管理员
                                    Long supplierID = (Long) SupplierHelper.getSysSupByRESMSup((Long) supplierEntry.getDynamicObject("supplier").getPkValue())
                                            .getPkValue();
                                    Long adminUserId = SupplierHelper.listAdminUserIdBySupplier(supplierID);
                                    adminUsers.put((Long) supplierEntry.getDynamicObject("supplier").getPkValue(), adminUserId);
                                }
                            }
                        }
                    }
                    // 推荐信息推送
                    if (!selectedSuplierIdSet.isEmpty()) {
                        msgParam.put("content", null);
                        msgParam.put("tplScene", "success");
                        Set<Long> receiveUserIds = getReceiveUserIds(selectedSuplierIdSet, supplierBizUsers);
                        Set<Long> partnerBizUserIds = getReceiveUserIds(selectedSuplierIdSet, partnerBizUsers);
                        Set<Long> adminUserIds = getReceiveUserIds(selectedSuplierIdSet, adminUsers);
                        receiveUserIds.addAll(adminUserIds);
                        receiveUserIds.addAll(partnerBizUserIds);
                        // The success and fail notify types are read from
                        // bid_invitationsendmessage in both branches.
                        String notifyTypes = MessageChannelUtil.getNotifyType("success", "bid_invitationsendmessage");
                        MessageCenterHelper.sendMessagesToOpetator(msgParam, false, new ArrayList<Long>(receiveUserIds),
                                notifyTypes);
                    }
                    // 未推荐信息推送
                    if (!unselectedSuplierIdSet.isEmpty()) {
                        msgParam.put("content", null);
                        msgParam.put("tplScene", "fail");
                        Set<Long> receiveUserIds = getReceiveUserIds(unselectedSuplierIdSet, supplierBizUsers);
                        Set<Long> partnerBizUserIds = getReceiveUserIds(unselectedSuplierIdSet, partnerBizUsers);
                        Set<Long> adminUserIds = getReceiveUserIds(unselectedSuplierIdSet, adminUsers);
                        receiveUserIds.addAll(adminUserIds);
                        receiveUserIds.addAll(partnerBizUserIds);
                        String notifyTypes = MessageChannelUtil.getNotifyType("fail", "bid_invitationsendmessage");
                        MessageCenterHelper.sendMessagesToOpetator(msgParam, false, new ArrayList<Long>(receiveUserIds),
                                notifyTypes);
                    }
                }

            }
        }
    }

    /**
     * 获取推荐、未推荐供应商的业务人员
     */
    protected Set<Long> getReceiveUserIds(Set<Long> supplierIds, Map<Long, Long> supplierBizUsers) {
        // Returns a new mutable set on every call, which callers extend with addAll. An empty map
        // gives an empty set without looking at the suppliers.
        Set<Long> receiveUserIds = new HashSet<Long>(16);
        if (CollectionUtils.isEmpty(supplierBizUsers)) {
            return receiveUserIds;
        }
        // Each supplier id found as a key adds its mapped user, and duplicate users collapse.
        // Example: suppliers {10, 11} with the map {10→500, 12→600} give {500}.
        for (Long supplierId : supplierIds) {
            // 推荐供应商有可能没有对应的业务人员
            if (!supplierBizUsers.containsKey(supplierId)) {
                continue;
            }
            receiveUserIds.add(supplierBizUsers.get(supplierId));
        }
        return receiveUserIds;
    }

}
